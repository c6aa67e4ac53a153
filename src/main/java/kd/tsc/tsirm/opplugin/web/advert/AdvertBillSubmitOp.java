/*
 * Runs the submit step for advert bills on top of the shared AdvertBillOp behaviour. Validation
 * adds the save/submit and workflow validators after the parent's own. Before the transaction,
 * each bill gets its full name, the submitted approval state and its create/modify fields, all set
 * in memory. When the transaction begins, the bills are synced to adverts and advert ids are
 * written back. At its end, the approval status held by the detail helper is updated for the same
 * bill ids. The steps depend on the platform calling these hooks in that order.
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
import kd.tsc.tsirm.common.enums.advert.AdvertApprovalStateEnum;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertBillSaveSubmitValidator;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertBillSubmitWorkFlowValidator;

/**
 * @Description: 职位发布单提交
 */
public final class AdvertBillSubmitOp extends AdvertBillOp {

    private static final Log LOG = LogFactory.getLog(AdvertBillSubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        super.onAddValidators(evt);
        // Registered after the parent's validators, so these checks add to whatever AdvertBillOp
        // already enforces.
        evt.addValidator(new AdvertBillSaveSubmitValidator());
        evt.addValidator(new AdvertBillSubmitWorkFlowValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // 获取职类全名称
            AdvertBizService.getInstance().setAdvFullName(entity);
            // The state is set before the transaction begins, so each entity already carries it
            // when beginOperationTransaction hands the same entities to syncBillToAdvert.
            entity.set("billstatus", AdvertApprovalStateEnum.ADVERT_APPROVAL_AUDIT_SUBMITED.getStateKey());
            AdvertApprovalHelper.setCreateModifyField(entity);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Both service calls receive the same entity array: the sync runs first and the id
        // write-back second. The false flag is passed as it stands.
        IAdvertApplicationService.getInstance().syncBillToAdvert(e.getDataEntities(), false);
        IAdvertApplicationService.getInstance().writeBackAdvertId(e.getDataEntities());

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        // One id per bill, read from the "id" field in array order. An empty batch yields an empty
        // list, which is still passed on.
        List<Long> advertBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // The codes "B" and "A" are passed as given. The unsubmit operation makes the same call
        // with "A" for both.
        AdvertDetailExDataHelper.getInstance().updateApproveStatusByApprovalIdsWhenAgain(advertBillIds, "B", "A");
    }
}
