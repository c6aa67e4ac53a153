/*
 * Blocks the refuse operation on interview evaluation records whose stored state no longer allows
 * it. validate reloads the current tsirm_intvevl rows by id in one query and maps them by id. Each
 * record is checked against its interveranswer and its arrangement's interviewstatus and
 * taskstatus, with one error per failing record. Ids missing from the load are skipped silently.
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
 * @Description 不参加面试校验器
 */
public class IntvEvlRefuseValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        List<Long> intvIds = Arrays.stream(dataEntities)
                .map(dataEntity -> (Long) dataEntity.getValue("id"))
                .collect(Collectors.toList());
        List<DynamicObject> intvFormDBList = TsrbsHelper.selectByIdList(intvIds, "tsirm_intvevl");
        // If the same id appears twice in the load, the later row replaces the earlier one.
        Map<Long, DynamicObject> intvFormDBMap = intvFormDBList.stream()
                .collect(Collectors.toMap(key -> key.getLong("id"), value -> value, (oldValue, newValue) -> newValue));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject intvFormDB = intvFormDBMap.get(dataEntity.getDataEntity().getLong("id"));
            if (intvFormDB == null) {
                continue;
            }
            // The arrangement's interviewstatus "C" is tested first and gets its own message.
            // Otherwise, interveranswer must be "A" or "B" and taskstatus must be "A"; for
            // example, answer "C" fails.
            if ("C".equals(intvFormDB.getDynamicObject("argintv").getString("interviewstatus"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("面试已取消。", "IntvEvlRefuseValidator_2", "tsc-tsirm-opplugin"));
            } else if (!("A".equals(intvFormDB.getString("interveranswer")) || "B".equals(intvFormDB.getString("interveranswer")))
                    || !"A".equals(intvFormDB.getDynamicObject("argintv").getString("taskstatus"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("面试已结束或者已评价。", "IntvEvlRefuseValidator_1",
                                "tsc-tsirm-opplugin"));
            }
        }
    }
}
