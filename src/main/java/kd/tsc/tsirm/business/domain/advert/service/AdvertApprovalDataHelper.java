/*
 * Reads and writes advert application bills and clears adverts that exist only because of an
 * application. getNoEndApproval finds open bills whose entry rows point at an advert, which
 * AdvertBizService uses to block a new change request.
 */
package kd.tsc.tsirm.business.domain.advert.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 招聘广告申请单（审批单）数据
 */
public final class AdvertApprovalDataHelper {

    /** 未完结的申请单状态：已提交、审批中、待重新提交 */
    private static final List<String> NO_END_STATUS = Arrays.asList("B", "D", "G");

    private static final AdvertApprovalDataHelper INSTANCE = new AdvertApprovalDataHelper();

    private final HRBaseServiceHelper billHelper = new HRBaseServiceHelper("tsirm_advertbill");
    private final HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(AdvertDetailExDataHelper.ENTITY_ADVERT_DETAIL);

    private AdvertApprovalDataHelper() {
    }

    public static AdvertApprovalDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 加载完整的申请单
     */
    public DynamicObject[] loadApprovalData(List<Long> approvalIds) {
        return billHelper.query(new QFilter("id", "in", approvalIds).toArray());
    }

    public void save(DynamicObject[] approvals) {
        billHelper.save(approvals);
    }

    /**
     * 删除招聘广告申请审批明细：申请单下从未发布过的广告（只因申请而存在）
     */
    public void advertApplyListDelete(Long[] approvalIds) {
        // Published statuses are excluded, so an advert that was ever published survives the
        // delete even when it carries one of these bill ids.
        detailHelper.deleteByFilter(new QFilter("approvalid", "in", approvalIds)
            .and("advertstatus", "not in", AdvertDetailExDataHelper.PUBLISHED_STATUS).toArray());
    }

    /**
     * 含该广告且未完结的申请单
     */
    public DynamicObject[] getNoEndApproval(long advertDetailId) {
        // Matches on the entry row's advert id, so a bill is returned when any of its rows points
        // at the advert.
        return billHelper.query(new QFilter("entryentity.advert_id", "=", advertDetailId)
            .and("billstatus", "in", NO_END_STATUS).toArray());
    }
}
