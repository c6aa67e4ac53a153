/*
 * Marks the pending business tasks of the given evaluations as completed (B), giving them one
 * shared completion time, and saves them in one batch; generateFlowOfIntv uses it for evaluations
 * cancelled when interviewers are removed.
 */
package kd.tsc.tsirm.business.domain.intv.service.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 面试业务任务（tsirm_intvbiztask）：任务状态 A 待处理，B 已完成
 */
public final class IntvBizTaskHelper {

    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("tsirm_intvbiztask");

    private IntvBizTaskHelper() {
    }

    /**
     * 完成面试数据反馈任务 (通过面试评价id)，空集合时不处理
     */
    public static void completeTasksByIntvevlIds(List<Long> intvevlIds) {
        // Null or empty input returns before any query is run.
        if (intvevlIds == null || intvevlIds.isEmpty()) {
            return;
        }
        // Only pending (A) tasks are selected, so completed tasks keep their original completion
        // time and calling again changes nothing.
        QFilter filter = new QFilter("intvevl", "in", intvevlIds).and("taskstatus", "=", "A");
        DynamicObject[] tasks = TASK_HELPER.query(filter.toArray());
        Date now = new Date();
        for (DynamicObject task : tasks) {
            task.set("taskstatus", "B");
            task.set("completetime", now);
        }
        TASK_HELPER.save(tasks);
    }
}
