/*
 * Resets the status fields of position bills and their base templates from the operation key,
 * inside the operation's transaction. For each bill, the stored copy is reloaded by id, given new
 * data, bill and position statuses, and saved. Its base template in tsirm_position is then
 * reloaded and saved as well. After every bill is handled, a "discard" operation abandons any
 * running workflow keyed by each bill's id.
 */
package kd.tsc.tsirm.opplugin.web.position;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.position.service.PositionBusinessHelper;
import kd.tsc.tsirm.common.constants.PositionConstants;
import kd.tsc.tsrbd.business.domain.CommonDomain;

/**
 * @Description 编制申请单单独改变状态
 */
public final class PositionBIllOnlyStatusOp extends HRDataBaseOp implements PositionConstants, HRBaseConstants {

    private static final Log LOG = LogFactory.getLog(PositionBIllOnlyStatusOp.class);

    /**
     * Matched case-insensitively, so "Discard" or "DISCARD" also triggers workflow termination.
     */
    private static final String OP_DISCARD = "discard";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 参数数据为空时，直接返回
        DynamicObject[] dataEntities = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        String operationKey = e.getOperationKey();
        Arrays.stream(dataEntities).forEach(dataEntity -> {

            // 当单据只有状态修改时，更新单据
            long billId = dataEntity.getLong("id");
            // Reloads the persisted bill by id and updates that copy, not the entity carried by
            // the operation.
            DynamicObject billObj = new CommonDomain(dataEntity).queryOne("",
                new QFilter[] {new QFilter("id", "=", billId)});
            setBillOrBaseValue(billObj, operationKey);
            new CommonDomain(billObj).save(billObj);

            // 同步数据到基础模板
            long baseId = billObj.getLong("positionbaseid_id");
            // 查询当前模板关联的编制申请单
            DynamicObject[] billObjArr = new CommonDomain(dataEntity).query("",
                new QFilter[] {new QFilter("positionbaseid_id", "=", baseId)});
            // 查询需要更新的基础模板
            DynamicObject baseObj = new CommonDomain("tsirm_position").queryOne("",
                new QFilter[] {new QFilter("id", "=", baseId)});
            // The query includes the current bill, so a length of 1 means this bill is the
            // template's only bill. Only then does the template take all three statuses. If, say,
            // two bills share the template, only its bill status is changed and its data and
            // position statuses are kept.
            if (billObjArr.length == 1) {
                setBillOrBaseValue(baseObj, operationKey);
            } else {
                setBaseValue(baseObj, operationKey);
            }
            new CommonDomain(baseObj).save(baseObj);
        });
        // 废弃时结束流程
        if (OP_DISCARD.equalsIgnoreCase(operationKey)) {
            // Runs only after the loop has finished saving every bill and template; an exception
            // inside the loop skips it.
            terminateRunningWorkflow(dataEntities);
        }
    }

    /**
     * Shared by bills and templates, so both entities must carry the status, billstatus and
     * positionstatus properties.
     */
    private void setBillOrBaseValue(DynamicObject dataEntity, String operationKey) {
        // 设置数据状态、单据状态和岗位状态
        dataEntity.set("status", PositionBusinessHelper.getStatusByOp(operationKey));
        dataEntity.set("billstatus", PositionBusinessHelper.getBillStatusByOp(operationKey));
        dataEntity.set("positionstatus", PositionBusinessHelper.getPositionStatusByOp(operationKey));
    }

    private void setBaseValue(DynamicObject dataEntity, String operationKey) {
        // 只设置基础模板的单据状态
        dataEntity.set("billstatus", PositionBusinessHelper.getBillStatusByOp(operationKey));
    }

    private void terminateRunningWorkflow(final DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            String businessKey = dataEntity.getString("id");
            // Each bill gets its own try block, so a workflow that fails to abandon is only
            // logged. The remaining bills are still processed and nothing is rethrown.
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
