package kd.tsc.tsirm.business.application.service;

import java.util.List;

import kd.tsc.tsirm.business.application.service.impl.AppFileApplicationServiceImpl;

/**
 * @Description 申请档案应用服务
 */
public interface IAppFileApplicationService {

    static IAppFileApplicationService getInstance() {
        return AppFileApplicationServiceImpl.INSTANCE;
    }

    /**
     * 员工的申请档案置为已过期（取消许可开通时）
     *
     * @param employeeIds 员工id，可为空
     */
    void expireAppFilesByEmployeeIds(List<Long> employeeIds);
}
