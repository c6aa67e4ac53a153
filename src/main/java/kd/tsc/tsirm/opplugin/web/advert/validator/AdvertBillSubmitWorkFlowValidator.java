/*
 * Blocks submission of an advert application bill when no workflow can take it. That happens when
 * no process definition exists for the tsirm_advertbill entity, or when no enabled process matches
 * the row for the submit operation. Each failing row gets a fatal error.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * description:招聘广告申请单提交检验工作流
 */
public class AdvertBillSubmitWorkFlowValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            validateWorkFlow(dataEntity);
        }
    }

    private void validateWorkFlow(ExtendedDataEntity dataEntity) {
        // The check runs once per row because the enabled processes are looked up with each row's
        // own data.
        if (!WorkflowServiceHelper.existProcDefByEntityNumber("tsirm_advertbill")
                || HRCollUtil.isEmpty(WorkflowServiceHelper.getEnabledProcesses(dataEntity.getDataEntity(), "submit"))) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("未匹配到工作流，请联系管理员配置。",
                    "AdvertBillSubmitWorkFlowValidator_0", "tsc-tsirm-opplugin"));
        }
    }
}
