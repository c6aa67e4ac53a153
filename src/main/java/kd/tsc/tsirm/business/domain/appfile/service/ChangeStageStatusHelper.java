/*
 * Moves application files into a given recruitment stage and status and logs each move as a
 * tsirm_appfiletrace row; it also loads single stage or status records by id. In
 * saveStageTraceUpdateAppFile each trace is built from the file's old stage and status before the
 * file is overwritten, and all files are saved before all traces.
 */
package kd.tsc.tsirm.business.domain.appfile.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 变更招聘环节状态
 */
public final class ChangeStageStatusHelper {

    /** 招聘环节 */
    private static final String STAGE_ENTITY = "tsrbd_recrustg";
    /** 招聘状态 */
    private static final String STATUS_ENTITY = "tsrbd_recrustat";

    private ChangeStageStatusHelper() {
    }

    /**
     * 记录环节状态的人才动态，并把档案转到新的环节、状态；环节变了时重记进入环节的时间
     */
    public static void saveStageTraceUpdateAppFile(long stageId, long statusId, long reasonId, DynamicObject[] appFiles) {
        Date now = new Date();
        long userId = TSCRequestContext.getUserId();
        HRBaseServiceHelper traceHelper = ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfiletrace");
        DynamicObject[] traces = new DynamicObject[appFiles.length];
        for (int i = 0; i < appFiles.length; i++) {
            DynamicObject appFile = appFiles[i];
            // Compared before the file is changed; e.g. a file at stage 10 sent to stage 10 keeps
            // its enterlinktime, while one sent to stage 11 gets the current time.
            boolean stageChanged = appFile.getLong("recrustg.id") != stageId;
            DynamicObject trace = traceHelper.generateEmptyDynamicObject();
            trace.set("appfile", appFile.getLong("id"));
            // The old stage and status must be read here, ahead of the assignments below, or the
            // trace would record the new ones as its out values.
            trace.set("outrecrustg", appFile.get("recrustg"));
            trace.set("outrecrustat", appFile.get("recrustat"));
            trace.set("inrecrustg", stageId);
            trace.set("inrecrustat", statusId);
            trace.set("reason", reasonId);
            // This method never changes the file status, so the trace records the current one.
            trace.set("newfilestatus", appFile.getString("filestatus"));
            // When the stage stays the same, the trace repeats the file's existing enter time
            // instead of restarting it.
            trace.set("inctlinktime", stageChanged ? now : appFile.getDate("enterlinktime"));
            trace.set("inctstatustime", now);
            traces[i] = trace;

            appFile.set("recrustg", stageId);
            appFile.set("recrustat", statusId);
            if (stageChanged) {
                appFile.set("enterlinktime", now);
            }
            appFile.set("modifier", userId);
            appFile.set("modifytime", now);
        }
        AppFileHelper.update(appFiles);
        traceHelper.save(traces);
    }

    /**
     * 按id查询招聘环节，不存在时返回 null
     */
    public static DynamicObject getStageById(String selectProperties, long id) {
        return queryById(STAGE_ENTITY, selectProperties, id);
    }

    /**
     * 按id查询招聘状态，不存在时返回 null
     */
    public static DynamicObject getStatusById(String selectProperties, long id) {
        return queryById(STATUS_ENTITY, selectProperties, id);
    }

    private static DynamicObject queryById(String entityNumber, String selectProperties, long id) {
        return ServiceHelperCache.getHrBaseServiceHelper(entityNumber)
                .loadOne(selectProperties, new QFilter("id", "=", id).toArray());
    }
}
