/*
 * Implements the arrange-interview domain service over arrangements (tsirm_argintv), interview
 * evaluations (tsirm_intvevl) and business tasks (tsirm_intvbiztask). getIntvIntvels is the shared
 * query for an arrangement's non-cancelled evaluations, and the other three methods build on it.
 * generateFlowOfIntv makes the evaluations match the current interviewer list, saves the changes,
 * completes the pending tasks of removed interviewers and, when interviewer notice is on, adds one
 * message entry per remaining interviewer to the caller's result map. sendTaskToIntvers later
 * creates one pending confirmation task for each evaluation that does not already have one.
 */
package kd.tsc.tsirm.business.domain.intv.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.business.domain.intv.service.BosUserServiceHelper;
import kd.tsc.tsirm.business.domain.intv.service.IArgIntvDomainService;
import kd.tsc.tsirm.business.domain.intv.service.intvmail.IntvMsgArrangementHelper;
import kd.tsc.tsirm.business.domain.intv.service.util.IntvBizTaskHelper;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;
import kd.tsc.tsirm.common.util.IntvDateUtil;
import kd.tsc.tsrbd.common.enums.CfgMsgRecvType;

/**
 * @Description 安排面试领域服务实现。
 * 面试评价 tsirm_intvevl：处理状态 handlestatus A 待处理、C 已取消；面试官答复 interveranswer A 未答复、B 同意、C 拒绝；
 * 评价结果 intvevlrslt A 通过、B 待定、C 不通过。
 */
public class ArgIntvDomainServiceImpl implements IArgIntvDomainService {

    /**
     * Helpers bound to fixed entity numbers, shared by every call of this service.
     */
    private static final HRBaseServiceHelper EVL_HELPER = new HRBaseServiceHelper("tsirm_intvevl");
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("tsirm_intvbiztask");

    /**
     * 全部评价都有结果时：有不通过则不通过，否则有待定则待定，否则通过；尚有评价未出结果时总结果为空
     */
    @Override
    public void updateTotalResult(List<DynamicObject> argIntvs) {
        for (DynamicObject argIntv : argIntvs) {
            // A null result is mapped to "", so an evaluation still waiting for its result shows
            // up as "" in the set. For example, {A, B} gives B, {A, "", C} gives "", and an
            // arrangement with no open evaluations gives an empty set.
            Set<String> results = Arrays.stream(getIntvIntvels(argIntv.getLong("id")))
                    .map(evl -> evl.getString("intvevlrslt") == null ? "" : evl.getString("intvevlrslt"))
                    .collect(Collectors.toSet());
            String totalResult = "";
            // An empty set or any pending evaluation leaves the total empty; otherwise C outranks
            // B, and B outranks A.
            if (!results.isEmpty() && !results.contains("")) {
                totalResult = results.contains("C") ? "C" : (results.contains("B") ? "B" : "A");
            }
            argIntv.set("totalresult", totalResult);
        }
        // All passed arrangements are saved in one batch, including those whose total did not
        // change.
        TsrbsHelper.update(argIntvs.toArray(new DynamicObject[0]), "tsirm_argintv");
    }

