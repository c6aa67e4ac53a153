/*
 * Saves recruitment advert bills. The save/submit validator checks the bills first. Before the
 * transaction, each bill gets its full advert name and its creator and modifier fields set. Inside
 * the transaction, the bills are synced to their adverts and channels, and the resulting advert
 * ids are then written back to the application detail.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.tsirm.business.application.service.IAdvertApplicationService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertApprovalHelper;
import kd.tsc.tsirm.business.domain.advert.service.AdvertBizService;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertBillSaveSubmitValidator;

/**
 * 招聘广告单保存操作插件
 */
public final class AdvertBillSaveOp extends AdvertBillOp {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AdvertBillSaveOp.class);

    /**
     * 保存操作校验器
     *
     * @param evt 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        super.onAddValidators(evt);
        // The save and submit-effect plugins register the same validator, so both operations run
        // the same checks.
        evt.addValidator(new AdvertBillSaveSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // Both helpers run per bill before the transaction, so the name and audit fields are
            // set before any sync reads the bill.
            AdvertBizService.getInstance().setAdvFullName(entity);
            AdvertApprovalHelper.setCreateModifyField(entity);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The sync below passes false where the submit-effect plugin passes true.
        // writeBackAdvertId runs after it on the same entities.
        super.beginOperationTransaction(e);

        // 同步渠道信息
        IAdvertApplicationService.getInstance().syncBillToAdvert(e.getDataEntities(), false);
        // 将招聘广告/渠道的主键回写到招聘广告申请明细
        IAdvertApplicationService.getInstance().writeBackAdvertId(e.getDataEntities());
    }

}
