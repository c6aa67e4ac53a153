/*
 * Blocks the agree operation on interview evaluation records whose stored state no longer allows
 * it. validate loads the current tsirm_intvevl rows for the submitted ids and compares each
 * record's interveranswer and its linked arrangement's interviewstatus and taskstatus. It adds one
 * error per failing record. Records not found in the load are skipped without a message.
 */
package kd.tsc.tsirm.opplugin.web.intv.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;

/**
 * @Description 面试邀请 同意校验器
 */
public class IntvEvlAgreeValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // Ids are collected from all submitted entities so the current rows are fetched in one
        // query.
        List<Long> intvIds = Arrays.stream(dataEntities)
                .map(dataEntity -> (Long) dataEntity.getValue("id"))
                .collect(Collectors.toList());
        List<DynamicObject> intvFormDBList = TsrbsHelper.selectByIdList(intvIds, "tsirm_intvevl");
        // If the load returns the same id twice, the later row wins.
        Map<Long, DynamicObject> intvFormDBMap = intvFormDBList.stream()
                .collect(Collectors.toMap(key -> key.getLong("id"), value -> value, (oldValue, newValue) -> newValue));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject intvFormDB = intvFormDBMap.get(dataEntity.getDataEntity().getLong("id"));
            if (intvFormDB == null) {
                continue;
            }
            // Status "C" on the arrangement gives its own message first. Otherwise, the record
            // passes only if interveranswer is "A" or "C" and the arrangement's taskstatus is "A";
            // for example, an answer of "B" fails even with taskstatus "A".
            if ("C".equals(intvFormDB.getDynamicObject("argintv").getString("interviewstatus"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("面试已结束。", "IntvEvlAgreeValidator_0", "tsc-tsirm-opplugin"));
            } else if (!("A".equals(intvFormDB.getString("interveranswer")) || "C".equals(intvFormDB.getString("interveranswer")))
                    || !"A".equals(intvFormDB.getDynamicObject("argintv").getString("taskstatus"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("面试已结束或者已评价。", "IntvEvlAgreeValidator_1",
                                "tsc-tsirm-opplugin"));
            }
        }
    }
}
