/*
 * Blocks hire approval bills that HireApprovalService.verifyHireSave rejects for their application
 * file. It sends, in one call, the application file ids of the whole batch together with the ids
 * of bills already saved. Each entity then receives every fail reason returned for its application
 * file as a fatal error.
 */
package kd.tsc.tsirm.opplugin.web.hire.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.hire.service.HireApprovalService;
import kd.tsc.tsirm.common.constants.hire.HireVerifyResult;

/**
 * 录用审批重复性校验
 */
public class HireApprovalDuplicateValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        handle();
    }

    private void handle() {

        ExtendedDataEntity[] dataEntities = getDataEntities();
        int length = dataEntities.length;
        // appFileIds holds one entry per entity, duplicates included, while hireIdList can be
        // shorter. For example, ids 12 and 0 pass only 12.
        List<Long> appFileIds = new ArrayList<>(length);
        List<Long> hireIdList = new ArrayList<>(length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            appFileIds.add(dataEntity.getDataEntity().getLong("appfile.id"));
            Long pkValue = dataEntity.getDataEntity().getLong("id");
            // id存在即需要排除数据本身
            if (pkValue > 0) {
                hireIdList.add(pkValue);
            }
        }
        HireVerifyResult hireVerifyResult = HireApprovalService.verifyHireSave(appFileIds,hireIdList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            addHireErrorMessage(dataEntity, hireVerifyResult);
        }
    }

    private void addHireErrorMessage(ExtendedDataEntity dataEntity, HireVerifyResult verifyResult) {
        DynamicObject appFileDyn = (DynamicObject)dataEntity.getValue("appfile");
        Long appFileId = appFileDyn == null ? null : appFileDyn.getLong("id");
        // Entities that share an application file each receive the same list of reasons.
        if (verifyResult.getFailAppFileId().contains(appFileId)) {
            List<String> failReasons = verifyResult.getFailReason().get(appFileId);
            for (String failReason : failReasons) {
                addFatalErrorMessage(dataEntity,failReason);
            }
        }
    }
}
