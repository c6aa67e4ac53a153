/*
 * Moves application files to a new filestatus, saves them, then writes one tsirm_appfiletrace row
 * per file recording its current stage, status and new file status. Both public methods stamp file
 * and trace with one timestamp taken at the start, and saveStatusTrace reads filestatus from the
 * objects, so it must run after the status has been set.
 */
package kd.tsc.tsirm.business.domain.appfile.service;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.common.constants.AppFileConstants;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 申请档案状态变更：淘汰、归档，并记录人才动态
 */
public final class AppFileStatusHelper {

    private AppFileStatusHelper() {
    }

    /**
     * 归档：待入职的档案转为已入职
     */
    public static void archive(DynamicObject[] appFiles) {
        Date now = new Date();
        // Every given file is set to onboarded; the caller decides which files qualify. Unlike
        // eliminateAppFile, no modifier or modify time is set here.
        Arrays.stream(appFiles).forEach(appFile -> appFile.set("filestatus", AppFileConstants.APP_FILE_STATUS_EMPED));
        AppFileHelper.update(appFiles);
        saveStatusTrace(appFiles, now);
    }

    /**
     * 淘汰：档案转为已淘汰，记下淘汰时间和修改人
     */
    public static void eliminateAppFile(DynamicObject[] appFiles) {
        Date now = new Date();
        long userId = TSCRequestContext.getUserId();
        for (DynamicObject appFile : appFiles) {
            appFile.set("filestatus", AppFileConstants.APP_FILE_STATUS_OUT);
            appFile.set("eliminatetime", now);
            // Modifier and modify time come from the request context and share the same instant as
            // eliminatetime.
            appFile.set("modifier", userId);
            appFile.set("modifytime", now);
        }
        AppFileHelper.update(appFiles);
        saveStatusTrace(appFiles, now);
    }

    /**
     * 每份档案一条人才动态：档案所在环节状态与变更后的档案状态
     */
    private static void saveStatusTrace(DynamicObject[] appFiles, Date now) {
        HRBaseServiceHelper traceHelper = ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfiletrace");
        DynamicObject[] traces = Arrays.stream(appFiles).map(appFile -> {
            DynamicObject trace = traceHelper.generateEmptyDynamicObject();
            trace.set("appfile", appFile.getLong("id"));
            // recrustg and recrustat are copied as the out stage and out status; the file keeps
            // them, since only its status changes.
            trace.set("outrecrustg", appFile.get("recrustg"));
            trace.set("outrecrustat", appFile.get("recrustat"));
            trace.set("newfilestatus", appFile.getString("filestatus"));
            trace.set("inctstatustime", now);
            return trace;
        }).toArray(DynamicObject[]::new);
        traceHelper.save(traces);
    }
}
