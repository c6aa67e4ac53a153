/*
 * Adds an error for each hire approval bill that has neither a position (positionbo) nor a job, so
 * at least one of the two must be filled.
 */
package kd.tsc.tsirm.opplugin.web.hire.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 录用审批岗位和职位校验
 * */
public class HireApprovalPositionAndJobValidator extends HRDataBaseValidator {
	@Override
	public void validate() {
		super.validate();
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			DynamicObject position = dynamicObject.getDynamicObject("positionbo");
			DynamicObject job = dynamicObject.getDynamicObject("job");
			if(HRObjectUtils.isEmpty(position) && HRObjectUtils.isEmpty(job)){
				// This uses addErrorMessage, unlike the other hire validators here, which use
				// addFatalErrorMessage.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("岗位和职位不能同时为空，请至少填写一个。","HireApprovalPositionAndJobValidator_0",
						"tsc-tsirm-opplugin" ));
			}
		}
	}
}
