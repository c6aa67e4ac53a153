package kd.tsc.tsirm.business.application.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.business.application.service.IAppFileApplicationService;
import kd.tsc.tsirm.common.constants.AppFileConstants;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 申请档案应用服务
 */
public final class AppFileApplicationServiceImpl implements IAppFileApplicationService {

    public static final AppFileApplicationServiceImpl INSTANCE = new AppFileApplicationServiceImpl();

    private AppFileApplicationServiceImpl() {
    }

    private static HRBaseServiceHelper helper() {
        return new HRBaseServiceHelper("tsirm_appfile");
    }

    @Override
    public void expireAppFilesByEmployeeIds(List<Long> employeeIds) {
        if (employeeIds == null || employeeIds.isEmpty()) {
            return;
        }
        // 已过期的档案不再改动
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and("filestatus", "!=", AppFileConstants.APP_FILE_STATUS_EXPIRED);
        DynamicObject[] appFiles = helper().query("id,filestatus,modifier,modifytime", filter.toArray());
        Date now = new Date();
        for (DynamicObject appFile : appFiles) {
            appFile.set("filestatus", AppFileConstants.APP_FILE_STATUS_EXPIRED);
            appFile.set("modifier", TSCRequestContext.getUserId());
            appFile.set("modifytime", now);
        }
        helper().save(appFiles);
    }
}
