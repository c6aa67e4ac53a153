/*
 * Checks a batch of adverts before they are pinned to the top. The stored rows are loaded once by
 * id, and each advert is checked for an enabled channel, a release method other than D, status S,
 * and not already being pinned; any failure is recorded as an error on the entity. Adverts without
 * errors then go through a per-organisation quota check. That check uses pin settings read once
 * for each creating organisation and the current user's existing pinned counts, and it raises the
 * count as each advert in the batch is accepted.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.advert.service.AdvertBizService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrbd.common.util.ObjectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 广告置顶校验器
 */
public class AdvertTopValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //获取db数据
        DynamicObject[] advertDbDyns = getDbDataEntities(dataEntities);
        // Indexes the loaded rows by id. If the query returns the same id twice, the first row is
        // kept, so toMap does not throw.
        Map<Long, DynamicObject> advertMap = Arrays.stream(advertDbDyns).collect(Collectors.toMap(advert -> advert.getLong("id"), advert -> advert, (existing, replacement) -> existing));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject dbObj = advertMap.get(id);
            String advertStatus = dbObj.getString("advertstatus");
            String advertReleaseMethod = getAdvertPublishType(dbObj);
            boolean isTop = dbObj.getBoolean("istop");
            top(dataEntity, advertReleaseMethod, advertStatus, isTop);
        }
        // This must run after the per-advert loop, so that adverts that already failed there are
        // left out of the quota pass and do not use up quota.
        List<Object> errPkIds = getValidateErrPkIds();
        Map<Long, Tuple<Boolean, Integer>> configMap = Maps.newHashMapWithExpectedSize(advertDbDyns.length);
        // Settings are read once for each distinct creating organisation among the loaded rows,
        // rather than once per advert.
        Set<Long> createOrgIdSet = Arrays.stream(advertDbDyns).map(dbObj -> dbObj.getLong("createorg.id")).collect(Collectors.toSet());
        for (Long createOrgId : createOrgIdSet) {
            Object isLimitTop = AppConfigUtil.getTsirmAppParam("advcntchkfield", createOrgId);
            Object limitTopNum = AppConfigUtil.getTsirmAppParam("topadvertcnt",createOrgId);
            // A missing advcntchkfield parameter becomes TRUE, and with TRUE the quota check in
            // validateTopLimitNum applies to that organisation. The second item holds the
            // topadvertcnt limit.
            Tuple<Boolean, Integer> topConfig = Tuple.create(isLimitTop == null ? Boolean.TRUE : ObjectUtils.getBooleanValOfObject(isLimitTop), ObjectUtils.getIntValOfObject(limitTopNum));
            configMap.put(createOrgId, topConfig);
        }
        // Holds the counts the current user has already pinned, keyed by organisation id. The
        // quota pass updates this map in place.
        Map<Long, Integer> topNumMapByUser = AdvertDetailExDataHelper.getInstance().getTopNumMapByUser(RequestContext.getOrCreate().getCurrUserId());
        validateTopLimitNum(errPkIds, configMap, topNumMapByUser);
    }

    /**
     * 置顶数量限制校验
     */
    private void validateTopLimitNum(List<Object> errPkIds, Map<Long, Tuple<Boolean, Integer>> configMap, Map<Long, Integer> topNumMapByUser) {
        // Entities are walked in batch order, so when the quota runs out, the later adverts of
        // that organisation get the error.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!errPkIds.contains(dataEntity.getBillPkId())) {
                DynamicObject dynObj = dataEntity.getDataEntity();
                long createOrgId = dynObj.getLong("createorg.id");
                //校验顶置数量限制
                Tuple<Boolean, Integer> topLimitConfig = configMap.get(createOrgId);
                // The quota is enforced only when the first tuple item is true.
                if (topLimitConfig.item1) {
                    // 判断当前用户在该组织下已置顶数
                    int adNumNow = topNumMapByUser.getOrDefault(createOrgId, 0);
                    // Example: a limit of 3 with 2 already pinned gives 1. The first advert passes
                    // and the count becomes 3; the next advert from that organisation gets 0 and
                    // is rejected.
                    int remainingNum = topLimitConfig.item2 - adNumNow;
                    if (remainingNum > 0) {
                        // 自加1
                        topNumMapByUser.put(createOrgId, adNumNow + 1);
                    } else {
                        String createOrgName = dynObj.getString("createorg.name");
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}置顶数量限制{1}个。", "AdvertTopValidator_0", "tsc-tsirm-opplugin", createOrgName, topLimitConfig.item2));
                    }
                }
            }
        }
    }

    /**
     * Returns the ids to leave out of the quota pass. These are the failed entities when the
     * result reports success or carries error info, and otherwise every entity in the batch.
     */
    private List<Object> getValidateErrPkIds() {
        ValidateResult validateResult = getValidateResult();
        if (validateResult.isSuccess() || !CollectionUtils.isEmpty(validateResult.getAllErrorInfo())) {
            return getFalseDataEntities().stream().map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        }
        return Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
    }

    /**
     * The channel check always runs. The three rules after it form an else-if chain, checked in
     * the order release method, status, pinned flag, so at most one of them reports for an advert.
     */
    private void top(ExtendedDataEntity dataEntity, String advertReleaseMethod, String advertStatus, boolean isTop) {
        addChannelErrorMessage(dataEntity);
        if ("D".equals(advertReleaseMethod)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择“发布方式”为“线上发布”的广告进行置顶操作。", "AdvertTopValidator_1", "tsc-tsirm-opplugin"));
        } else if (!"S".equals(advertStatus)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“已发布”的广告进行置顶。", "AdvertTopValidator_2", "tsc-tsirm-opplugin"));
        } else if (isTop) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择未置顶的广告进行置顶。", "AdvertTopValidator_3", "tsc-tsirm-opplugin"));
        }
    }

    /**
     * 用户新增置顶校验监测 渠道是否禁用
     */
    private void addChannelErrorMessage(ExtendedDataEntity dataEntity) {
        //查询渠道
        long id = dataEntity.getDataEntity().getLong("id");
        // Runs a separate detail query for each advert, on top of the batch query in validate.
        DynamicObject advertDetail = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(id);
        long channelId = advertDetail.getLong("channel.id");
        boolean channelIdIsEnable = AdvertBizService.getInstance().getChannelIdIsEnable(channelId);
        if (!channelIdIsEnable) {
            addErrorMessage(dataEntity, ResManager.loadKDString("渠道被禁用，不允许操作。", "AdvertTopValidator_4", "tsc-tsirm-opplugin"));
        }

    }

    /**
     * Collects the entity ids in order and fetches their stored detail rows in one query. Because
     * validate looks rows up by id, the order of the returned rows does not matter.
     */
    public DynamicObject[] getDbDataEntities(ExtendedDataEntity[] dataEntities) {
        Long[] ids = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = dataEntities[i].getDataEntity().getLong("id");
        }
        return AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
    }

    /**
     * 获取广告发布方式
     */
    private String getAdvertPublishType(DynamicObject advertObj) {
        DynamicObject channel = advertObj.getDynamicObject("channel");
        // A missing channel yields null, which never equals D, so such an advert goes on to the
        // status check.
        return HRObjectUtils.isEmpty(channel) ? null : channel.getString("advertisement");
    }
}
