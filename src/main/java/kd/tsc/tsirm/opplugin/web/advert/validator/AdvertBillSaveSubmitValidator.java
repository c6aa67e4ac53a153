/*
 * Checks an advert application bill on save and on submit. Each row is first rejected if the
 * business service reports its linked position as closed or disabled. It then compares the
 * work-experience range and, when entry rows exist, the date range on the first entry row. A
 * closed position ends that row's checks; otherwise both range failures can be reported together.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.advert.service.AdvertBizService;

/**
 * description:保存、提交操作校验
 */
public class AdvertBillSaveSubmitValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject advBill = dataEntity.getDataEntity();
            //关联的职位状态是禁用或者关闭
            boolean validate = AdvertBizService.getInstance().checkPositionClose(advBill.getLong("position_id"));
            if (validate) {
                this.addErrorMessage(dataEntity, AdvertBizService.getInstance().posCloseTip());
                // Skipping the range checks here means a row on a closed position carries only the
                // position message.
                continue;
            }
            // Down 5 and up 3 fails, and so does down 3 and up 3. Down 3 and up 5 passes, and up 0
            // passes with any down because the check is skipped when the upper limit is 0.
            long rangeUp = advBill.getLong("workexpup");
            long rangeDown = advBill.getLong("workexpdown");
            //工作年限下限必须小于上限（上限为0时不校验）
            boolean workExpUpValidate = rangeDown >= rangeUp && rangeUp != 0;
            if (workExpUpValidate) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("工作年限下限必须小于工作年限上限。", "AdvertBillSaveSubmitValidator_0", "tsc-tsirm-opplugin"));
            }
            DynamicObjectCollection entryRows = advBill.getDynamicObjectCollection("entryentity");
            if (null == entryRows || entryRows.isEmpty()) {
                continue;
            }
            // Only the first entry row's dates are compared. A missing date on either side skips
            // the check, and equal dates pass.
            DynamicObject entryRow = entryRows.get(0);
            Date startDate = entryRow.getDate("startdate");
            Date endDate = entryRow.getDate("enddate");
            //生效日期不能大于截止日期日期
            boolean validateTime = startDate != null && endDate != null && endDate.before(startDate);
            if (validateTime) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“截止日期”不能小于“生效日期”。", "AdvertBillSaveSubmitValidator_1", "tsc-tsirm-opplugin"));
            }
        }
    }
}
