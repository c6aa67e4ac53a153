/*
 * Wraps the advert detail entity for the advert services: loads by id or by bill and channel,
 * creates and saves adverts, updates statuses for all adverts of given bills, and counts a user's
 * top and urgent adverts per create org. PUBLISHED_STATUS is shared with the bill helpers so that
 * adverts that were ever published keep their content and status until a new application takes
 * effect, and are not deleted with an application.
 */
package kd.tsc.tsirm.business.domain.advert.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 招聘广告（广告明细，每个渠道一条）数据：查询、保存，按申请单更新审批状态，统计置顶/急招数
 */
public final class AdvertDetailExDataHelper {

    /** 广告明细实体 */
    public static final String ENTITY_ADVERT_DETAIL = "tsirm_advertdetail";

    /** 发布过的广告状态：已发布、已停用、发布失败 */
    public static final List<String> PUBLISHED_STATUS = Arrays.asList("S", "D", "E");

    private static final AdvertDetailExDataHelper INSTANCE = new AdvertDetailExDataHelper();

    private final HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(ENTITY_ADVERT_DETAIL);

    private AdvertDetailExDataHelper() {
    }

    public static AdvertDetailExDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询完整的广告明细，不存在的 id 不返回
     */
    public DynamicObject[] queryAdvertDetail(Long[] ids) {
        return detailHelper.query(new QFilter("id", "in", ids).toArray());
    }

    /**
     * 按 id 查询完整的广告明细，不存在时返回 null
     */
    public DynamicObject queryAdvertDetail(Long id) {
        return detailHelper.loadOne("", new QFilter("id", "=", id).toArray());
    }

    /**
     * 申请单在该渠道上的广告，没有时返回 null
     */
    public DynamicObject queryAdvertDetailByApproval(long approvalId, long channelId) {
        // Matches on the approvalid and channel that syncBillToAdvert writes, which is how a bill
        // row finds its advert again before its id is written back.
        return detailHelper.loadOne("", new QFilter("approvalid", "=", approvalId)
            .and("channel_id", "=", channelId).toArray());
    }

    public DynamicObject generateEmptyAdvertDetail() {
        return detailHelper.generateEmptyDynamicObject();
    }

    public void saveAdvertDetail(List<DynamicObject> advertDetails) {
        detailHelper.save(advertDetails.toArray(new DynamicObject[0]));
    }

    /**
     * 申请单审批状态变化时（广告可能是再次申请）：申请单下的广告都更新审批状态；
     * 广告状态只更新从未发布过的广告，已发布过的广告在新申请生效前保持原状态
     */
    public void updateApproveStatusByApprovalIdsWhenAgain(List<Long> approvalIds, String approveStatus, String advertStatus) {
        DynamicObject[] details = queryByApprovalIds(approvalIds);
        for (DynamicObject detail : details) {
            detail.set("approvestatus", approveStatus);
            // An advert in "S" keeps "S" while one in "A" takes the passed advertStatus;
            // approvestatus changes on both.
            if (!PUBLISHED_STATUS.contains(detail.getString("advertstatus"))) {
                detail.set("advertstatus", advertStatus);
            }
        }
        detailHelper.save(details);
    }

    /**
     * 申请单生效时：申请单下的广告都更新审批状态与广告状态
     */
    public void updateApproveStatusByApprovalIds(List<Long> approvalIds, String approveStatus, String advertStatus) {
        DynamicObject[] details = queryByApprovalIds(approvalIds);
        for (DynamicObject detail : details) {
            detail.set("approvestatus", approveStatus);
            // Unlike the "again" variant, published adverts are also moved to the new advert
            // status.
            detail.set("advertstatus", advertStatus);
        }
        detailHelper.save(details);
    }

    private DynamicObject[] queryByApprovalIds(List<Long> approvalIds) {
        return detailHelper.query(new QFilter("approvalid", "in", approvalIds).toArray());
    }

    /**
     * 用户当前置顶中的广告数，按创建组织 id 统计
     */
    public Map<Long, Integer> getTopNumMapByUser(long userId) {
        return countByCreateOrg(new QFilter("istop", "=", Boolean.TRUE).and("topuser_id", "=", userId));
    }

    /**
     * 用户当前急招中的广告数，按创建组织 id 统计
     */
    public Map<Long, Integer> getUrgentNumMapByUser(long userId) {
        return countByCreateOrg(new QFilter("isurgent", "=", Boolean.TRUE).and("urgentuser_id", "=", userId));
    }

    private Map<Long, Integer> countByCreateOrg(QFilter filter) {
        Map<Long, Integer> numMap = new HashMap<>(16);
        for (DynamicObject detail : detailHelper.query(filter.toArray())) {
            // Each advert adds one to the count of its create org id, so adverts from orgs 10, 10
            // and 20 give {10=2, 20=1}; no match gives an empty map.
            numMap.merge(detail.getLong("createorg_id"), 1, Integer::sum);
        }
        return numMap;
    }
}
