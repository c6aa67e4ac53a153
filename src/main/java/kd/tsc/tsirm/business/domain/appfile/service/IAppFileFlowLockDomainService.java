package kd.tsc.tsirm.business.domain.appfile.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsirm.business.domain.appfile.service.impl.AppFileFlowLockDomainServiceImpl;
import kd.tsc.tsirm.common.enums.AppFileFlowLockStatusEnum;

/**
 * @Description 档案流程锁定：候选人同一时间只由一份档案（流程）锁定
 */
public interface IAppFileFlowLockDomainService {

    static IAppFileFlowLockDomainService getInstance() {
        return AppFileFlowLockDomainServiceImpl.INSTANCE;
    }

    /**
     * 解除档案的锁定
     *
     * @param appFileIds 档案id
     * @param unlockType 解锁方式，见 AppFileUnlockTypeEnum
     */
    void unlock(Set<Long> appFileIds, String unlockType);

    /**
     * 候选人的锁定记录
     *
     * @param employeeIds 候选人id
     * @param selectProperties 查询字段
     * @param onlyLocked 为 true 时只取未解锁的记录
     */
    DynamicObject[] getFlowLockDys(Set<Long> employeeIds, String selectProperties, boolean onlyLocked);

    /**
     * 档案的锁定状态：档案锁定了候选人为蓝锁，候选人被其他档案锁定为灰锁，否则未锁定
     *
     * @return 档案id -> 锁定状态
     */
    Map<Long, AppFileFlowLockStatusEnum> getFlowLockStatusByAppFiles(List<DynamicObject> appFiles);
}
