/*
 * Stops an interview arrangement from being cancelled once it is no longer open. checkIntverStatus
 * first queries, in one batch, every tsirm_intvevl row for the submitted arrangements whose
 * intvevlrslt is "A", "B" or "C", grouped by arrangement id. Each entity then fails on its own
 * status fields or on having any such row. Both failures show the same message.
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
 * @Description 取消面试安排校验器
 */
public class IntvEvlCancelArgIntvValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // 校验任务状态、面试官状态以及是否已有评价结果
        checkIntverStatus(dataEntities);
    }

    private void checkIntverStatus(ExtendedDataEntity[] dataEntities) {
        // Each submitted entity must carry a non-null argintv reference; its id is what the batch
        // query and grouping key on.
        List<Long> argIntvIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().
                getDynamicObject("argintv").getLong("id")).collect(Collectors.toList());
        // 构建查询条件
        QFilter filter = new QFilter("intvevlrslt", "in", new String[]{"A", "B", "C"});
        // The result filter and the arrangement filter are combined with and, so only rows meeting
        // both are counted.
        filter.and("argintv", "in", argIntvIds);
        List<DynamicObject> intvs = TsrbsHelper.selectByFilter(new QFilter[]{filter}, "tsirm_intvevl");

        // 按面试安排id分组
        Map<Long, List<DynamicObject>> checkMap = intvs.stream().collect(Collectors.groupingBy(intv -> intv.getDynamicObject("argintv").getLong("id")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject argIntv = dataEntity.getDataEntity().getDynamicObject("argintv");
            // A blank intverstatus is treated as "A", so an unset value alone never fails the
            // check.
            String intverStatus = StringUtils.isEmpty(argIntv.getString("intverstatus")) ? "A" : argIntv.getString("intverstatus");
            // Only when taskstatus and intverstatus are both "A" does the evaluation-result lookup
            // below run.
            if (!"A".equals(argIntv.getString("taskstatus")) || !"A".equals(intverStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("取消面试失败，面试已结束。",
                        "IntvEvlCancelArgIntvValidator_0", "tsc-tsirm-formplugin"));
            } else {
                // Any matching row for this arrangement is enough; this case uses a fatal error
                // message rather than an ordinary one.
                if (checkMap.get(argIntv.getLong("id")) != null && checkMap.get(argIntv.getLong("id")).size() > 0) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("取消面试失败，面试已结束。",
                            "IntvEvlCancelArgIntvValidator_0", "tsc-tsirm-formplugin"));
                }
            }
        }
    }

}
