/*
 * Maps specific operation keys to single-letter position status codes. After the transaction, it
 * writes the mapped code for each entity's id through
 * PositionDataHelper.updatePositionStatusByPositionId. Operation keys not in the map leave every
 * entity unchanged. onAddValidators is overridden as empty without calling super, so no validators
 * are registered here.
 */
package kd.tsc.tsirm.opplugin.web.position;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.position.service.PositionDataHelper;

public final class PositionStatusChangeOp extends HRDataBaseOp {

    /**
     * Built once at class load and wrapped unmodifiable. Lookups are exact and case-sensitive, and
     * both close keys map to the same code "D".
     */
    private static final Map<String, String> POSITION_OPERATION_MAP =
        Collections.unmodifiableMap(createPositionOperationMap());

    private static Map<String, String> createPositionOperationMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("stop_donothing", "C");
        map.put("posclose_notips", "D");
        map.put("posstart_donothing", "A");
        map.put("posclose_donothing", "D");
        map.put("finish_donothing", "G");
        return map;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // Declares the position's positionstatus and status fields to be loaded.
        fieldKeys.add("positionstatus");
        fieldKeys.add("status");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs evt) {
        DynamicObject[] dataEntities = evt.getDataEntities();
        String operationKey = evt.getOperationKey();
        for (DynamicObject dataEntity : dataEntities) {
            Long positionId = dataEntity.getLong("id");
            // The lookup depends only on the operation key, so every entity receives the same
            // code. For example, "posstart_donothing" writes "A" for all of them, while an
            // unmapped key yields null, which isEmpty rejects, so nothing is written.
            String changeStatus = POSITION_OPERATION_MAP.get(operationKey);
            if (!HRStringUtils.isEmpty(changeStatus)) {
                PositionDataHelper.updatePositionStatusByPositionId(positionId, changeStatus);
            }
        }
    }
}
