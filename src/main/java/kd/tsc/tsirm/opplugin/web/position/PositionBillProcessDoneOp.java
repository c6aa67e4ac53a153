/*
 * Handles approval completion of a position bill. Inside the transaction, each bill's content is
 * synced into its base template via positionBaseSync. On success, the bill is linked to the
 * template id that the sync returns, and that template's data, bill and position statuses are set
 * from the operation key; on failure, the operation ends with the sync's message. A template
 * whose position status already equals the stop value keeps it.
 * After the transaction, each bill's attachment panel is copied onto its template's attachment
 * panel.
 */
package kd.tsc.tsirm.opplugin.web.position;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.position.service.PositionBusinessHelper;
import kd.tsc.tsirm.common.constants.PositionConstants;
import kd.tsc.tsirm.common.enums.PositionStatusEnum;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.util.AttachmentUtil;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrbd.common.vo.AttachmentParamBo;

/**
 * @Description 编制申请单审批通过
 */
public final class PositionBillProcessDoneOp extends HRDataBaseOp implements PositionConstants, HRBaseConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads every field of the bill entity so the sync helper and setBillValue can read any
        // property without a missing-field error.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 参数数据为空时，直接返回
        DynamicObject[] dataEntities = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        final String operationKey = e.getOperationKey();

        Arrays.stream(dataEntities).forEach(dataEntity -> {

            long baseId = dataEntity.getLong("positionbaseid_id");
            // 查询需要更新的基础模板
            DynamicObject baseObj = new CommonDomain("tsirm_position").queryOne("",
                new QFilter[] {new QFilter("id", "=", baseId)});

            // 同步单据数据到基础模板
            OperationResult opResult = PositionBusinessHelper.positionBaseSync(dataEntity, baseObj, operationKey);
            List<Object> successPkIds = opResult.getSuccessPkIds();
            // A failed sync ends the operation with its message, so nothing is saved.
            if (opResult.isSuccess()) {
                // 同步成功后更新模板
                Long successBaseId = (Long)successPkIds.get(0);
                // 设置编制申请单的模板信息
                PositionBusinessHelper.setBillValue(dataEntity, successBaseId, operationKey);

                // 更新基础模板的数据状态
                DynamicObject successBaseObj = new CommonDomain("tsirm_position").queryOne("",
                    new QFilter[] {new QFilter("id", "=", successBaseId)});
                successBaseObj.set("status", PositionBusinessHelper.getStatusByOp(operationKey));
                successBaseObj.set("billstatus", PositionBusinessHelper.getBillStatusByOp(operationKey));
                // 岗位状态为停用时，不对岗位状态进行修改
                final String positionStatus = successBaseObj.getString("positionstatus");
                // If positionstatus equals PositionStatusEnum.STOP's value, the position status is
                // left unchanged; any other value is overwritten from the operation key.
                if (StringUtil.noneMatchStr(positionStatus, PositionStatusEnum.STOP.getValue())) {
                    successBaseObj.set("positionstatus", PositionBusinessHelper.getPositionStatusByOp(operationKey));
                }
                new CommonDomain(successBaseObj).save(successBaseObj);
            } else {
                throw new KDBizException(opResult.getMessage());
            }

        });

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs for every bill, with no check on whether its sync succeeded. The target template is
        // taken from the bill's positionbaseid_id.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 同步附件
            AttachmentParamBo<AbstractFormPlugin> build =
                AttachmentParamBo.builder().sourceFormId("tsirm_positionbill").sourcePkId(dataEntity.getLong("id"))
                    .sourceAttachKey("attachmentpanelap").targetFormId("tsirm_positiontpl")
                    .targetPkId(dataEntity.getLong("positionbaseid_id")).targetAttachKey("attachmentpanelap").build();
            AttachmentUtil.syncAttachmentToOtherEntity(build);
        });
    }

}
