/*
 * Discards recruitment advert bills together with the adverts in their entry rows. The operation
 * first registers AdvertBillDiscardValidator. Its transaction step then reloads the bills through
 * AdvertApprovalDataHelper, marks them with billstatus F and the current user and time, and saves
 * them. After that, every advert_id from their entryentity rows goes to discardAdvert, and any
 * workflow still running for each bill is abandoned.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IAdvertApplicationService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertApprovalDataHelper;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertBillDiscardValidator;

/**
 * 招聘广告单作废操作插件
 */
public final class AdvertBillDiscardOp extends HRDataBaseOp {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AdvertBillDiscardOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdvertBillDiscardValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // 获取要作废的主数据
        DynamicObject[] dataEntities = args.getDataEntities();

        AdvertApprovalDataHelper advertBillHelper = AdvertApprovalDataHelper.getInstance();
        List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // Stored bills are loaded by id and edited, rather than the operation's own entities, so
        // the save below writes these loaded objects.
        DynamicObject[] dbDataEntities = advertBillHelper.loadApprovalData(ids);

        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        // One timestamp is taken for the whole batch, so every discarded bill gets the same
        // modifytime.
        Date operationTime = new Date();
        for (DynamicObject dataEntity : dbDataEntities) {
            dataEntity.set("billstatus", "F");
            dataEntity.set("modifier", currUserId);
            dataEntity.set("modifytime", operationTime);
        }
        // All bills are saved in one call before their adverts are collected and discarded.
        advertBillHelper.save(dbDataEntities);

        // 获取明细中的实体
        List<Long> advertIdList = Arrays.stream(dbDataEntities).flatMap(dynamicObject ->
                        dynamicObject.getDynamicObjectCollection("entryentity").stream())
                .map(dynamicObject -> dynamicObject.getLong("advert_id"))
                .collect(Collectors.toList());

        // Advert ids from all bills' entry rows are flattened into one list. A bill with no rows
        // adds nothing, and a repeated advert_id stays in the list.
        IAdvertApplicationService.getInstance().discardAdvert(advertIdList);
        // Abandoning workflows comes last, after the bill status and the adverts have been
        // changed.
        terminateRunningWorkflow(dbDataEntities);
    }

    /**
     * 结束在途工作流
     *
     * @param dataEntities 作废的目标数据
     */
    private void terminateRunningWorkflow(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // The bill id, read as a string, is used as the workflow business key.
            String businessKey = dataEntity.getString("id");
            // Each bill is handled on its own. An exception is logged and the loop goes on, so one
            // failed abandon neither stops the others nor reaches the caller.
            try {
                if (WorkflowServiceHelper.inProcess(businessKey)) {
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    LOG.info("terminateRunningWorkflow success, businessKey:{}", businessKey);
                }
            } catch (Exception e) {
                LOG.error("terminateRunningWorkflow failed, businessKey:{}", businessKey, e);
            }
        });
    }
}
