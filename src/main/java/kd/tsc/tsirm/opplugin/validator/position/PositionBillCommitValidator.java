/*
 * Blocks submission of position bills when no workflow can take them: validate checks each entity
 * in the operation and adds a fatal error to any entity that fails the workflow check.
 */
package kd.tsc.tsirm.opplugin.validator.position;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class PositionBillCommitValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateWorkFlow(dataEntity);
        }
    }

    /**
     * 校验 工作流 模版
     *
     * @param dataEntity 当前操作数据
     */
    private void validateWorkFlow(ExtendedDataEntity dataEntity) {
        // Both conditions must hold. A process definition must exist for the tsirm_positionbill
        // entity, and at least one enabled process must match this entity for submit; otherwise
        // the fatal message is added.
        if (!(WorkflowServiceHelper.existProcDefByEntityNumber("tsirm_positionbill") && !HRCollUtil.isEmpty(WorkflowServiceHelper.getEnabledProcesses(dataEntity.getDataEntity(), "submit")))) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("未匹配到工作流，请联系管理员配置。", "PositionBillCommitValidator_0", "tsc-tsirm-opplugin"));
        }
    }

}
