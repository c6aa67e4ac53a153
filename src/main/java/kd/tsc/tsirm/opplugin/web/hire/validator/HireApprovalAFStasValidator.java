/*
 * Checks, for the current operation, that each hire approval bill's application file is in a state
 * that allows the operation, using HireApprovalService.checkAppFileStatusOfPro one file at a time.
 * The bills are reloaded from tsirm_hireapproval by id. A map from id to position then lets a
 * failure on a reloaded bill be reported against the matching entity in getDataEntities().
 */
package kd.tsc.tsirm.opplugin.web.hire.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.hire.service.HireApprovalService;
import kd.tsc.tsirm.business.domain.hire.service.HireCommonKDStringHelper;
import kd.tsc.tsirm.common.enums.hire.HireOpEnum;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * HireApprovalAFStasValidator
 *
 * 录用审批校验，应聘档案状态校验
 */
public class HireApprovalAFStasValidator extends HRDataBaseValidator {

	/**
	 * Rebuilt on each validate call; maps a bill id to its index in getDataEntities().
	 */
	private Map<Long, Integer> idAndDataEntityIndex;

	@Override
	public void validate() {
		super.validate();
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// 录用审批id和dataEntities的下标对应关系
		idAndDataEntityIndex = new HashMap<>(dataEntities.length);
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			// If two entities share an id, the later index overwrites the earlier one.
			idAndDataEntityIndex.put(dataEntity.getDataEntity().getLong("id"), i);
		}
		// 获取录用审批对象
		Set<Long> idList = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("id"))
				.collect(Collectors.toSet());
		DynamicObject[] hireData = ServiceHelperCache.getHrBaseServiceHelper("tsirm_hireapproval")
				.loadDynamicObjectArray(idList.toArray());
		// 未查到已保存的数据且只有一条时，直接使用当前数据
		if (hireData.length == 0 && dataEntities.length == 1) {
			// A single bill that loads nothing, such as one not saved yet, is checked from the
			// entity in hand instead.
			hireData = new DynamicObject[] { dataEntities[0].getDataEntity() };
		}
		for (DynamicObject dyn : hireData) {
			// 获取对象当前操作
			final HireOpEnum hireOp = HireOpEnum.getEnum(getOperateKey());
			// An operation key that HireOpEnum does not know ends the whole check with one error
			// on the first entity.
			if (hireOp == null) {
				addMessage(dataEntities[0], HireCommonKDStringHelper.opNameNotExistStr(),
						ErrorLevel.Error);
				return;
			}
			String opName = hireOp.getText().loadKDString();

			DynamicObject appFileDy = dyn.getDynamicObject("appfile");
			// A bill with no application file gets an error on its own entity, and the loop goes on
			// to the next bill.
			if (appFileDy == null) {
				addMessage(dataEntities[idAndDataEntityIndex.get(dyn.get("id"))], HireCommonKDStringHelper.appFileStatusError(),
						ErrorLevel.Error);
				continue;
			}
			boolean editShow = HireApprovalService
					.checkAppFileStatusOfPro(Collections.singletonList(appFileDy.getLong("id")));
			if (!editShow) {
				// The operation's display name is formatted into the message, so one text serves
				// every operation.
				addFatalErrorMessage(dataEntities[idAndDataEntityIndex.get(dyn.get("id"))],
						String.format(HireCommonKDStringHelper.AppfileStatusStrOfPro(), opName));
			}
		}
	}

}
