/*
 * Checks a batch of adverts before they are marked urgent. The stored rows are fetched once by id,
 * and each advert is checked for an enabled channel, a release method other than D, status S, and
 * not already being urgent; failures are recorded on the entity. Adverts without errors then go
 * through a per-organisation quota check. That check uses urgent settings read once for each
 * creating organisation and the current user's existing urgent counts, and it increments those
 * counts as adverts in the batch are accepted.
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
 * 急招校验器
 */
public class AdvertUrgentValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //获取db数据
        DynamicObject[] advertDbDyns = getDbDataEntities(dataEntities);
        // Indexes the loaded rows by id. If an id appears twice, the first row is kept, so toMap
        // does not throw.
        Map<Long, DynamicObject> advertMap = Arrays.stream(advertDbDyns).collect(Collectors.toMap(advert -> advert.getLong("id"), advert -> advert, (existing, replacement) -> existing));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject dbObj = advertMap.get(id);
            String advertStatus = dbObj.getString("advertstatus");
            String advertReleaseMethod = getAdvertPublishType(dbObj);
            boolean isUrgent = dbObj.getBoolean("isurgent");
            expedited(dataEntity, advertReleaseMethod, advertStatus, isUrgent);
        }
        // This must run after the per-advert loop, so that adverts already rejected there are left
        // out of the quota pass and do not use up quota.
        List<Object> errPkIds = getValidateErrPkIds();
        Map<Long, Tuple<Boolean, Integer>> configMap = Maps.newHashMapWithExpectedSize(advertDbDyns.length);
        // Settings are read once for each distinct creating organisation among the loaded rows,
        // not once per advert.
        Set<Long> createOrgIdSet = Arrays.stream(advertDbDyns).map(dbObj -> dbObj.getLong("createorg.id")).collect(Collectors.toSet());
        for (Long createOrgId : createOrgIdSet) {
            Object isLimitUrgent = AppConfigUtil.getTsirmAppParam("urgadvcntchkfield", createOrgId);
            Object limitUrgentNum = AppConfigUtil.getTsirmAppParam("urgentadvertcnt",createOrgId);
            // A missing urgadvcntchkfield parameter becomes TRUE, and with TRUE the quota check
            // applies to that organisation. The second item holds the urgentadvertcnt limit.
            Tuple<Boolean, Integer> urgentConfig = Tuple.create(isLimitUrgent == null ? Boolean.TRUE : ObjectUtils.getBooleanValOfObject(isLimitUrgent), ObjectUtils.getIntValOfObject(limitUrgentNum));
            configMap.put(createOrgId, urgentConfig);
        }
        // Holds the current user's existing urgent counts, keyed by organisation id. The quota
        // pass changes this map in place, so each accepted advert counts against the next.
        Map<Long, Integer> urgentNumMapByUser = AdvertDetailExDataHelper.getInstance().getUrgentNumMapByUser(RequestContext.getOrCreate().getCurrUserId());
        validateUrgentLimitNum(errPkIds, configMap, urgentNumMapByUser);
    }

    /**
     * 急招数量限制校验
     */
    private void validateUrgentLimitNum(List<Object> errPkIds, Map<Long, Tuple<Boolean, Integer>> configMap, Map<Long, Integer> urgentNumMapByUser) {
        // Entities are processed in batch order, so once an organisation's quota is used up, the
        // later adverts of that organisation get the error.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!errPkIds.contains(dataEntity.getBillPkId())) {
                DynamicObject dynObj = dataEntity.getDataEntity();
                long createOrgId = dynObj.getLong("createorg.id");
                //校验急招数量限制
                Tuple<Boolean, Integer> urgentLimitConfig = configMap.get(createOrgId);
                // The quota applies only when the first tuple item is true.
                if (urgentLimitConfig.item1) {
                    // 判断当前用户在该组织下已急招数
                    int adNumNow = urgentNumMapByUser.getOrDefault(createOrgId, 0);
                    // Example: a limit of 2 with 1 already urgent leaves 1. The first advert
                    // passes and the count becomes 2; the next one for that organisation gets 0
                    // and fails.
                    int remainingNum = urgentLimitConfig.item2 - adNumNow;
                    if (remainingNum > 0) {
                        // 自加1
                        urgentNumMapByUser.put(createOrgId, adNumNow + 1);
                    } else {
                        String createOrgName = dynObj.getString("createorg.name");
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}急招数量限制{1}个。", "AdvertUrgentValidator_0", "tsc-tsirm-opplugin", createOrgName, urgentLimitConfig.item2));
                    }
                }
            }
        }
    }

    /**
     * Returns the ids to exclude from the quota pass. These are the failed entities when the
     * result reports success or holds error info, and otherwise every entity in the batch.
     */
    private List<Object> getValidateErrPkIds() {
        ValidateResult validateResult = getValidateResult();
        if (validateResult.isSuccess() || !CollectionUtils.isEmpty(validateResult.getAllErrorInfo())) {
            return getFalseDataEntities().stream().map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        }
        return Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
    }

    /**
     * The channel check always runs. The three rules after it are an else-if chain, checked in the
     * order release method, status, urgent flag, so each advert gets at most one of their
     * messages.
     */
    private void expedited(ExtendedDataEntity dataEntity, String advertReleaseMethod, String advertStatus, boolean isUrgent) {
        addChannelErrorMessage(dataEntity);
        if ("D".equals(advertReleaseMethod)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择“发布方式”为“线上发布”的广告进行急招操作。", "AdvertUrgentValidator_1", "tsc-tsirm-opplugin"));
        } else if (!"S".equals(advertStatus)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“已发布”的广告进行急招。", "AdvertUrgentValidator_2", "tsc-tsirm-opplugin"));
        } else if (isUrgent) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择未急招的广告进行急招。", "AdvertUrgentValidator_3", "tsc-tsirm-opplugin"));
        }
    }

    /**
     * 用户新增急招校验监测 渠道是否禁用
     */
    private void addChannelErrorMessage(ExtendedDataEntity dataEntity) {
        //查询渠道
        long id = dataEntity.getDataEntity().getLong("id");
        // Issues one more detail query for each advert, besides the batch query done in validate.
        DynamicObject advertDetail = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(id);
        long channelId = advertDetail.getLong("channel.id");
        boolean channelIdIsEnable = AdvertBizService.getInstance().getChannelIdIsEnable(channelId);
        if (!channelIdIsEnable) {
            addErrorMessage(dataEntity, ResManager.loadKDString("渠道被禁用，不允许操作。", "AdvertUrgentValidator_4", "tsc-tsirm-opplugin"));
        }

    }

    /**
     * Collects the entity ids in order and loads their stored detail rows in one query. validate
     * matches rows by id, so the order of the returned rows is irrelevant.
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
        // A missing channel gives null, which never equals D, so the advert moves on to the status
        // check.
        return HRObjectUtils.isEmpty(channel) ? null : channel.getString("advertisement");
    }
}
