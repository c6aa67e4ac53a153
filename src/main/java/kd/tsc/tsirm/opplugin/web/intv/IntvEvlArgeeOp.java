/*
 * Marks each evaluation in the operation as agreed by setting interveranswer, then writes the
 * batch straight to tsirm_intvevl inside the transaction. Before that, every entity field is
 * loaded and IntvEvlAgreeValidator is registered.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;
import kd.tsc.tsirm.opplugin.web.intv.validator.IntvEvlAgreeValidator;

/**
 * 同意提交面试评价
 */
public final class IntvEvlArgeeOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields are loaded, so the direct update writes complete entities.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new IntvEvlAgreeValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs evt) {
        DynamicObject[] dataEntries = evt.getDataEntities();
        // An empty batch returns before any update call is made.
        if (dataEntries.length == 0) {
            return;
        }
        Arrays.stream(dataEntries).forEach(dataEntry -> {
            //面试评价同意提交
            dataEntry.set("interveranswer", "B");
        });
        // The records are persisted by this explicit update of the whole batch.
        TsrbsHelper.update(dataEntries, "tsirm_intvevl");
    }
}
