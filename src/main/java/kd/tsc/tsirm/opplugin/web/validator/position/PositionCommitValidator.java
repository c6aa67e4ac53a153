/*
 * Stops a position from being submitted when either of two rules fails. Both rules are checked for
 * every entity, so one position can collect two fatal errors.
 */
package kd.tsc.tsirm.opplugin.web.validator.position;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 职位-提交操作标准校验器
 */
public class PositionCommitValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // Runs the base validator checks before the position-specific rules.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 1.职位状态非B且带有operationValue参数时不允许提交
            String positionStatus = dataEntity.getDataEntity().getString("positionstatus");
            // Fires when the status is anything other than "B", including null, and the option
            // merely contains "operationValue", whatever its value.
            if (!"B".equals(positionStatus) && this.getOption().containsVariable("operationValue")) {
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("仅必填字段录入完善，且有新增或者修改字段未提交的，\"草稿\"、\"招聘中\"、\"已暂停\"职位，可以提交并生效", "PositionCommitValidator_0",
                                "tsc-tsirm-opplugin"));
            }

            // 2.若"是否招聘人数不限"为否，必填，1-10000 整数
            long recruitNum = dataEntity.getDataEntity().getLong("recruitnum");
            boolean isRecruitNumLimit = dataEntity.getDataEntity().getBoolean("isrecnumlimit");
            // When the unlimited flag is false the count must be 1 to 10000: 0 or 10001 fails and
            // 10000 passes. When the flag is true the count is ignored.
            if (!isRecruitNumLimit && (recruitNum <= 0 || recruitNum > 10000)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“招聘人数”。", "PositionCommitValidator_1",
                        "tsc-tsirm-opplugin"));
            }
        }
    }
}
