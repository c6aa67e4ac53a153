/*
 * Keeps candidate locks as tsirm_appfileflowlock rows that link to an application file and carry
 * an islock flag. unlock flips the open rows of the given files to unlocked and stamps how, who
 * and when, keeping the rows; getFlowLockDys finds rows through each file's employee;
 * getFlowLockStatusByAppFiles reuses it with onlyLocked set to classify files.
 */
package kd.tsc.tsirm.business.domain.appfile.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.business.domain.appfile.service.IAppFileFlowLockDomainService;
import kd.tsc.tsirm.common.enums.AppFileFlowLockStatusEnum;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 档案流程锁定，锁定记录存于 tsirm_appfileflowlock，解锁后保留记录并标记已解锁
 */
public final class AppFileFlowLockDomainServiceImpl implements IAppFileFlowLockDomainService {

    /**
     * Public singleton returned by the interface's getInstance; the private constructor prevents
     * other instances.
     */
    public static final AppFileFlowLockDomainServiceImpl INSTANCE = new AppFileFlowLockDomainServiceImpl();

    private AppFileFlowLockDomainServiceImpl() {
    }

    private static HRBaseServiceHelper helper() {
        return ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfileflowlock");
    }

    @Override
    public void unlock(Set<Long> appFileIds, String unlockType) {
        // Only rows still locked are touched, so a second unlock leaves the first unlock's type,
        // user and time in place.
        QFilter filter = new QFilter("appfile", "in", appFileIds).and("islock", "=", Boolean.TRUE);
        DynamicObject[] flowLocks = helper().query(filter.toArray());
        Date now = new Date();
        long userId = TSCRequestContext.getUserId();
        for (DynamicObject flowLock : flowLocks) {
            flowLock.set("islock", Boolean.FALSE);
            flowLock.set("unlocktype", unlockType);
            flowLock.set("unlocker", userId);
            flowLock.set("unlocktime", now);
        }
        helper().save(flowLocks);
    }

    @Override
    public DynamicObject[] getFlowLockDys(Set<Long> employeeIds, String selectProperties, boolean onlyLocked) {
        // Matching goes through the lock's file, so locks held by any file of the candidate are
        // returned.
        QFilter filter = new QFilter("appfile.employee", "in", employeeIds);
        if (onlyLocked) {
            filter.and("islock", "=", Boolean.TRUE);
        }
        return helper().query(selectProperties, filter.toArray());
    }

    @Override
    public Map<Long, AppFileFlowLockStatusEnum> getFlowLockStatusByAppFiles(List<DynamicObject> appFiles) {
        Set<Long> employeeIds = appFiles.stream().map(appFile -> appFile.getLong("employee.id")).collect(Collectors.toSet());
        // Only open locks are read, so rows already unlocked produce no lock status.
        DynamicObject[] flowLocks = getFlowLockDys(employeeIds, "appfile.employee,appfile.id", true);
        Set<Long> lockedAppFileIds = Arrays.stream(flowLocks).map(lock -> lock.getLong("appfile.id")).collect(Collectors.toSet());
        Set<Long> lockedEmployeeIds = Arrays.stream(flowLocks).map(lock -> lock.getLong("appfile.employee.id"))
                .collect(Collectors.toSet());
        Map<Long, AppFileFlowLockStatusEnum> statusMap = new HashMap<>(appFiles.size());
        for (DynamicObject appFile : appFiles) {
            long appFileId = appFile.getLong("id");
            // A file holding a lock is blue even if its candidate has locks elsewhere; e.g.
            // employee 7 with files 1 and 2 and an open lock on file 1 gives 1 BLUE_LOCK and 2
            // GRAY_LOCK.
            if (lockedAppFileIds.contains(appFileId)) {
                statusMap.put(appFileId, AppFileFlowLockStatusEnum.BLUE_LOCK);
            } else if (lockedEmployeeIds.contains(appFile.getLong("employee.id"))) {
                statusMap.put(appFileId, AppFileFlowLockStatusEnum.GRAY_LOCK);
            } else {
                statusMap.put(appFileId, AppFileFlowLockStatusEnum.UNLOCK);
            }
        }
        return statusMap;
    }
}
