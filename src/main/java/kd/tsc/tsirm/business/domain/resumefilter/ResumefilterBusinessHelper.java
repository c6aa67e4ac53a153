/*
 * Turns one batch recommendation bill into a saved tsirm_filterrecommend record for each matching
 * application file (tsirm_appfile). Each record gets the bill's recommended people, message
 * channels and description, plus the current user and one shared time. Data services come from
 * ServiceHelperCache, and all records are written by a single save call before being returned.
 */
package kd.tsc.tsirm.business.domain.resumefilter;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 人才推荐：生成推荐筛选记录
 */
public final class ResumefilterBusinessHelper {

    private ResumefilterBusinessHelper() {
    }

    /**
     * 按批量推荐单为每份存在的档案保存一条推荐记录（被推荐人、消息渠道、推荐说明、推荐人、推荐时间）
     *
     * @return 保存的推荐记录
     */
    public static DynamicObject[] save(DynamicObject recommendBill, List<Long> appFileIds) {
        // Only ids that match stored files produce records: three ids of which two exist yield an
        // array of two. Each record's position follows this query's result.
        DynamicObject[] appFiles = ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfile")
                .query("id", new QFilter("id", "in", appFileIds).toArray());
        HRBaseServiceHelper helper = ServiceHelperCache.getHrBaseServiceHelper("tsirm_filterrecommend");
        // Taken once before the loop, so every record in the batch carries the same recommendtime
        // and recommender.
        Date now = new Date();
        long userId = TSCRequestContext.getUserId();
        DynamicObject[] recommends = new DynamicObject[appFiles.length];
        for (int i = 0; i < appFiles.length; i++) {
            DynamicObject recommend = helper.generateEmptyDynamicObject();
            recommend.set("appfile", appFiles[i].getLong("id"));
            copyBaseData(recommendBill, recommend, "presentee");
            copyBaseData(recommendBill, recommend, "msgchannel");
            recommend.set("description", recommendBill.getString("description"));
            recommend.set("recommender", userId);
            recommend.set("recommendtime", now);
            recommends[i] = recommend;
        }
        helper.save(recommends);
        return recommends;
    }

    /**
     * Appends one row per source row, carrying only its fbasedataid reference, into the field of
     * the same key on the target.
     */
    private static void copyBaseData(DynamicObject from, DynamicObject to, String key) {
        for (DynamicObject row : from.getDynamicObjectCollection(key)) {
            to.getDynamicObjectCollection(key).addNew().set("fbasedataid", row.get("fbasedataid"));
        }
    }
}