    /**
     * 新增时置面试状态、任务状态为 A 并为每个面试官生成评价；修改时为新增的面试官生成评价，
     * 取消移除的面试官的评价并完成其任务。勾选通知面试官时收集每个面试官的消息变量（含评价 id）。
     */
    @Override
    public void generateFlowOfIntv(DynamicObject argIntv, boolean isAddNew, Map<String, List<Map<String, String>>> result) {
        long argIntvId = argIntv.getLong("id");
        if (isAddNew) {
            argIntv.set("interviewstatus", "A");
            argIntv.set("taskstatus", "A");
        }
        // The LinkedHashSet keeps the interviewer rows in order and drops duplicates; an id of 0
        // marks an empty row and is filtered out.
        Set<Long> intverIds = argIntv.getDynamicObjectCollection("intver").stream()
                .map(row -> row.getLong("fbasedataid_id")).filter(id -> id != 0L)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<DynamicObject> openEvls = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        List<Long> removedEvlIds = new ArrayList<>();
        // A new arrangement has no stored evaluations to read. Set.remove returns true only for an
        // interviewer who is still listed and also consumes that id, so afterwards intverIds holds
        // only newly added interviewers. Example: stored evaluations for interviewers 1 and 2,
        // current list 2 and 3, gives 2 kept, 1 cancelled, and a new evaluation for 3.
        for (DynamicObject evl : isAddNew ? new DynamicObject[0] : getIntvIntvels(argIntvId)) {
            // 仍在面试官中的保留，已移除的取消
            if (intverIds.remove(evl.getLong("interviewer_id"))) {
                openEvls.add(evl);
            } else {
                evl.set("handlestatus", "C");
                changed.add(evl);
                removedEvlIds.add(evl.getLong("id"));
            }
        }
        for (Long intverId : intverIds) {
            // New evaluations start as pending (A) with the interviewer's answer unanswered (A).
            DynamicObject evl = EVL_HELPER.generateEmptyDynamicObject();
            evl.set("argintv", argIntvId);
            evl.set("interviewer", intverId);
            evl.set("handlestatus", "A");
            evl.set("interveranswer", "A");
            changed.add(evl);
            openEvls.add(evl);
        }
        // Cancelled and new evaluations are saved together, before the notice loop copies each
        // evaluation's id into its message entry.
        TsrbsHelper.update(changed.toArray(new DynamicObject[0]), "tsirm_intvevl");
        // Pending tasks of the cancelled evaluations are marked complete; an empty list does
        // nothing.
        IntvBizTaskHelper.completeTasksByIntvevlIds(removedEvlIds);
        // With notice off, the evaluations are still synced, but result is left untouched.
        if (!argIntv.getBoolean("noticeinterviewer")) {
            return;
        }
        for (DynamicObject evl : openEvls) {
            DynamicObject user = BosUserServiceHelper.getInstance().getUser(evl.getLong("interviewer_id"));
            Map<String, String> entry = IntvMsgArrangementHelper.entry(argIntvId, evl.getLong("interviewer_id"),
                    user == null ? "" : user.getString("name"));
            entry.put("intvevlid", String.valueOf(evl.getLong("id")));
            // The caller must already have put a list under the interviewer receiver key;
            // otherwise get returns null and add throws.
            result.get(CfgMsgRecvType.INTERVIEWER.getBaseDataId()).add(entry);
        }
    }

    /**
     * 为每个未取消的面试评价向其面试官发送一条确认任务（已有待处理任务的不重复发送）
     */
    @Override
    public void sendTaskToIntvers(DynamicObject[] argIntvs, String formId) {
        List<DynamicObject> tasks = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject argIntv : argIntvs) {
            DynamicObject[] evls = getIntvIntvels(argIntv.getLong("id"));
            List<Long> evlIds = Arrays.stream(evls).map(evl -> evl.getLong("id")).collect(Collectors.toList());
            // Evaluations that already have a pending (A) task are collected here so that a
            // repeated call does not send a duplicate task.
            Set<Long> sent = Arrays.stream(TASK_HELPER.query(new QFilter("intvevl", "in", evlIds).and("taskstatus", "=", "A").toArray()))
                    .map(task -> task.getLong("intvevl_id")).collect(Collectors.toSet());
            // One title is built per arrangement and shared by all of its interviewers' tasks.
            String title = "面试确认：" + argIntv.getString("appfile.stdrsm.name") + " " + IntvDateUtil.formatIntvTime(argIntv);
            for (DynamicObject evl : evls) {
                // Evaluations with no interviewer get no task.
                if (evl.getLong("interviewer_id") == 0L || sent.contains(evl.getLong("id"))) {
                    continue;
                }
                DynamicObject task = TASK_HELPER.generateEmptyDynamicObject();
                task.set("receiver", evl.getLong("interviewer_id"));
                task.set("formid", formId);
                task.set("intvevl", evl.getLong("id"));
                task.set("argintv", argIntv.getLong("id"));
                task.set("title", title);
                task.set("taskstatus", "A");
                // Every task created in one call carries the same creation time.
                task.set("createtime", now);
                tasks.add(task);
            }
        }
        // All new tasks across all arrangements are saved in a single batch at the end.
        TASK_HELPER.save(tasks.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObject[] getIntvIntvels(long argIntvId) {
        // Only cancelled (C) evaluations are excluded; every other handle status is returned.
        return EVL_HELPER.query(new QFilter("argintv", "=", argIntvId).and("handlestatus", "!=", "C").toArray());
    }
}
