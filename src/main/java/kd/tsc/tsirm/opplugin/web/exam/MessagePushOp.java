/*
 * Registers MessagePushValidator after the base validators, so a message push first warns about
 * missing contact data; the transaction step is empty and changes no data.
 */
package kd.tsc.tsirm.opplugin.web.exam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.opplugin.web.exam.validator.MessagePushValidator;

public final class MessagePushOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        super.onAddValidators(evt);
        evt.addValidator(new MessagePushValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {

    }
}
