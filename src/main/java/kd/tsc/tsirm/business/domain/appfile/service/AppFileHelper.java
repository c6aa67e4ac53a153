package kd.tsc.tsirm.business.domain.appfile.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.common.constants.AppFileConstants;

/**
 * @Description 申请档案数据与状态判断
 */
public final class AppFileHelper {

    private AppFileHelper() {
    }

    private static HRBaseServiceHelper helper() {
        return new HRBaseServiceHelper("tsirm_appfile");
    }

    /**
     * 员工能否取消许可开通：有流程中或待入职的档案时应聘流程未结束，不能取消
     *
     * @param employeeIds 员工id
     * @return 员工id -> 能否取消
     */
    public static Map<Long, Boolean> isAllowCancel(List<Long> employeeIds) {
        Map<Long, Boolean> allowCancelMap = new LinkedHashMap<>(employeeIds.size());
        employeeIds.forEach(employeeId -> allowCancelMap.put(employeeId, Boolean.TRUE));
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and("filestatus", "in", new String[] {AppFileConstants.APP_FILE_STATUS_IN, AppFileConstants.APP_FILE_STATUS_TBEMP});
        for (DynamicObject appFile : helper().query("id,employee,filestatus", filter.toArray())) {
            allowCancelMap.put(appFile.getLong("employee.id"), Boolean.FALSE);
        }
        return allowCancelMap;
    }
}
