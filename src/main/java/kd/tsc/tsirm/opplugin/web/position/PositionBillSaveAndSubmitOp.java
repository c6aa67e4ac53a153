/*
 * Handles save-and-submit of position bills. Each bill's base template is loaded, and
 * positionBaseIsUpdate chooses between two paths. A full path syncs the bill into the template and
 * relinks the bill to the synced template id. A status-only path copies statuses through
 * setBaseValue and keeps the bill's current template id. After the transaction, the template is
 * loaded again and the same check decides whether the bill's attachments are copied to it.
 */
package kd.tsc.tsirm.opplugin.web.position;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.util.AttachmentUtil;
import kd.tsc.tsrbd.common.vo.AttachmentParamBo;

/**
 * @Description 编制申请单保存并提交
 */
public final class PositionBillSaveAndSubmitOp extends HRDataBaseOp implements PositionConstants, HRBaseConstants {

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
                DynamicObject baseObj = queryBaseObjObject(dataEntity);
                // 先判断是否更新基础模板
                if (PositionBusinessHelper.positionBaseIsUpdate(baseObj)) {
                    // 同步单据数据到基础模板
                    OperationResult opResult = PositionBusinessHelper.positionBaseSync(dataEntity, baseObj, operationKey);
                    List<Object> successPkIds = opResult.getSuccessPkIds();
                    // If the sync fails, the operation ends with the sync's message.
                    if (opResult.isSuccess()) {
                        // 同步成功后更新模板
                        Long successBaseId = (Long)successPkIds.get(0);
                        // 设置编制申请单的模板信息
                        PositionBusinessHelper.setBillValue(dataEntity, successBaseId, operationKey);
                    } else {
                        throw new KDBizException(opResult.getMessage());
                    }
                } else {
                    // 当单据只有状态修改时，更新单据
                    PositionBusinessHelper.setBaseValue(dataEntity, baseObj, operationKey);
                    // Passes the bill's existing positionbaseid_id, so in this path the bill stays
                    // linked to the same template.
                    PositionBusinessHelper.setBillValue(dataEntity, dataEntity.getLong("positionbaseid_id"), operationKey);
                }
            });
    }

    /**
     * Shared by both phases: it loads the tsirm_position record whose id equals the bill's
     * positionbaseid_id.
     */
    private DynamicObject queryBaseObjObject(DynamicObject dataEntity) {
        long baseId = dataEntity.getLong("positionbaseid_id");
        // 查询需要更新的基础模板
        return new CommonDomain("tsirm_position").queryOne("",
            new QFilter[] {new QFilter("id", "=", baseId)});
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // The template is reloaded after the transaction, so the check here sees its state
            // after any sync. That result can differ from the one taken before the sync.
            DynamicObject baseObj = queryBaseObjObject(dataEntity);
            // 先判断是否更新基础模板
            if (PositionBusinessHelper.positionBaseIsUpdate(baseObj)) {
                // 同步附件
                AttachmentParamBo<AbstractFormPlugin> build =
                    AttachmentParamBo.builder().sourceFormId("tsirm_positionbill").sourcePkId(dataEntity.getLong("id"))
                        .sourceAttachKey("attachmentpanelap").targetFormId("tsirm_positiontpl")
                        .targetPkId(dataEntity.getLong("positionbaseid_id")).targetAttachKey("attachmentpanelap")
                        .build();
                AttachmentUtil.syncAttachmentToOtherEntity(build);
            } 
        });
    }

}
