/*
 * Allows discarding an advert application bill only when its stored bill status is "G", the state
 * the message names as awaiting resubmission. The ids of all selected rows are loaded in one batch
 * call and indexed by id. Each row is then checked against its loaded copy rather than against the
 * submitted form data.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.advert.service.AdvertApprovalDataHelper;
import kd.tsc.tsirm.common.enums.advert.AdvertApprovalStateEnum;

/**
 * description:招聘广告申请单 废弃操作校验
 */
public class AdvertBillDiscardValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> approvalIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = AdvertApprovalDataHelper.getInstance().loadApprovalData(approvalIds);
        // If the loaded array holds the same id twice, the first object is kept, so toMap does not
        // throw on the collision.
        Map<Long, DynamicObject> advertBillMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (existing, replacement) -> existing));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject dbObj = advertBillMap.get(id);
            String billStatus = dbObj.getString("billstatus");
            // Any other status, including null, adds an error to that row. The loop does not stop
            // there, so every failing bill gets its own message.
            if (!HRStringUtils.equals("G", billStatus)) {
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("请选择状态为“待重新提交”的广告申请单进行废弃。",
                        "AdvertBillDiscardValidator_1", "tsc-tsirm-opplugin"), AdvertApprovalStateEnum.getDesc(dbObj.getString("billstatus"))));
            }
        }
    }
}
