/*
 * Discards hire approval bills once the app file status and bill status validators pass. In the
 * transaction it sets filestatus "A" on each linked app file. It clears the change status, change
 * bill number and change category on the bills. It then abandons any running workflow for each
 * bill.
 */
package kd.tsc.tsirm.opplugin.web.hire;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalAppFileStatusValidator;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalBillStatusValidator;

/**
 * note：废弃操作
 *
 */
public final class HireApprovalDiscardOp extends HRCoreBaseBillOp {
    private static final Log LOG = LogFactory.getLog(HireApprovalDiscardOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Loading appfile lets appfile.id be read in the transaction step.
        args.getFieldKeys().add("appfile");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new HireApprovalAppFileStatusValidator());
        args.addValidator(new HireApprovalBillStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // A set, so bills sharing one app file load and save it once.
        Set<Long> appfileIds = Arrays.stream(args.getDataEntities())
                .map(dy -> dy.getLong("appfile.id"))
                .collect(Collectors.toSet());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsirm_appfile");
        QFilter qFilter = new QFilter("id", "in", appfileIds);
        // Only id and filestatus are loaded, and filestatus is the only field changed before the
        // save.
        DynamicObject[] appfileDys = serviceHelper.load("id,filestatus", new QFilter[]{qFilter});
        Arrays.stream(appfileDys).forEach(appfileDy -> appfileDy.set("filestatus", "A"));
        serviceHelper.save(appfileDys);

        // These fields are cleared on the operation's own entities and are not saved here.
        Arrays.stream(args.getDataEntities()).forEach(hireDy -> {
            // 清空转正状态、转正操作单号、转正办理方式
            hireDy.set("cbochgstatus", null);
            hireDy.set("txtchgbillno", null);
            hireDy.set("cbochgcategory", null);
        });

        //关联终止当前数据的审批中的工作流
        terminateRunningWorkflow(args.getDataEntities());
    }

    /**
     * Uses the bill id as the workflow business key. A failure is logged and caught per bill, so
     * it neither stops the other bills nor aborts the discard.
     */
    private void terminateRunningWorkflow(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(hireDy ->{
            String businessKey = hireDy.getString("id");
            try {
                //校验当前业务单据是否在审批中，如果在，则终止流程
                if (WorkflowServiceHelper.inProcess(businessKey)){
                    //终止流程
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    LOG.info("terminateRunningWorkflow success, businessKey:{}",businessKey);
                }
            } catch (Exception e) {
                LOG.error("terminateRunningWorkflow failed, businessKey:{}",businessKey, e);
            }
        } );
    }

}
