/*
 * Handles resubmitting a rejected recruitment advert bill. It extends HRDataBaseOp directly, so it
 * gets no field preparation from AdvertBillOp and does not change billstatus itself. Its only
 * effect comes after the transaction, when the ids of all processed bills are sent to
 * AdvertDetailExDataHelper to update the approval status of their details.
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
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * 招聘广告单驳回提交操作插件
 */
public final class AdvertBillRejectToSubmitOp extends HRDataBaseOp {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AdvertBillRejectToSubmitOp.class);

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
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // One id is collected per processed bill, taken from the entities handed to the
        // end-of-transaction step.
        List<Long> advertBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toList());

        // This is the same WhenAgain update the auditing plugin calls, but with the codes G and A
        // instead of D and A.
        AdvertDetailExDataHelper.getInstance().updateApproveStatusByApprovalIdsWhenAgain(advertBillIds, "G", "A");
    }
}
