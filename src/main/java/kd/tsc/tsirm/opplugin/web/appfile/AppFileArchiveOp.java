/*
 * Archives application files: it loads the stdrsm, filestatus, recrustg and recrustat fields of
 * each selected record and, inside the operation transaction, passes the whole batch to
 * AppFileStatusHelper.archive in one call.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileStatusHelper;

public final class AppFileArchiveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // The entities handed to the archive helper carry these four loaded fields.
        evt.getFieldKeys().add("stdrsm");
        evt.getFieldKeys().add("filestatus");
        evt.getFieldKeys().add("recrustg");
        evt.getFieldKeys().add("recrustat");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        DynamicObject[] dataEntities = evt.getDataEntities();
        AppFileStatusHelper.archive(dataEntities);
    }
}
