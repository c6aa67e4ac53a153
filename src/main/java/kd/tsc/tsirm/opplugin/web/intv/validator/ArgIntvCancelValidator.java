/*
 * Stops arranged interviews (tsirm_argintv records) from being cancelled once they are no longer
 * open. It holds the rules of IntvEvlCancelArgIntvValidator applied to the arrangement itself: the
 * task status and the interviewer status (blank counts as "A") must be "A", and no evaluation of
 * the arrangement may have a result "A", "B" or "C" (queried once for the batch). Both failures
 * show the same message; the second is a fatal error.
 */
package kd.tsc.tsirm.opplugin.web.intv.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 面试取消校验器
 */
public class ArgIntvCancelValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        List<Long> argIntvIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("intvevlrslt", "in", new String[]{"A", "B", "C"});
        filter.and("argintv", "in", argIntvIds);
        // 按面试安排id分组
        Map<Long, List<DynamicObject>> checkMap = TsrbsHelper.selectByFilter(new QFilter[]{filter}, "tsirm_intvevl").stream()
                .collect(Collectors.groupingBy(intv -> intv.getDynamicObject("argintv").getLong("id")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject argIntv = dataEntity.getDataEntity();
            String intverStatus = StringUtils.isEmpty(argIntv.getString("intverstatus")) ? "A" : argIntv.getString("intverstatus");
            if (!"A".equals(argIntv.getString("taskstatus")) || !"A".equals(intverStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("取消面试失败，面试已结束。",
                        "ArgIntvCancelValidator_0", "tsc-tsirm-opplugin"));
            } else if (checkMap.containsKey(argIntv.getLong("id"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("取消面试失败，面试已结束。",
                        "ArgIntvCancelValidator_0", "tsc-tsirm-opplugin"));
            }
        }
    }
}
