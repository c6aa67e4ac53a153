/*
 * Removes and updates recruitment positions (tsirm_position) and the position bills
 * (tsirm_positionbill) that point at them through positionbaseid, using one shared data service
 * per entity. deletePositions and updatePositionStatusByPositionId both load a position through
 * getPositionObjByPositionId, which gives null when no record has the id. They act only when a
 * record came back.
 */
package kd.tsc.tsirm.business.domain.position.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 职位与编制申请单数据
 */
public final class PositionDataHelper {

    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("tsirm_position");
    private static final HRBaseServiceHelper BILL_HELPER = new HRBaseServiceHelper("tsirm_positionbill");

    private PositionDataHelper() {
    }

    /**
     * 删除申请单后，删除其未审核且不再被其他申请单引用的基础模板
     */
    public static void deletePositions(DynamicObject bill) {
        // The id is read as a primitive long from the bill. A missing base record, or one whose
        // status is "C", ends the method without deleting anything.
        long baseId = bill.getLong("positionbaseid_id");
        DynamicObject base = getPositionObjByPositionId(baseId);
        if (base == null || "C".equals(base.getString("status"))) {
            return;
        }
        // The count includes every bill still stored with this base id, so this must run after the
        // given bill is deleted. If that bill still exists, the query finds it and the base record
        // is kept.
        if (BILL_HELPER.query(new QFilter("positionbaseid", "=", baseId).toArray()).length == 0) {
            POSITION_HELPER.deleteByFilter(new QFilter("id", "=", baseId).toArray());
        }
    }

    /**
     * 删除职位关联的编制申请单
     */
    public static void deletePositionBills(DynamicObject[] positions) {
        // Each position's own id is matched against the bills' positionbaseid, so one call removes
        // every bill of every given position.
        Long[] positionIds = Arrays.stream(positions).map(position -> position.getLong("id")).toArray(Long[]::new);
        BILL_HELPER.deleteByFilter(new QFilter("positionbaseid", "in", positionIds).toArray());
    }

    /**
     * The Long id is unboxed when passed on, so a null positionId throws NullPointerException. An
     * unknown id saves nothing.
     */
    public static void updatePositionStatusByPositionId(Long positionId, String positionStatus) {
        DynamicObject position = getPositionObjByPositionId(positionId);
        if (position != null) {
            position.set("positionstatus", positionStatus);
            POSITION_HELPER.save(position);
        }
    }

    /**
     * 按 id 查询职位，不存在时返回 null
     */
    public static DynamicObject getPositionObjByPositionId(long positionId) {
        return POSITION_HELPER.loadOne("", new QFilter("id", "=", positionId).toArray());
    }
}
