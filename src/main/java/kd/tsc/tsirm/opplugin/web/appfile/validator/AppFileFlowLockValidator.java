/*
 * Rejects a lock request for application files whose flow lock status is anything other than
 * unlocked. Statuses for the whole batch come from one domain-service call keyed by file id, and
 * each entity is then checked against that map. A file the map has no entry for passes without a
 * message.
 */
package kd.tsc.tsirm.opplugin.web.appfile.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.appfile.service.IAppFileFlowLockDomainService;
import kd.tsc.tsirm.common.enums.AppFileFlowLockStatusEnum;

/**
 * <p>锁定流程校验器</p>
 *
 */
public class AppFileFlowLockValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        //反转列表，保证其顺序
        ArrayUtils.reverse(this.dataEntities);
        List<DynamicObject> appFiles = Arrays.stream(this.getDataEntities())
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        Map<Long, AppFileFlowLockStatusEnum> flowLockStatusMap =
                IAppFileFlowLockDomainService.getInstance().getFlowLockStatusByAppFiles(appFiles);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject appFile = dataEntity.getDataEntity();
            Long appFileId = appFile.getLong("id");
            AppFileFlowLockStatusEnum flowLockStatus = flowLockStatusMap.get(appFileId);
            // A null status means the service returned nothing for this id, and that case is
            // treated the same as unlocked.
            if (flowLockStatus != null && !AppFileFlowLockStatusEnum.UNLOCK.getStatus().equals(flowLockStatus.getStatus())) {
                String errorTip;
                // A single entity gets a message without a name. In a batch the message names the
                // candidate from stdrsm.name, so each failing row can be told apart.
                if (this.getDataEntities().length == 1) {
                    errorTip = ResManager.loadKDString("候选人已锁定，无需重复锁定。", "AppFileFlowLockValidator_0","tsc-tsirm-opplugin");
                } else {
                    errorTip = ResManager.loadKDString("候选人%s已锁定，无需重复锁定。", "AppFileFlowLockValidator_1","tsc-tsirm-opplugin", new Object[]{appFile.getString("stdrsm.name")});
                }
                this.addErrorMessage(dataEntity, errorTip);
            }
        }
    }
}
