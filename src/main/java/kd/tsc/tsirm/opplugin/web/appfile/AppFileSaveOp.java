/*
 * Completes and traces saved application files. Inside the transaction, the application service's
 * assembleAppFile first completes each record. One trace row of type F is then built per record
 * from its stage, status and file status, and all rows are saved in a single batch, so the trace
 * holds the values after assembly.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IAppFileApplicationService;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

public final class AppFileSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("stdrsm");
        args.getFieldKeys().add("delivery");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        IAppFileApplicationService appFileApplicationService = IAppFileApplicationService.getInstance();
        // Assembly must come first because the trace rows below copy recrustg, recrustat and
        // filestatus from these same objects.
        Arrays.stream(dataEntities).forEach(appFileApplicationService::assembleAppFile);

        HRBaseServiceHelper traceServiceHelper = ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfiletrace");
        // One timestamp is shared by all trace rows and serves as both the link-entry time and the
        // status-entry time.
        final Date curDate = new Date();
        DynamicObject[] traces = Arrays.stream(dataEntities).map(appFile -> {
            DynamicObject traceDy = traceServiceHelper.generateEmptyDynamicObject();
            // The trace row references the app file object itself, which links each row back to
            // its record.
            traceDy.set("appfile", appFile);
            traceDy.set("inrecrustg", appFile.get("recrustg"));
            traceDy.set("inrecrustat", appFile.get("recrustat"));
            traceDy.set("inctlinktime", curDate);
            traceDy.set("inctstatustime", curDate);
            traceDy.set("type", "F");
            traceDy.set("newfilestatus", appFile.get("filestatus"));
            return traceDy;
        }).toArray(DynamicObject[]::new);
        traceServiceHelper.save(traces);
    }
}
