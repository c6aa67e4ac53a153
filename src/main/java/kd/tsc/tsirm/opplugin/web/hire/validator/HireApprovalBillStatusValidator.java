/*
 * Rejects hire approval bills whose stored billstatus is not one of the codes C, E, G or H. Like
 * the application file status check, it reloads the bills from tsirm_hireapproval by id in one
 * call and indexes them by id. It then matches each entity to its stored bill through the bill
 * primary key, so the value tested is the saved one; a bill not stored yet is checked as it is.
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
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * 录用审批单据状态校验
 */
public class HireApprovalBillStatusValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        validateStatus(this.getDataEntities());
    }

    private void validateStatus(ExtendedDataEntity[] dataEntities) {
        // An empty batch has nothing to check and skips the load.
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
        // If one id comes back twice, the first bill is kept, so toMap does not throw.
        Map<Long, DynamicObject> hireIdAndDyMap = Arrays.stream(hireData)
            .collect(Collectors.toMap(hireDy -> hireDy.getLong("id"), hireDy -> hireDy,
                (existing, replacement) -> existing));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateBillStatus(dataEntity,hireIdAndDyMap);
        }
    }

    private void validateBillStatus(ExtendedDataEntity dataEntity,Map<Long, DynamicObject> hireIdAndDyMap) {
        DynamicObject hireDyo = hireIdAndDyMap.getOrDefault(dataEntity.getBillPkId(), dataEntity.getDataEntity());
        String billStatus = hireDyo.getString("billstatus");
        // A null billstatus also fails, since equals is called on the literals.
        if (!"C".equals(billStatus) && !"E".equals(billStatus) && !"G".equals(billStatus) && !"H".equals(
            billStatus)) {
            addFatalErrorMessage(dataEntity, HireCommonKDStringHelper.getHireBillStatusMsg());
        }
    }
}
