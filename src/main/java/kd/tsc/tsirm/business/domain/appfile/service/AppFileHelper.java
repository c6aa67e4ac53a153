/*
 * Reads and saves application files through the cached tsirm_appfile service helper and classifies
 * them by their filestatus code. isAllowCancel runs one batch query over many employees, queryOne
 * and update wrap single loads and bulk saves, and the isIn* predicates and getFileStatusDesc only
 * read the filestatus already loaded on the object, so callers must have selected that field.
 */
package kd.tsc.tsirm.business.domain.appfile.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.common.constants.AppFileConstants;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * @Description 申请档案数据与状态判断
 */
public final class AppFileHelper {

    private AppFileHelper() {
    }

    /**
     * The helper is fetched from ServiceHelperCache on each call rather than held in a field.
     */
    private static HRBaseServiceHelper helper() {
        return ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfile");
    }

    /**
     * 员工能否取消许可开通：有流程中或待入职的档案时应聘流程未结束，不能取消
     *
     * @param employeeIds 员工id
     * @return 员工id -> 能否取消
     */
    public static Map<Long, Boolean> isAllowCancel(List<Long> employeeIds) {
        // Every employee starts as allowed; duplicate ids collapse to one key, and the
        // LinkedHashMap keeps the input order.
        Map<Long, Boolean> allowCancelMap = new LinkedHashMap<>(employeeIds.size());
        employeeIds.forEach(employeeId -> allowCancelMap.put(employeeId, Boolean.TRUE));
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and("filestatus", "in", new String[] {AppFileConstants.APP_FILE_STATUS_IN, AppFileConstants.APP_FILE_STATUS_TBEMP});
        for (DynamicObject appFile : helper().query("id,employee,filestatus", filter.toArray())) {
            // One in-progress or awaiting-onboarding file is enough to flip the employee to FALSE;
            // e.g. employee 5 with one eliminated file and one in-progress file ends FALSE, while
            // an employee with no matching file stays TRUE.
            allowCancelMap.put(appFile.getLong("employee.id"), Boolean.FALSE);
        }
        return allowCancelMap;
    }

    /**
     * 按id查询档案，不存在时返回 null
     */
    public static DynamicObject queryOne(Long id) {
        // Default field list; callers that need other fields, such as recrustg, must use the
        // two-argument overload.
        return queryOne(id, "id,filestatus,stdrsm,employee,position");
    }

    public static DynamicObject queryOne(Long id, String selectProperties) {
        return helper().loadOne(selectProperties, new QFilter("id", "=", id).toArray());
    }

    /**
     * 保存档案
     */
    public static void update(DynamicObject[] appFiles) {
        helper().save(appFiles);
    }

    /**
     * 档案是否流程中
     */
    public static boolean isInProcess(DynamicObject appFile) {
        return AppFileConstants.APP_FILE_STATUS_IN.equals(appFile.getString("filestatus"));
    }

    /**
     * 档案是否处于入职状态（待入职、已入职）
     */
    public static boolean isInEmpStatus(DynamicObject appFile) {
        String fileStatus = appFile.getString("filestatus");
        // Onboarded files count here as well, so isInProcessOrEmp is true for in-progress,
        // awaiting and onboarded files.
        return AppFileConstants.APP_FILE_STATUS_TBEMP.equals(fileStatus)
                || AppFileConstants.APP_FILE_STATUS_EMPED.equals(fileStatus);
    }

    public static boolean isInProcessOrEmp(DynamicObject appFile) {
        return isInProcess(appFile) || isInEmpStatus(appFile);
    }

    /**
     * 档案状态的显示名称
     */
    public static String getFileStatusDesc(DynamicObject appFile) {
        String fileStatus = appFile.getString("filestatus");
        // A null status is switched on as an empty string, because switching on a null String
        // throws NullPointerException.
        switch (fileStatus == null ? "" : fileStatus) {
            case AppFileConstants.APP_FILE_STATUS_IN:
                return ResManager.loadKDString("流程中", "AppFileHelper_0", "tsc-tsirm-business");
            case AppFileConstants.APP_FILE_STATUS_OUT:
                return ResManager.loadKDString("已淘汰", "AppFileHelper_1", "tsc-tsirm-business");
            case AppFileConstants.APP_FILE_STATUS_TBEMP:
                return ResManager.loadKDString("待入职", "AppFileHelper_2", "tsc-tsirm-business");
            case AppFileConstants.APP_FILE_STATUS_EMPED:
                return ResManager.loadKDString("已入职", "AppFileHelper_3", "tsc-tsirm-business");
            case AppFileConstants.APP_FILE_STATUS_ENDEMP:
                return ResManager.loadKDString("终止入职", "AppFileHelper_4", "tsc-tsirm-business");
            case AppFileConstants.APP_FILE_STATUS_INVALID:
                return ResManager.loadKDString("已失效", "AppFileHelper_5", "tsc-tsirm-business");
            case AppFileConstants.APP_FILE_STATUS_EXPIRED:
                return ResManager.loadKDString("已过期", "AppFileHelper_6", "tsc-tsirm-business");
            default:
                // Codes with no label are returned unchanged, so a null status that matches no
                // case comes back as null.
                return fileStatus;
        }
    }
}
