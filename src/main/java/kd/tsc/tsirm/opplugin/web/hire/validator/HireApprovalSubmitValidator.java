/*
 * Checks at submit that each hire approval bill's application file passes
 * HireApprovalService.verifySubmitList. The files of the whole batch are sent in one call. Every
 * fail reason for a failing file is attached as a fatal error to each entity that refers to that
 * file.
 */
package kd.tsc.tsirm.opplugin.web.hire.validator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.hire.service.HireApprovalService;
import kd.tsc.tsirm.common.constants.hire.HireVerifyResult;

/**
 * 录用审批提交校验
 * */
public class HireApprovalSubmitValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		handleSubmit();
	}

	private void handleSubmit() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// There is one id per entity, in entity order, so two bills on the same file send that id
		// twice.
		List<Long> appFileIds = Arrays.stream(dataEntities)
				.map(dataEntity -> dataEntity.getDataEntity().getLong("appfile.id"))
				.collect(Collectors.toList());
		HireVerifyResult hireVerifyResult = HireApprovalService.verifySubmitList(appFileIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			addHireErrorMessage(dataEntity, hireVerifyResult);
		}
	}

	private void addHireErrorMessage(ExtendedDataEntity dataEntity, HireVerifyResult verifyResult) {
		DynamicObject appFileDyn = (DynamicObject) dataEntity.getValue("appfile");
		Long appFileId = appFileDyn == null ? null : appFileDyn.getLong("id");
		// Fail reasons are looked up only for files the result lists as failed.
		if (verifyResult.getFailAppFileId().contains(appFileId)) {
			List<String> failReasons = verifyResult.getFailReason().get(appFileId);
			for (String failReason : failReasons) {
				addFatalErrorMessage(dataEntity,failReason);
			}
		}
	}
}
