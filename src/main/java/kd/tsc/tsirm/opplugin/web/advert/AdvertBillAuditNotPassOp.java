/*
 * Handles the approval-not-passed operation on recruitment advert bills. Before the transaction,
 * each bill's billstatus is set to the state key of ADVERT_APPROVAL_AUDIT_NOTPASS. After the
 * transaction ends, the ids of the same bills go to AdvertDetailExDataHelper to update the
 * approval status of their detail records. The parent AdvertBillOp adds every advert bill field to
 * the loaded data.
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
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;
import kd.tsc.tsirm.common.enums.advert.AdvertApprovalStateEnum;

/**
 * 招聘广告单审批不通过操作插件
 */
public final class AdvertBillAuditNotPassOp extends AdvertBillOp {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AdvertBillAuditNotPassOp.class);

    /**
     * 添加操作校验器
     *
     * @param evt 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        super.onAddValidators(evt);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // The status is applied to the in-memory entities in the step before the transaction
            // begins.
            entity.set("billstatus", AdvertApprovalStateEnum.ADVERT_APPROVAL_AUDIT_NOTPASS.getStateKey());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Ids are collected from the entities handed to the end-of-transaction step, one per bill.
        List<Long> advertBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // The codes E and K are passed as they stand to the WhenAgain update, and the collected
        // bill ids decide which details it changes.
        AdvertDetailExDataHelper.getInstance().updateApproveStatusByApprovalIdsWhenAgain(advertBillIds, "E", "K");
    }
}
