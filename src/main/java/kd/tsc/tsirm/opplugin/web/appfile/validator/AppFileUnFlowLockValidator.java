/*
 * Checks an unlock request: each selected application file must be a locked flow of its candidate,
 * or share a candidate with a selected locked file. Flow lock records are fetched once for all
 * candidates in the batch. They give the set of locked candidates and the set of locked file ids,
 * and every selected file not in the second set is judged against both.
 */
package kd.tsc.tsirm.opplugin.web.appfile.validator;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.appfile.service.IAppFileFlowLockDomainService;

/**
 * <p>取消锁定流程校验器</p>
 *
 */
public class AppFileUnFlowLockValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        //反转列表，保证其顺序
        ArrayUtils.reverse(this.dataEntities);
        Set<Long> employeeIds = Arrays.stream(this.dataEntities)
                .map(dyo -> dyo.getDataEntity().getLong("employee.id"))
                .collect(Collectors.toSet());
        // Each returned record must provide appfile.employee.id and appfile.id, which are read
        // just below.
        DynamicObject[] flowLockDys = IAppFileFlowLockDomainService.getInstance().getFlowLockDys(employeeIds,
                String.join(",", "appfile.employee", "locker.id"), true);
        Set<Long> lockedEmployeeIds = new HashSet<>(flowLockDys.length);
        Set<Long> lockedAppFileIds = new HashSet<>(flowLockDys.length);
        Arrays.stream(flowLockDys).forEach(flowLockDy -> {
            long employeeId = flowLockDy.getLong("appfile.employee.id");
            lockedEmployeeIds.add(employeeId);
            lockedAppFileIds.add(flowLockDy.getLong("appfile.id"));
        });
        // Holds candidates with at least one selected locked file. Their other selected files are
        // skipped below, so those files raise no error.
        Set<Long> unlockedEmployeeIds = Sets.newHashSet();
        Arrays.stream(this.getDataEntities()).filter(dataEntity -> lockedAppFileIds.contains(dataEntity.getDataEntity().getLong("id"))).forEach(dataEntity -> {
            unlockedEmployeeIds.add(dataEntity.getDataEntity().getLong("employee.id"));
        });
        Arrays.stream(this.getDataEntities()).filter(dataEntity -> !lockedAppFileIds.contains(dataEntity.getDataEntity().getLong("id"))).forEach(dataEntity -> {
            DynamicObject appFile = dataEntity.getDataEntity();
            Long employeeId = appFile.getLong("employee.id");
            long appFileId = appFile.getLong("id");
            // Example: candidate E holds locked file F1 and a second file F2. Selecting F2 alone
            // gives the blue-lock error, while selecting F1 and F2 together lets F2 pass.
            if (unlockedEmployeeIds.contains(employeeId)) {
                return;
            }
            if (lockedEmployeeIds.contains(employeeId)) {
                if (!lockedAppFileIds.contains(appFileId)) {
                    String errorTip = ResManager.loadKDString("请选择候选人锁定的流程（蓝锁）进行操作。", "AppFileUnFlowLockValidator_0","tsc-tsirm-opplugin", new Object[]{appFile.getString("stdrsm.name")});
                    this.addErrorMessage(dataEntity, errorTip);
                }
            } else {
                // The candidate has no lock at all. The batch message names the candidate, while
                // the single-entity message does not.
                String errorTip;
                if (this.getDataEntities().length == 1) {
                    errorTip = ResManager.loadKDString("候选人未锁定，无需解锁。", "AppFileUnFlowLockValidator_2","tsc-tsirm-opplugin");
                } else {
                    errorTip = ResManager.loadKDString("候选人%s未锁定，无需解锁。", "AppFileUnFlowLockValidator_3","tsc-tsirm-opplugin",
                            appFile.getString("stdrsm.name"));
                }
                this.addErrorMessage(dataEntity, errorTip);
            }
        });
    }
}
