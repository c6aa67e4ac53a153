/*
 * Recounts, for each recruitment position referenced by the given records, how many advert detail
 * rows point at it with advertstatus "S", and writes that count into the position's advertnum
 * field. Both entity helpers are created once with the singleton and reused on every call.
 */
package kd.tsc.tsirm.business.domain.advert.service;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 招聘职位（广告模板）上的广告数据
 */
public final class AdvertTplExDataHelper {

    private static final AdvertTplExDataHelper INSTANCE = new AdvertTplExDataHelper();

    private final HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("tsirm_position");
    private final HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(AdvertDetailExDataHelper.ENTITY_ADVERT_DETAIL);

    private AdvertTplExDataHelper() {
    }

    public static AdvertTplExDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按数据上的职位重算职位的广告总数（已发布的广告数）
     */
    public void calculatePosAdvNum(DynamicObject[] entities) {
        // Records with no position (id 0) are dropped, and the set merges duplicates, so each
        // position is recounted once even when many records share it.
        Set<Long> positionIds = Arrays.stream(entities).map(entity -> entity.getLong("position_id"))
            .filter(id -> id != 0L).collect(Collectors.toSet());
        for (DynamicObject position : positionHelper.query(new QFilter("id", "in", positionIds).toArray())) {
            // One detail query runs per position; e.g. three positions cause three detail queries
            // after the single position query.
            int advertNum = detailHelper.query(new QFilter("position_id", "=", position.getLong("id"))
                .and("advertstatus", "=", "S").toArray()).length;
            position.set("advertnum", advertNum);
            positionHelper.save(position);
        }
    }
}
