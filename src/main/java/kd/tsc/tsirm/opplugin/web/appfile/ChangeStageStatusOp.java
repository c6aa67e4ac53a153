/*
 * Moves application files to a chosen recruitment stage and status. The target stage, status and
 * reason ids arrive as operation variables, and onAddValidators parses them into fields. The
 * framework calls onAddValidators before beginOperationTransaction, where the helper writes the
 * stage trace and updates the files. The operation result then carries a message naming the files
 * and the new stage and status.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileOpHelper;
import kd.tsc.tsirm.business.domain.appfile.service.ChangeStageStatusHelper;
import kd.tsc.tsirm.opplugin.web.appfile.validator.ChangeStageStatusValidator;
import kd.tsc.tsrbd.common.util.Lists;

/**
 * @Description 变更招聘环节状态
 */
public final class ChangeStageStatusOp extends HRDataBaseOp {

    /**
     * These fields are set in onAddValidators and read in beginOperationTransaction, so both calls
     * must happen on the same instance and in that order; 0 means the variable was empty or
     * absent.
     */
    private long stageId;
    private long statusId;
    private long reasonId;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().addAll(Lists.newArrayList("enterlinktime", "isbinddelyrec", "position", "recruproc", "modifier",
                "modifytime", "name", "recrustg", "recrustat", "appres", "filestatus", "offerstatus", "createorg",
                "stdrsm", "employee"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 变更状态校验
        // 招聘环节
        String stageStr = this.getOption().getVariableValue("recruitmentstage", "0");
        // A missing variable falls back to "0" and an empty one maps to 0L. Any other value must
        // be a decimal long, e.g. "1024" gives 1024; otherwise parseLong throws
        // NumberFormatException.
        this.stageId = HRStringUtils.isEmpty(stageStr) ? 0L : Long.parseLong(stageStr);
        // 招聘状态
        String statusStr = this.getOption().getVariableValue("recruitmentstatus", "0");
        this.statusId = HRStringUtils.isEmpty(statusStr) ? 0L : Long.parseLong(statusStr);
        // 原因
        String reasonStr = this.getOption().getVariableValue("reason", "0");
        this.reasonId = HRStringUtils.isEmpty(reasonStr) ? 0L : Long.parseLong(reasonStr);

        args.addValidator(new ChangeStageStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        ChangeStageStatusHelper.saveStageTraceUpdateAppFile(this.stageId, this.statusId, this.reasonId, args.getDataEntities());
        // The message is built after the update and from the same entities, so it lists the
        // records that were moved.
        this.getOperationResult().setMessage(packReturnData(args.getDataEntities(), this.stageId, this.statusId));
    }

    private String packReturnData(DynamicObject[] appFiles, long stageId, long statusId) {
        // 以下只是为了获取到招聘环节和状态名称，故仅指定了name字段
        DynamicObject stage = ChangeStageStatusHelper.getStageById("name", stageId);
        DynamicObject status = ChangeStageStatusHelper.getStatusById("name", statusId);
        // Only the name property was requested for the stage and status, so name is the only value
        // read from them.
        String stageName = stage.getString("name");
        String statusName = status.getString("name");
        String name = AppFileOpHelper.getErrorMulTipHead(Arrays.asList(appFiles));
        String tip = String.format(ResManager.loadKDString("成功转移到“%s”环节-“%s”状态。", "ChangeStageStatusOp_0", "tsc-tsirm-opplugin"),
                stageName, statusName);
        return name + tip;
    }
}
