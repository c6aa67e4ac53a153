package kd.tsc.tsirm.business.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsirm.business.application.service.impl.AppFileFlowLockApplicationServiceImpl;

/**
 * @Description 档案流程锁定应用服务
 */
public interface IAppFileFlowLockApplicationService {

    static IAppFileFlowLockApplicationService getInstance() {
        return AppFileFlowLockApplicationServiceImpl.INSTANCE;
    }

    /**
     * 以档案锁定其候选人
     *
     * @param appFiles 档案
     * @param lockTime 锁定时间
     * @param lockerId 锁定人
     */
    void lock(List<DynamicObject> appFiles, Date lockTime, long lockerId);
}
