/*
 * Runs only validation for a generic application file operation: it loads status, employee, stdrsm
 * and name, then registers a lock check and an in-process check, and changes no data itself.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.opplugin.web.appfile.validator.AppFileInProcessValidator;
import kd.tsc.tsirm.opplugin.web.appfile.validator.AppFileLockValidator;

public final class AppFileOperateOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("filestatus");
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("stdrsm");
        args.getFieldKeys().add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Both validators are registered here and work on the four fields loaded above.
        args.addValidator(new AppFileLockValidator());
        args.addValidator(new AppFileInProcessValidator());
    }
}
