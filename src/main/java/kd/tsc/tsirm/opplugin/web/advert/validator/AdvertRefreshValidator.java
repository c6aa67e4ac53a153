/*
 * Allows refreshing an advert only when its channel is enabled, its channel's release method is
 * not "D" and its stored advert status is "S". The messages name these states as online publishing
 * and published. Details for all selected rows are batch-loaded and indexed by id, and each row is
 * checked against its loaded copy. The channel check runs first and on its own, so a row can carry
 * a channel message plus one of the other two messages.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.advert.service.AdvertBizService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * description:广告刷新检验
 */
public class AdvertRefreshValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject[] dynamicObjects = this.getDbDataEntities(dataEntities);
        // A repeated id keeps its first loaded object instead of making toMap throw.
        Map<Long, DynamicObject> advertMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(advert -> advert.getLong("id"), advert -> advert, (existing, replacement) -> existing));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject dbObj = advertMap.get(id);
            String advertStatus = dbObj.getString("advertstatus");
            String advertReleaseMethod = this.getAdvertPublishType(dbObj);
            this.refresh(dataEntity, advertReleaseMethod, advertStatus);
        }
    }


    /**
     * Release method is tested before status, so an advert with method "D" reports only the
     * release-method message, whatever its status.
     */
    private void refresh(ExtendedDataEntity dataEntity, String advertReleaseMethod, String advertStatus) {
        this.addChannelErrorMessage(dataEntity);
        if ("D".equals(advertReleaseMethod)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“发布方式”为“线上发布”的广告进行刷新操作。", "AdvertRefreshValidator_0", "tsc-tsirm-opplugin"));
        } else if (!"S".equals(advertStatus)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“已发布”的广告进行刷新。", "AdvertRefreshValidator_1", "tsc-tsirm-opplugin"));
        }
    }

    private void addChannelErrorMessage(ExtendedDataEntity dataEntity) {
        // The advert detail is loaded again by this single id, apart from the batch load in
        // validate, only to read the channel id.
        long id = dataEntity.getDataEntity().getLong("id");
        DynamicObject advertDetail = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(id);
        long channelId = advertDetail.getLong("channel.id");
        boolean channelIdIsEnable = AdvertBizService.getInstance().getChannelIdIsEnable(channelId);
        if (!channelIdIsEnable) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("渠道被禁用，不允许操作。", "AdvertRefreshValidator_2", "tsc-tsirm-opplugin"));
        }
    }

    /**
     * description: 获取数据。
     *
     * @param dataEntities 数据。
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] getDbDataEntities(ExtendedDataEntity[] dataEntities) {
        // Ids are copied in row order for one detail query. Validate then matches the results to
        // rows by id, not by position.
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
        // An empty channel gives null. Null is not "D", so such an advert goes on to the status
        // check.
        return HRObjectUtils.isEmpty(channel) ? null : channel.getString("advertisement");
    }
}
