/*
 * Handles the operation that puts recruitment advert bills into approval. Before the transaction,
 * each bill's billstatus becomes the ADVERT_APPROVAL_AUDIT_ING state key. After the transaction
 * ends, their ids are sent to AdvertDetailExDataHelper so the related detail approval status
 * follows. The parent AdvertBillOp adds all advert bill fields to the loaded data.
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
 * 招聘广告单审批中操作插件
 */
public final class AdvertBillAuditingOp extends AdvertBillOp {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AdvertBillAuditingOp.class);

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
            // The status is set on each entity before the transaction step, once for every bill in
            // the batch.
            entity.set("billstatus", AdvertApprovalStateEnum.ADVERT_APPROVAL_AUDIT_ING.getStateKey());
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
        List<Long> advertBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toList());

        // The same WhenAgain helper as the not-passed plugin is used, but with the codes D and A,
        // applied to every bill id collected above.
        AdvertDetailExDataHelper.getInstance().updateApproveStatusByApprovalIdsWhenAgain(advertBillIds, "D", "A");
    }
}
