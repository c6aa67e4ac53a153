/*
 * Serves both submit and submiteffect for recruitment advert bills, telling them apart by
 * operation key. Bills pass the shared save/submit validator and get their full name and audit
 * fields before the transaction. Inside the transaction, they are synced to adverts with the flag
 * true and have advert ids written back. After the transaction, the detail approval status is
 * updated for all processed bills, and the advert count per position is recalculated from the same
 * entities.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.tsirm.business.application.service.IAdvertApplicationService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertApprovalHelper;
import kd.tsc.tsirm.business.domain.advert.service.AdvertBizService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;
import kd.tsc.tsirm.business.domain.advert.service.AdvertTplExDataHelper;
import kd.tsc.tsirm.common.enums.advert.AdvertApprovalStateEnum;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertBillSaveSubmitValidator;

/**
 * 招聘广告单提交生效操作插件
 */
public final class AdvertBillSubmitEffectOp extends AdvertBillOp {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AdvertBillSubmitEffectOp.class);

    /**
     * 添加操作校验器
     *
     * @param evt 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        super.onAddValidators(evt);
        evt.addValidator(new AdvertBillSaveSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // This is the same per-bill preparation as the save plugin, so submitted bills carry
            // the same name and audit fields.
            AdvertBizService.getInstance().setAdvFullName(entity);
            AdvertApprovalHelper.setCreateModifyField(entity);
        }
    }

    /**
     * 同步招聘广告并回写招聘广告主键
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // 如果是提交生效，则更新审批单的单据状态
        if("submiteffect".equals(operationKey)) {
            for (DynamicObject entity : entities) {
                // Only for submiteffect, billstatus is set to the ADVERT_APPROVAL_AUDIT_NOT state
                // key before the sync, so the sync and the write-back get bills that already carry
                // it. Any other key keeps the bill's status.
                entity.set("billstatus", AdvertApprovalStateEnum.ADVERT_APPROVAL_AUDIT_NOT.getStateKey());
            }
        }
        // 同步渠道信息
        IAdvertApplicationService.getInstance().syncBillToAdvert(entities, true);
        // 将招聘广告/渠道的主键回写到招聘广告申请明细
        IAdvertApplicationService.getInstance().writeBackAdvertId(entities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        List<Long> advertBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // 1.操作成功批量更新招聘广告申请明细的审批状态
        // 1.1.操作成功批量更新 岗位中广告总数
        String approvalStatus = "C";
        // approvalStatus is C for any key other than submiteffect, which turns it into H. For
        // example, a plain submit sends C with S, and submiteffect sends H with S.
        String operationKey = e.getOperationKey();
        if("submiteffect".equals(operationKey)) {
            // 提交生效时状态为 H
            approvalStatus = "H";
        }
        // This calls updateApproveStatusByApprovalIds, not the WhenAgain variant used by the audit
        // plugins, and always passes S as the second code.
        AdvertDetailExDataHelper.getInstance().updateApproveStatusByApprovalIds(advertBillIds, approvalStatus, "S");
        // Position advert totals are recalculated only after the detail status update, from this
        // operation's entities.
        AdvertTplExDataHelper.getInstance().calculatePosAdvNum(entities);
    }

}
