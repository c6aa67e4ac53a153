/*
 * Supports advert editing checks. setAdvFullName builds the job class path text;
 * checkPositionClose and getChannelIdIsEnable read position and channel status; checkAdvModify
 * combines the advert status, the position check and the open-bill lookup of
 * AdvertApprovalDataHelper to decide whether a change request may start, returning a message or
 * null.
 */
package kd.tsc.tsirm.business.domain.advert.service;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

/**
 * @Description 招聘广告业务：职类全名称、职位与渠道状态、广告修改校验
 */
public final class AdvertBizService {

    /** 职位状态：关闭、禁用 */
    private static final Set<String> POSITION_CLOSE_STATUS = Set.of("D", "G");

    private static final AdvertBizService INSTANCE = new AdvertBizService();

    private final HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("tsirm_position");
    private final HRBaseServiceHelper channelHelper = new HRBaseServiceHelper("tsrbd_channel");

    private AdvertBizService() {
    }

    public static AdvertBizService getInstance() {
        return INSTANCE;
    }

    /**
     * 设置广告的职类全名称：从顶层职类到所选职类的名称，以“/”连接
     */
    public void setAdvFullName(DynamicObject bill) {
        LinkedList<String> names = new LinkedList<>();
        Set<Long> visited = new HashSet<>();
        DynamicObject jobClass = bill.getDynamicObject("jobclass");
        // Walks from the chosen job class up through parents, adding each name at the front, so
        // Java under Dev under Tech gives "Tech/Dev/Java"; the visited id set stops the walk if a
        // parent chain loops back, and a missing job class gives an empty string.
        while (jobClass != null && visited.add(jobClass.getLong("id"))) {
            names.addFirst(jobClass.getString("name"));
            jobClass = jobClass.getDynamicObject("parent");
        }
        bill.set("advfullname", String.join("/", names));
    }

    /**
     * 职位是否已关闭或禁用；职位不存在时为 false
     */
    public boolean checkPositionClose(long positionId) {
        DynamicObject[] positions = positionHelper.query(new QFilter("id", "=", positionId).toArray());
        // Only the first matching row is checked; no row gives false.
        return positions.length > 0 && POSITION_CLOSE_STATUS.contains(positions[0].getString("positionstatus"));
    }

    public String posCloseTip() {
        return ResManager.loadKDString("关联的招聘职位已关闭或已禁用，不允许操作。", "AdvertBizService_0", "tsc-tsirm-business");
    }

    /**
     * 渠道是否可用：渠道存在且已启用
     */
    public boolean getChannelIdIsEnable(long channelId) {
        // A channel counts as enabled only when a row matches both the id and enable "1".
        return channelHelper.query(new QFilter("id", "=", channelId).and("enable", "=", "1").toArray()).length > 0;
    }

    /**
     * 广告修改校验：只能修改已发布、职位未关闭、无未完结申请单的广告；可修改时返回 null
     */
    public String checkAdvModify(DynamicObject advertDetail) {
        // Checks stop at the first failure: status other than "S", then a closed position, then an
        // open bill, whose number from the first bill found is inserted into the message.
        if (!"S".equals(advertDetail.getString("advertstatus"))) {
            return ResManager.loadKDString("请选择状态为“已发布”的广告进行修改。", "AdvertBizService_1", "tsc-tsirm-business");
        }
        if (checkPositionClose(advertDetail.getLong("position_id"))) {
            return posCloseTip();
        }
        DynamicObject[] noEndApprovals = AdvertApprovalDataHelper.getInstance().getNoEndApproval(advertDetail.getLong("id"));
        if (!HRArrayUtils.isEmpty(noEndApprovals)) {
            return String.format(Locale.ROOT, ResManager.loadKDString("当前广告存在未完结的审批单%s，无法提交新的修改广告申请。",
                "AdvertBizService_2", "tsc-tsirm-business"), noEndApprovals[0].getString("billno"));
        }
        return null;
    }
}
