/*
 * Delete operation for positions. It loads billno, org and ctrlstrategy, removes the platform's
 * base-data delete validator so its checks are skipped, and after the transaction passes every
 * deleted entity to PositionDataHelper.deletePositionBills.
 */
package kd.tsc.tsirm.opplugin.web.position;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.position.service.PositionDataHelper;

public final class PositionDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Neither this method nor onAddValidators calls super, so only the framework defaults and
        // these three keys are loaded.
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("ctrlstrategy");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        List<AbstractValidator> validators = evt.getValidators();
        AbstractValidator deleteValidator = null;
        // Only the last BaseDataDeleteValidator found is removed if several are present.
        for (AbstractValidator validator : validators) {
            if (validator instanceof BaseDataDeleteValidator) {
                deleteValidator = validator;
            }
        }
        if (deleteValidator != null) {
            validators.remove(deleteValidator);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs evt) {
        // Hands over the whole array of entities in the operation, not just the first.
        PositionDataHelper.deletePositionBills(evt.getDataEntities());
    }

}
