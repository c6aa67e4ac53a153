/*
 * Submit-check operation for position bills that registers PositionBillCommitValidator, so the
 * bills are validated by it before submission proceeds.
 */
package kd.tsc.tsirm.opplugin.web.position;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.opplugin.validator.position.PositionBillCommitValidator;

/**
 * @Description 编制申请单提交校验
 */
public final class PositionBillSubmitCheckOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added after whatever validators the superclass call has registered.
        e.addValidator(new PositionBillCommitValidator());
    }

}
