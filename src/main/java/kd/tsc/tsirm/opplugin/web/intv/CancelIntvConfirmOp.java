/*
 * Cancels the arranged interviews whose ids arrive in the option variable "cancelIntv_argintvIds",
 * not the operation's own records. The interviews are loaded, given the cancelled and abandoned
 * statuses and written directly with TsrbsHelper.update. The evaluations linked to the requested
 * ids are then marked cancelled and written the same way. After that, candidates may be messaged
 * and feedback tasks are completed for those evaluations.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.intv.service.util.IntvBizTaskHelper;
import kd.tsc.tsirm.business.domain.intv.service.util.IntvDetailUtil;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;
import kd.tsc.tsirm.opplugin.web.intv.validator.CancelIntvConfirmValidator;

/**
 * 取消面试确认单
 */
public final class CancelIntvConfirmOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field of billEntityType is loaded for the validator and later steps.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CancelIntvConfirmValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        // The ids are joined by "、", so "101、102" becomes [101, 102]. A missing option or a blank
        // value returns with no changes. A part that is not a number, including one with spaces,
        // makes Long::valueOf throw NumberFormatException.
        String idsStr = getOption() != null && getOption().containsVariable("cancelIntv_argintvIds") ? getOption().getVariableValue("cancelIntv_argintvIds") : "";
        if (HRStringUtils.isBlank(idsStr)) {
            return;
        }
        // 初始化并转换面试id列表
        List<Long> argIntvIdList = Arrays.stream(idsStr.split("、"))
                .map(Long::valueOf).collect(Collectors.toList());
        // 查询所有面试
        List<DynamicObject> argIntvList = TsrbsHelper.selectByIdList(argIntvIdList, "tsirm_argintv");
        // If none of the ids match an interview, the method stops, and the evaluations, messages
        // and tasks are skipped.
        if (argIntvList == null || argIntvList.isEmpty()) {
            return;
        }
        // 设置面试状态和任务状态
        for (DynamicObject argIntv : argIntvList) {
            //面试状态-已取消
            argIntv.set("interviewstatus", "C");
            //任务状态-废弃
            argIntv.set("taskstatus", "B");
        }
        // 直接更新(取消)面试
        TsrbsHelper.update(argIntvList.toArray(new DynamicObject[0]), "tsirm_argintv");
        // 查询关联的面试评价列表
        List<DynamicObject> evlList = TsrbsHelper.selectByFilter(
                new QFilter("argintv", "in", argIntvIdList).toArray(), "tsirm_intvevl"
        );
        // Evaluations are queried by the requested ids, not only the ids that were found, and they
        // are updated only when at least one exists.
        if (evlList != null && !evlList.isEmpty()) {
            // 设置面试评价状态
            for (DynamicObject intvEvl : evlList) {
                //评价状态-已取消
                intvEvl.set("handlestatus", "C");
            }
            // 直接更新面试评价
            TsrbsHelper.update(evlList.toArray(new DynamicObject[0]), "tsirm_intvevl");
        }

        // 安排失败（面试取消）发送候选人消息
        String sendMsgStr = getOption() != null && getOption().containsVariable("sendMsg") ? getOption().getVariableValue("sendMsg") : "";
        // Sending is off by default: a missing "sendMsg" gives "", and only the exact text "true"
        // sends.
        boolean shouldSendMsg = Boolean.TRUE.toString().equals(sendMsgStr);
        if (shouldSendMsg) {
            //存在候选人模板变量
            String candidateTemplateIdStr = getOption() != null && getOption().containsVariable("candidateTemplateId") ? getOption().getVariableValue("candidateTemplateId") : "";
            // A blank template id falls back to the three-argument sendMessage. A non-numeric
            // value throws NumberFormatException.
            Long candidateTemplateId = !HRStringUtils.isBlank(candidateTemplateIdStr) ?
                    Long.valueOf(candidateTemplateIdStr) : null;
            if (candidateTemplateId != null) {
                // The same template id is passed for both template parameters. The messages use
                // the interviews just loaded, which already carry the cancelled statuses.
                IntvDetailUtil.sendMessage(argIntvList, null, Boolean.FALSE, candidateTemplateId, candidateTemplateId);
            } else {
                IntvDetailUtil.sendMessage(argIntvList, null, Boolean.FALSE);
            }
        }

        // 完成面试数据反馈任务 (通过面试评价id)
        if (evlList != null && !evlList.isEmpty()) {
            // Feedback tasks are completed only when evaluations were found, keyed by their ids.
            List<Long> intvevlIds = evlList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            IntvBizTaskHelper.completeTasksByIntvevlIds(intvevlIds);
        }
    }
}
