/*
 * Cancels arranged interviews within the operation transaction. Each record is given the cancelled
 * interview status and the abandoned task status, and the evaluations linked to those records get
 * a cancelled handle status. Candidates may be sent a message, the evaluations are saved through a
 * nested "savebyargintv" operation, and the feedback tasks are completed by evaluation id. The
 * evaluation list is loaded once and then shared by the status change, the nested save and the
 * task completion, so those steps must keep this order.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.intv.service.util.IntvBizTaskHelper;
import kd.tsc.tsirm.business.domain.intv.service.util.IntvDetailUtil;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;
import kd.tsc.tsirm.opplugin.web.intv.validator.ArgIntvCancelValidator;

/**
 * 面试取消
 */
public final class ArgIntvCancelOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field of billEntityType is loaded, not only the ones on the form, so the validator
        // and the message step can read any property of the records.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArgIntvCancelValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs evt) {
        DynamicObject[] dataEntries = evt.getDataEntities();
        // With no records there are no ids to filter evaluations on, so the method stops before
        // any query or message.
        if (dataEntries.length == 0) {
            return;
        }
        //安排面试id集合
        List<Long> intvIdList = Arrays.stream(dataEntries).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        for (DynamicObject argIntv : dataEntries) {
            // These status changes are made on the in-memory entities given to the operation; no
            // explicit update call is made for them here.
            argIntv.set("interviewstatus", "C"); //面试状态-已取消
            argIntv.set("taskstatus", "B");      //任务状态-废弃
        }

        // 关闭关联的面试评价
        QFilter qFilter = new QFilter("argintv", "in", intvIdList);
        // Loads every evaluation whose argintv is one of the cancelled ids, so ids [101, 102] pick
        // up all evaluations of either interview.
        List<DynamicObject> evlList = TsrbsHelper.selectByFilter(qFilter.toArray(), "tsirm_intvevl");
        evlList.stream().forEach(intvEvl -> {
            //评价状态-已取消
            intvEvl.set("handlestatus", "C");
        });

        // 安排失败（面试取消）发送候选人消息
        String sendMsgStr = getOption() != null ? getOption().getVariableValue("sendMsg") : null;
        // Sending is on by default. A missing option or a missing "sendMsg" gives null and sends.
        // "true" sends. Any other text, including "false" or "TRUE", skips the message, because
        // the equals check is case-sensitive.
        boolean shouldSendMsg = sendMsgStr == null || Boolean.TRUE.toString().equals(sendMsgStr);
        if (shouldSendMsg) {
            String candidateTemplateIdStr = getOption() != null ? getOption().getVariableValue("candidateTemplateId") : null;
            // An absent or empty template id falls back to the three-argument sendMessage. A
            // non-numeric value makes Long.valueOf throw NumberFormatException out of this method.
            Long candidateTemplateId = (candidateTemplateIdStr != null && !candidateTemplateIdStr.isEmpty()) ? Long.valueOf(candidateTemplateIdStr) : null;
            if (candidateTemplateId != null) {
                // The same template id is passed for both template parameters.
                IntvDetailUtil.sendMessage(Arrays.stream(dataEntries).collect(Collectors.toList()), null, Boolean.FALSE, candidateTemplateId, candidateTemplateId);
            } else {
                IntvDetailUtil.sendMessage(Arrays.stream(dataEntries).collect(Collectors.toList()), null, Boolean.FALSE);
            }
        }

        //保存评价
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The nested save runs with "ishasright" set to "true".
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        OperationResult result = operationService.localInvokeOperation("savebyargintv", evlList.toArray(new DynamicObject[0]), operateOption);
        // Only the first error or validation message is raised. A failed result that carries no
        // messages is not thrown here. A throw leaves before any task is completed.
        if (!result.isSuccess() && result.getAllErrorOrValidateInfo() != null && result.getAllErrorOrValidateInfo().size() > 0) {
            throw new KDBizException(new ErrorCode("beginOperationTransaction", result.getAllErrorOrValidateInfo().get(0).getMessage()));
        }

        // 完成面试数据反馈任务 (通过面试评价id)
        List<Long> intvevlIds = evlList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // If no evaluations were found, the id list is empty and is still passed on.
        IntvBizTaskHelper.completeTasksByIntvevlIds(intvevlIds);

    }
}
