/*
 * Allows stopping an advert only when three conditions hold. Its stored advert status must be "S"
 * (named in the message as published), and its channel's release method must not be "C" (named as
 * plugin publishing). No unfinished approval bill may remain open for it. Details for all selected
 * rows are loaded in one batch and indexed by id, and each row passes through disable. There the
 * conditions are tried in that order, and the first failing one gives the row's only message.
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
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * description:停用操作校验
 */
public class AdvertStopValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject[] dynamicObjects = this.getDbDataEntities(dataEntities);
        // A duplicate id keeps the first loaded object instead of making toMap throw.
        Map<Long, DynamicObject> advertMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(advert -> advert.getLong("id"), advert -> advert, (existing, replacement) -> existing));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject dbObj = advertMap.get(id);
            this.disable(dataEntity, dbObj);
        }
    }

    private void disable(ExtendedDataEntity dataEntity, DynamicObject dbObj) {
        String advertStatus = dbObj.getString("advertstatus");
        String advertReleaseMethod = this.getAdvertPublishType(dbObj);
        // The approval status is read here only so checkAuditBill can decide whether open approval
        // bills must be looked up.
        String approvalStatus = dbObj.getString("approvestatus");
        if (!"S".equals(advertStatus)) {
            //1.广告状态只有已发布的广告才能停用；
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“已发布”的广告进行停用。", "AdvertStopValidator_0", "tsc-tsirm-opplugin"));
        } else if ("C".equals(advertReleaseMethod)) {
            //2.插件发布的广告，提示到对应渠道手动停用
            this.addErrorMessage(dataEntity, ResManager.loadKDString("插件发布广告的停用仅做内部记录，请您前往{0}渠道手动停用。", "AdvertStopValidator_1", "tsc-tsirm-opplugin", this.getAdvertChannelName(dbObj)));
        } else {
            //3.校验是否有进行中的审批单，有则不允许继续操作
            this.checkAuditBill(dataEntity, approvalStatus);
        }
    }

    private void checkAuditBill(ExtendedDataEntity dataEntity, String approvalStatus) {
        // An approval status of "H" skips the query. Any other value, including null, queries the
        // unfinished approval bills for this advert id.
        if (!HRStringUtils.equals("H", approvalStatus)) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject[] noStopAdvert = AdvertApprovalDataHelper.getInstance().getNoEndApproval(id);
            if (!HRArrayUtils.isEmpty(noStopAdvert)) {
                String tip = ResManager.loadKDString("当前招聘广告存在未完结的审批单%s，请先将审批单撤回。",
                        "AdvertStopValidator_2", "tsc-tsirm-opplugin");
                // The message names only the first unfinished bill returned, even when there are
                // several.
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, tip, noStopAdvert[0].getString("billno")));
            }
        }
    }


    /**
     * description: 获取数据。
     *
     * @param dataEntities 数据。
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] getDbDataEntities(ExtendedDataEntity[] dataEntities) {
        // Ids are gathered in row order for one query. Validate matches the results back to rows
        // by id rather than by position.
        Long[] ids = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = dataEntities[i].getDataEntity().getLong("id");
        }
        return AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
    }


    /**
     * description:获取发布方式
     *
     * @param advertObj 广告对象
     * @return 发布方式
     */
    private String getAdvertPublishType(DynamicObject advertObj) {
        DynamicObject channel = advertObj.getDynamicObject("channel");
        // An empty channel returns null. Null is not "C", so such an advert goes on to the
        // approval check.
        return HRObjectUtils.isEmpty(channel) ? null : channel.getString("advertisement");
    }

    /**
     * description:获取发布渠道
     *
     * @param advertObj 广告对象
     * @return 发布渠道
     */
    private String getAdvertChannelName(DynamicObject advertObj) {
        // This value fills the channel placeholder in the plugin-publishing message. An empty
        // channel gives null.
        DynamicObject channel = advertObj.getDynamicObject("channel");
        return HRObjectUtils.isEmpty(channel) ? null : channel.getString("name");
    }
}
