/*
 * Stamps audit fields on an advert application bill from the current request user and one shared
 * timestamp.
 */
package kd.tsc.tsirm.business.domain.advert.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 招聘广告申请单字段处理
 */
public final class AdvertApprovalHelper {

    private AdvertApprovalHelper() {
    }

    /**
     * 设置创建人/创建时间（新单据）与修改人/修改时间
     */
    public static void setCreateModifyField(DynamicObject bill) {
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        Date now = new Date();
        // A creator id of 0 marks a bill not yet created, so creator fields are set once while
        // modifier fields change every call.
        if (bill.getLong("creator_id") == 0L) {
            bill.set("creator", currUserId);
            bill.set("createtime", now);
        }
        bill.set("modifier", currUserId);
        bill.set("modifytime", now);
    }
}
