/*
 * Eliminates candidates. Files are loaded with their status, stage, elimination and modification
 * fields, then checked by AppFileInProcessValidator. The transaction passes them together to
 * AppFileStatusHelper.eliminateAppFile and, when any remain, sets the operation result to a
 * message made of the name header plus the localized success text.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileOpHelper;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileStatusHelper;
import kd.tsc.tsirm.opplugin.web.appfile.validator.AppFileInProcessValidator;

/**
 * @Title: OutCandidateOp
 * @Description: 淘汰候选人
 */
public final class OutCandidateOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("filestatus");
        args.getFieldKeys().add("stdrsm");
        args.getFieldKeys().add("modifytime");
        args.getFieldKeys().add("modifier");
        args.getFieldKeys().add("isbinddelyrec");
        args.getFieldKeys().add("eliminatetime");
        args.getFieldKeys().add("appres");
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("recrustg");
        args.getFieldKeys().add("recrustat");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AppFileInProcessValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        AppFileStatusHelper.eliminateAppFile(args.getDataEntities());
        // When no records are left after validation, the message stays unset, so an empty batch
        // shows no success text.
        if (args.getDataEntities().length > 0) {
            this.operationResult.setMessage(getEliminateMsg(args.getDataEntities()));
        }
    }

    /**
     * 获取淘汰操作的提示信息
     * @param dataEntities 简历实体集合
     * @return String
     */
    private String getEliminateMsg(DynamicObject[] dataEntities) {
        // The tip is loaded by resource key OutCandidateOp_0 from the tsc-tsirm-opplugin project.
        // The header from getErrorMulTipHead is put in front of it with no separator.
        String tip = ResManager.loadKDString("淘汰成功。", "OutCandidateOp_0", "tsc-tsirm-opplugin");
        String name = AppFileOpHelper.getErrorMulTipHead(Arrays.asList(dataEntities));
        return name + tip;
    }
}
