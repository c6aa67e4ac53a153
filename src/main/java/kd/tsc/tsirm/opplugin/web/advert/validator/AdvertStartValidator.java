/*
 * Allows enabling an advert only when four conditions hold. Its channel is enabled, its position
 * status is neither "D" nor "G", its advert status is "D" or "E" (named in the message as stopped
 * or failed to publish), and no unfinished approval bill exists for it. Details for all selected
 * rows are batch-loaded and indexed by id. Each row then goes through checkCanEnable, which runs
 * the channel check first and then takes exactly one of the position, approval or status branches.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.advert.service.AdvertApprovalDataHelper;
import kd.tsc.tsirm.business.domain.advert.service.AdvertBizService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * description: 启用操作校验
 */
public class AdvertStartValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject[] dynamicObjects = this.getDbDataEntities(dataEntities);
        // Duplicate ids keep the first loaded object, so building the map never throws on a
        // collision.
        Map<Long, DynamicObject> advertMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(advert -> advert.getLong("id"), advert -> advert, (existing, replacement) -> existing));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject dbObj = advertMap.get(id);
            this.checkCanEnable(dbObj, dataEntity);
        }
    }

    private void addChannelErrorMessage(ExtendedDataEntity dataEntity) {
        long id = dataEntity.getDataEntity().getLong("id");
        DynamicObject advertDetail = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(id);
        long channelId = advertDetail.getLong("channel.id");
        boolean channelIdIsEnable = AdvertBizService.getInstance().getChannelIdIsEnable(channelId);
        if (!channelIdIsEnable) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("渠道被禁用，不允许操作。", "AdvertStartValidator_0", "tsc-tsirm-opplugin"));
        }
    }

    /**
     * description: 检查广告是否可以启用。
     *
     * @param dbObj 广告。
     */
    private void checkCanEnable(DynamicObject dbObj, ExtendedDataEntity dataEntity) {
        // The channel check always runs, so a disabled channel adds its message on top of
        // whichever branch follows.
        this.addChannelErrorMessage(dataEntity);
        String advertStatus = dbObj.getString("advertstatus");
        DynamicObject position = dbObj.getDynamicObject("position");
        // A missing position gives a null status, which matches neither closed code, so the advert
        // status decides the outcome.
        String posStatus = HRObjectUtils.isEmpty(position) ? null : position.getString("positionstatus");
        // Position is tested before advert status, so an advert on a closed position reports only
        // the position message.
        if ("D".equals(posStatus) || "G".equals(posStatus)) {
            this.addErrorMessage(dataEntity, AdvertBizService.getInstance().posCloseTip());
        } else if ("D".equals(advertStatus) || "E".equals(advertStatus)) {
            this.checkAuditBill(dataEntity, dbObj.getString("approvestatus"), true);
        } else {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“已停用/发布失败”的广告进行启用。", "AdvertStartValidator_1", "tsc-tsirm-opplugin"));
        }
    }


    /**
     * isEnable only picks the message text; the single caller in this class passes true.
     */
    private void checkAuditBill(ExtendedDataEntity dataEntity, String approvalStatus, boolean isEnable) {
        // The value passed in is compared with "H". When it equals "H", the lookup of unfinished
        // approval bills is skipped.
        if (!HRStringUtils.equals("H", approvalStatus)) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject[] noStopAdvert = AdvertApprovalDataHelper.getInstance().getNoEndApproval(id);
            if (!HRArrayUtils.isEmpty(noStopAdvert)) {
                String tip = isEnable ? ResManager.loadKDString("当前广告存在未完结的审批单%s，无法提交新的启用广告申请。",
                        "AdvertStartValidator_2", "tsc-tsirm-opplugin") : ResManager.loadKDString("tsc-tsirm-opplugin", "AdvertStartValidator_4", "tsc-tsirm-opplugin");
                // Only the first unfinished bill's number is put into the message, even when
                // several exist.
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, tip, noStopAdvert[0].getString("billno")));
            }
        }
    }


    public DynamicObject[] getDbDataEntities(ExtendedDataEntity[] dataEntities) {
        // Ids are gathered in row order for a single detail query. Validate then matches the
        // results by id, so their order does not matter.
        Long[] ids = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = dataEntities[i].getDataEntity().getLong("id");
        }
        return AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
    }
}
