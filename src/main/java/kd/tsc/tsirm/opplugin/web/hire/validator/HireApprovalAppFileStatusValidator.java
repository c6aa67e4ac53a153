/*
 * Rejects hire approval bills whose linked application file is not in the IN_PROCESS or TBEMP
 * status of AppFileStatusEnum. The bills are reloaded from tsirm_hireapproval by id in one call,
 * so the status tested is the stored one, not values edited on the entity. Each entity is then
 * matched to its stored bill by its bill primary key; a bill not stored yet is checked as it is.
 */
package kd.tsc.tsirm.opplugin.web.hire.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.hire.service.HireCommonKDStringHelper;
import kd.tsc.tsirm.common.enums.AppFileStatusEnum;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * 录用审批单应聘档案状态校验
 */
public class HireApprovalAppFileStatusValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        validateStatus(this.getDataEntities());
    }

    private void validateStatus(ExtendedDataEntity[] dataEntities) {
        // An empty batch has nothing to check and skips the load entirely.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            Long hireId = dataEntity.getDataEntity().getLong("id");
            idSet.add(hireId);
        }

        DynamicObject[] hireData = ServiceHelperCache.getHrBaseServiceHelper("tsirm_hireapproval").loadDynamicObjectArray(idSet.toArray());
        // The merge function keeps the first bill if the load returns one id twice, so toMap does
        // not throw on a duplicate key.
        Map<Long, DynamicObject> hireIdAndDyMap = Arrays.stream(hireData)
            .collect(Collectors.toMap(hireDy -> hireDy.getLong("id"), hireDy -> hireDy,
                (existing, replacement) -> existing));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateAppFileStatus(dataEntity,hireIdAndDyMap);
        }
    }

    private void validateAppFileStatus(ExtendedDataEntity dataEntity,Map<Long, DynamicObject> hireIdAndDyMap) {
        // The stored bill is found through getBillPkId, while the map keys come from the id field.
        // A bill not stored yet is checked from the entity in hand.
        DynamicObject hireDyo = hireIdAndDyMap.getOrDefault(dataEntity.getBillPkId(), dataEntity.getDataEntity());
        DynamicObject appFile = hireDyo.getDynamicObject("appfile");
        String appFileStatusStr = appFile == null ? null : appFile.getString("filestatus");
        AppFileStatusEnum appFileStatus = AppFileStatusEnum.getEnum(appFileStatusStr);
        // Any status other than these two, or no file, fails the bill with a fatal error.
        if (appFileStatus != AppFileStatusEnum.IN_PROCESS && appFileStatus != AppFileStatusEnum.TBEMP) {
            addFatalErrorMessage(dataEntity, HireCommonKDStringHelper.getAppFileStatusMsg());
        }
    }
}
