/*
 * Static checks that run before an arrangement is changed, each reporting through
 * IntvCheckResultEntity. A passing result carries an empty message, and a failing one carries a
 * localized message loaded by resource key. The state, start-time and evaluation checks read
 * stored data by arrangement id, while the candidate check takes the passed object and queries the
 * application file's other arrangements. The helpers are stateless, so the checks can be called in
 * any order.
 */
package kd.tsc.tsirm.business.domain.intv.service.intvcheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.business.domain.intv.service.ArgIntvHelper;
import kd.tsc.tsirm.common.util.IntvDateUtil;

/**
 * @Description 安排面试的状态校验，均按已保存的数据判断；未保存（新增）的安排面试校验通过
 */
public final class IntvCheckHelper {

    private static final HRBaseServiceHelper ARG_INTV_HELPER = new HRBaseServiceHelper("tsirm_argintv");
    private static final HRBaseServiceHelper EVL_HELPER = new HRBaseServiceHelper("tsirm_intvevl");

    private IntvCheckHelper() {
    }

    /**
     * 面试已完成或已取消（任务状态不为 A 进行中）时不通过
     */
    public static IntvCheckResultEntity checkIntvState(long argIntvId) {
        DynamicObject stored = ArgIntvHelper.getInstance().selectIntvStatusById(argIntvId);
        // A null stored record means the arrangement is not saved yet, and the check passes.
        boolean pass = stored == null || "A".equals(stored.getString("taskstatus"));
        return new IntvCheckResultEntity(pass, pass ? "" : ResManager.loadKDString("当前面试已完成或已取消。",
                "IntvCheckHelper_0", "tsc-tsirm-business"));
    }

    /**
     * 候选人状态：须有应聘档案；同一应聘档案在该时间段不得有其他进行中的面试安排
     */
    public static List<IntvCheckResultEntity> checkIntvCandateState(DynamicObject argIntv) {
        // An empty list means the check passed; the list holds at most one failure.
        List<IntvCheckResultEntity> results = new ArrayList<>(2);
        if (argIntv.getDynamicObject("appfile") == null) {
            results.add(new IntvCheckResultEntity(false, ResManager.loadKDString("候选人的应聘档案不存在。",
                    "IntvCheckHelper_1", "tsc-tsirm-business")));
            return results;
        }
        Date date = argIntv.getDate("intvdate");
        // Without an interview date there is no period to compare, so the check passes.
        if (date == null) {
            return results;
        }
        Date start = IntvDateUtil.getIntvDateTime(date, argIntv.getLong("intvstarttime"));
        Date end = IntvDateUtil.getIntvDateTime(date, argIntv.getLong("intvendtime"));
        // Other arrangements of the same application file that are still active (interview status
        // A and task status A), excluding this arrangement itself.
        QFilter filter = new QFilter("appfile", "=", argIntv.getLong("appfile.id"))
                .and("id", "!=", argIntv.getLong("id"))
                .and("interviewstatus", "=", "A")
                .and("taskstatus", "=", "A");
        for (DynamicObject other : ARG_INTV_HELPER.query("id,intvdate,intvstarttime,intvendtime", filter.toArray())) {
            Date otherDate = other.getDate("intvdate");
            if (otherDate == null) {
                continue;
            }
            Date otherStart = IntvDateUtil.getIntvDateTime(otherDate, other.getLong("intvstarttime"));
            Date otherEnd = IntvDateUtil.getIntvDateTime(otherDate, other.getLong("intvendtime"));
            // 时间段有交叠即冲突
            if (start.before(otherEnd) && otherStart.before(end)) {
                results.add(new IntvCheckResultEntity(false, ResManager.loadKDString("候选人在该时间段已有其他面试安排。",
                        "IntvCheckHelper_2", "tsc-tsirm-business")));
                // The loop stops at the first conflict, so only one message is reported.
                break;
            }
        }
        return results;
    }

    /**
     * 已保存的面试结束时间早于当前时间时不通过
     */
    public static IntvCheckResultEntity checkIntvStartTime(long argIntvId) {
        DynamicObject stored = ArgIntvHelper.getInstance().selectIntvStatusById(argIntvId);
        // The check fails only for a stored arrangement that has a date and whose end time has
        // already passed; unsaved or undated arrangements pass.
        boolean ended = stored != null && stored.getDate("intvdate") != null
                && IntvDateUtil.getIntvDateTime(stored.getDate("intvdate"), stored.getLong("intvendtime")).before(new Date());
        return new IntvCheckResultEntity(!ended, ended ? ResManager.loadKDString("面试已结束。",
                "IntvCheckHelper_3", "tsc-tsirm-business") : "");
    }

    /**
     * 若存在有评价结果（A/B/C）的面试评价记录则不通过
     */
    public static IntvCheckResultEntity checkIntvevlState(long argIntvId) {
        // The filter does not look at handlestatus, so an evaluation that has a result counts even
        // if it was cancelled.
        QFilter filter = new QFilter("argintv", "=", argIntvId).and("intvevlrslt", "in", new String[] {"A", "B", "C"});
        boolean evaluated = EVL_HELPER.query("id", filter.toArray()).length > 0;
        return new IntvCheckResultEntity(!evaluated, evaluated ? ResManager.loadKDString("面试已存在评价。",
                "IntvCheckHelper_4", "tsc-tsirm-business") : "");
    }
}
