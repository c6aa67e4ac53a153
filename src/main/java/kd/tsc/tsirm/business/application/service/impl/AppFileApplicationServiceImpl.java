/*
 * Maintains recruitment application files stored in the tsirm_appfile entity.
 * expireAppFilesByEmployeeIds sets the expired status on employees' files; transferPosition copies
 * a file under another position, saves it, runs the save operation on the copy and, when that
 * succeeds, marks the original invalid. assembleAppFile fills empty fields in a dependent order:
 * the process from the position, then its lowest-seq stage, then that stage's lowest-seq status.
 * Each method reaches storage through helper(), which looks up the cached service helper on every
 * call.
 */
package kd.tsc.tsirm.business.application.service.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsirm.business.application.service.IAppFileApplicationService;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.common.constants.AppFileConstants;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 申请档案应用服务
 */
public final class AppFileApplicationServiceImpl implements IAppFileApplicationService {

    public static final AppFileApplicationServiceImpl INSTANCE = new AppFileApplicationServiceImpl();

    /** 转职位时不从原档案复制、由新职位重新决定的字段 */
    private static final List<String> TRANSFER_RESET_FIELDS = Arrays.asList("id", "position", "recruproc", "recrustg",
            "recrustat", "filestatus", "enterlinktime", "eliminatetime", "createorg", "modifier", "modifytime");

    private AppFileApplicationServiceImpl() {
    }

    private static HRBaseServiceHelper helper() {
        return ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfile");
    }

    @Override
    public void expireAppFilesByEmployeeIds(List<Long> employeeIds) {
        if (employeeIds == null || employeeIds.isEmpty()) {
            return;
        }
        // 已过期的档案不再改动
        QFilter filter = new QFilter("employee", "in", employeeIds);
        // Files already expired are excluded, so a repeated call leaves their modifier and modify
        // time untouched.
        filter.and("filestatus", "!=", AppFileConstants.APP_FILE_STATUS_EXPIRED);
        DynamicObject[] appFiles = helper().query("id,filestatus,modifier,modifytime", filter.toArray());
        // One timestamp is shared by all files changed in this call.
        Date now = new Date();
        for (DynamicObject appFile : appFiles) {
            appFile.set("filestatus", AppFileConstants.APP_FILE_STATUS_EXPIRED);
            appFile.set("modifier", TSCRequestContext.getUserId());
            appFile.set("modifytime", now);
        }
        helper().save(appFiles);
    }

    @Override
    public OperationResult transferPosition(long appFileId, long positionId, long orgId) {
        DynamicObject appFile = AppFileHelper.queryOne(appFileId);
        DynamicObject position = ServiceHelperCache.getHrBaseServiceHelper("tsirm_position")
                .query("id,createorg,recruproc", new QFilter("id", "=", positionId).toArray())[0];
        DynamicObject newAppFile = helper().generateEmptyDynamicObject();
        // Every field except TRANSFER_RESET_FIELDS is copied by key; entry collections are
        // skipped, so the copy starts with no entry rows. The reset fields stay empty, and
        // assembleAppFile in this class fills recruproc, recrustg, recrustat, filestatus and
        // enterlinktime only when they are empty.
        for (String key : appFile.getDataEntityType().getAllFields().keySet()) {
            Object value = appFile.get(key);
            if (!TRANSFER_RESET_FIELDS.contains(key) && !(value instanceof DynamicObjectCollection)) {
                newAppFile.set(key, value);
            }
        }
        newAppFile.set("position", positionId);
        // An orgId of 0 selects the target position's create org: orgId 0 with a position created
        // by org 100 gives the copy createorg 100.
        newAppFile.set("createorg", orgId != 0L ? orgId : position.getLong("createorg.id"));
        // 先保存取得新档案id，再走档案保存操作补全档案并记录人才动态
        helper().save(newAppFile);
        OperationResult result = new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {newAppFile},
                OperateOption.create());
        // The original is invalidated only when the save operation succeeds; otherwise it keeps
        // its status.
        if (result.isSuccess()) {
            appFile.set("filestatus", AppFileConstants.APP_FILE_STATUS_INVALID);
            appFile.set("modifier", TSCRequestContext.getUserId());
            appFile.set("modifytime", new Date());
            AppFileHelper.update(new DynamicObject[] {appFile});
        }
        return result;
    }

    @Override
    public void assembleAppFile(DynamicObject appFile) {
        if (HRStringUtils.isEmpty(appFile.getString("filestatus"))) {
            appFile.set("filestatus", AppFileConstants.APP_FILE_STATUS_IN);
        }
        DynamicObject position = appFile.getDynamicObject("position");
        // The steps run in this order because each reads the value set before it: the process is
        // needed to find its stage, and the stage to find its status. Values already present are
        // never replaced.
        if (appFile.get("recruproc") == null && position != null) {
            appFile.set("recruproc", position.get("recruproc"));
        }
        if (appFile.get("recrustg") == null && appFile.get("recruproc") != null) {
            // first picks the lowest seq, so stages with seq 3, 1 and 2 give the one with seq 1;
            // when no stage exists recrustg stays null, which also skips the status step.
            appFile.set("recrustg", first("tsrbd_recrustg", new QFilter("recruproc", "=", appFile.getLong("recruproc.id"))));
        }
        if (appFile.get("recrustat") == null && appFile.get("recrustg") != null) {
            appFile.set("recrustat", first("tsrbd_recrustat", new QFilter("recrustg", "=", appFile.getLong("recrustg.id"))));
        }
        if (appFile.get("enterlinktime") == null) {
            appFile.set("enterlinktime", new Date());
        }
        // The candidate CV supplies name and employee only where the file has none.
        DynamicObject stdRsm = appFile.getDynamicObject("stdrsm");
        if (stdRsm != null) {
            if (HRStringUtils.isEmpty(appFile.getString("name"))) {
                appFile.set("name", stdRsm.getString("name"));
            }
            if (appFile.get("employee") == null) {
                appFile.set("employee", stdRsm.get("employee"));
            }
        }
    }

    /**
     * 序号最小的一条，没有时返回 null
     */
    private static DynamicObject first(String entityNumber, QFilter filter) {
        return Arrays.stream(ServiceHelperCache.getHrBaseServiceHelper(entityNumber).query("id,seq", filter.toArray()))
                .min(Comparator.comparingInt(dy -> dy.getInt("seq"))).orElse(null);
    }

    @Override
    public DynamicObject[] query(String selectProperties, Object[] ids) {
        return helper().query(selectProperties, new QFilter("id", "in", ids).toArray());
    }
}
