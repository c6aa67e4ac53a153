/*
 * Runs the recovery check without recovering anything: it loads the same fields that
 * RecoverAppFileOp loads and registers only RecoverAppFileValidator, so records are checked for
 * recovery but no status, time or trace is changed.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.opplugin.web.appfile.validator.RecoverAppFileValidator;

/**
 * @Title: AppFileRevoerOnlyValidatorOp
 * @Description: 仅执行简历恢复校验的操作插件
 */
public final class AppFileRevoerOnlyValidatorOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("stdrsm.mid");
        evt.getFieldKeys().add("filestatus");
        evt.getFieldKeys().add("position.id");
        evt.getFieldKeys().add("eliminatetime");
        evt.getFieldKeys().add("modifytime");
        evt.getFieldKeys().add("modifier");
        evt.getFieldKeys().add("employee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        // No transaction step is overridden, so the operation ends once this validator has run.
        evt.addValidator(new RecoverAppFileValidator());
    }
}
