package kd.tsc.tsirm.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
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

    /**
     * 转职位：复制一份新档案到目标职位下，从该职位招聘流程的首个环节状态开始，原档案失效
     *
     * @param appFileId 原档案id
     * @param positionId 目标职位id
     * @param orgId 新档案的创建组织，0 时取目标职位的创建组织
     * @return 新档案保存操作的结果，成功的id即新档案id
     */
    OperationResult transferPosition(long appFileId, long positionId, long orgId);

    /**
     * 补全保存的档案：档案状态、招聘流程、所在环节状态、进入环节时间、候选人
     */
    void assembleAppFile(DynamicObject appFile);

    /**
     * 按id查询档案
     */
    DynamicObject[] query(String selectProperties, Object[] ids);
}
