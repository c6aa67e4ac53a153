/*
 * Locks candidates through their application files by writing one new lock record per given file
 * into tsirm_appfileflowlock, each with the same locker, lock time and islock true, and saving all
 * records in one batch.
 */
package kd.tsc.tsirm.business.application.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.business.application.service.IAppFileFlowLockApplicationService;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * @Description 档案流程锁定应用服务：每份档案一条锁定记录
 */
public final class AppFileFlowLockApplicationServiceImpl implements IAppFileFlowLockApplicationService {

    public static final AppFileFlowLockApplicationServiceImpl INSTANCE = new AppFileFlowLockApplicationServiceImpl();

    private AppFileFlowLockApplicationServiceImpl() {
    }

    @Override
    public void lock(List<DynamicObject> appFiles, Date lockTime, long lockerId) {
        HRBaseServiceHelper helper = ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfileflowlock");
        // Each lock references its file by id only; the records are always new, so repeated calls
        // add further lock records rather than updating earlier ones.
        DynamicObject[] flowLocks = appFiles.stream().map(appFile -> {
            DynamicObject flowLock = helper.generateEmptyDynamicObject();
            flowLock.set("appfile", appFile.getLong("id"));
            flowLock.set("locker", lockerId);
            flowLock.set("locktime", lockTime);
            flowLock.set("islock", Boolean.TRUE);
            return flowLock;
        }).toArray(DynamicObject[]::new);
        helper.save(flowLocks);
    }
}
