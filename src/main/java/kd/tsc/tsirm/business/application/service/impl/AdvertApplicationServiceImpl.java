/*
 * Keeps adverts in step with advert application bills, one advert per bill entry row.
 * syncBillToAdvert finds or creates the advert for each row, copies bill and row fields onto it,
 * stamps the bill id as approvalid and saves all adverts in one batch. writeBackAdvertId then
 * finds adverts by that bill id and channel and stores their ids on the rows, so it depends on a
 * sync having saved them first. discardAdvert loads adverts by id and resets their approval
 * status.
 */
package kd.tsc.tsirm.business.application.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsirm.business.application.service.IAdvertApplicationService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * @Description 招聘广告应用服务的实现
 */
public final class AdvertApplicationServiceImpl implements IAdvertApplicationService {

    /** 随申请单同步到广告的字段、引用字段 */
    private static final List<String> SYNC_BILL_FIELDS = Arrays.asList("name", "advfullname", "workexpdown", "workexpup");
    /**
     * Reference fields are copied as ids: for "position" the value comes from the bill's
     * "position_id".
     */
    private static final List<String> SYNC_BILL_REFS = Arrays.asList("position", "createorg");

    /** 随申请明细同步到广告的字段 */
    private static final List<String> SYNC_ENTRY_FIELDS = Arrays.asList("startdate", "enddate");

    private static final AdvertApplicationServiceImpl INSTANCE = new AdvertApplicationServiceImpl();

    private final AdvertDetailExDataHelper detailHelper = AdvertDetailExDataHelper.getInstance();

    private AdvertApplicationServiceImpl() {
    }

    public static AdvertApplicationServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void syncBillToAdvert(DynamicObject[] bills, boolean effect) {
        List<DynamicObject> adverts = new ArrayList<>();
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject advert = getOrNewAdvert(billId, row);
                // 已发布过的广告在申请生效前保留线上内容
                if (effect || !AdvertDetailExDataHelper.PUBLISHED_STATUS.contains(advert.getString("advertstatus"))) {
                    // New adverts start with advertstatus "A", which is outside PUBLISHED_STATUS,
                    // so they always take the bill content; when effect is false, an advert in "S"
                    // keeps its current name, dates and channel.
                    SYNC_BILL_FIELDS.forEach(field -> advert.set(field, bill.get(field)));
                    SYNC_BILL_REFS.forEach(field -> advert.set(field, bill.getLong(field + "_id")));
                    SYNC_ENTRY_FIELDS.forEach(field -> advert.set(field, row.get(field)));
                    advert.set("channel", row.getLong("channel_id"));
                }
                // approvalid is set even when the content is skipped, so the advert stays linked
                // to this bill for writeBackAdvertId and for later status updates by bill id.
                advert.set("approvalid", billId);
                adverts.add(advert);
            }
        }
        detailHelper.saveAdvertDetail(adverts);
    }

    /**
     * 明细已关联广告时取该广告，否则取本单在该渠道上已建的广告，都没有时新建
     */
    private DynamicObject getOrNewAdvert(long billId, DynamicObject row) {
        long advertId = row.getLong("advert_id");
        // A row advert id of 0 means no linked advert; the lookup by bill and channel then lets a
        // repeated sync of the same bill reuse the advert it saved before instead of adding
        // another.
        DynamicObject advert = advertId == 0L ? null : detailHelper.queryAdvertDetail(advertId);
        if (advert == null) {
            advert = detailHelper.queryAdvertDetailByApproval(billId, row.getLong("channel_id"));
        }
        if (advert == null) {
            advert = detailHelper.generateEmptyAdvertDetail();
            advert.set("advertstatus", "A");
            advert.set("approvestatus", "A");
        }
        return advert;
    }

    @Override
    public void writeBackAdvertId(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject advert = detailHelper.queryAdvertDetailByApproval(billId, row.getLong("channel_id"));
                if (advert != null) {
                    row.set("advert", advert.getLong("id"));
                }
            }
        }
    }

    @Override
    public void discardAdvert(List<Long> advertIds) {
        // Duplicate ids are removed before the query; ids with no stored advert are simply absent
        // from the result.
        DynamicObject[] adverts = detailHelper.queryAdvertDetail(advertIds.stream().distinct().toArray(Long[]::new));
        for (DynamicObject advert : adverts) {
            advert.set("approvestatus", "F");
        }
        detailHelper.saveAdvertDetail(Arrays.asList(adverts));
    }
}
