/*
 * Applies field-mapping data transfer for a resume update around the operation transaction. It
 * passes the option variables and the first data entity to doDataTransWithFieldMapByOp when the
 * transaction begins, and the same inputs to doEndDataTransWithFieldMapByOp when it ends. Entities
 * after the first are never processed.
 */
package kd.tsc.tsirm.opplugin.web.cv;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.business.application.service.fieldmap.IFieldMappingService;

/**
 * 描述: 简历更新操作插件<br>
 */
public final class UpdateRsmOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(UpdateRsmOp.class);

    /**
     * 预置查询属性字段
     * @param e
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // No extra field keys are added, so the mapping works only with the fields the base class
        // loads.
        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntries = e.getDataEntities();
        // The batch must hold at least one entity, or ArrayIndexOutOfBoundsException is thrown
        // before any mapping.
        DynamicObject dynamicObject = dataEntries[0];
        OperateOption option = getOption();
        // The full variable map is logged at info level before the transfer starts.
        LOG.info("UpdateRsmOp##beginOperationTransaction##option.getVariables:{}",option.getVariables());
        IFieldMappingService.getInstance().doDataTransWithFieldMapByOp(option.getVariables(),dynamicObject);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntries = e.getDataEntities();
        // The first entity is taken again from the end-transaction arguments for the finishing
        // step.
        DynamicObject dynamicObject = dataEntries[0];
        OperateOption option = getOption();
        LOG.info("UpdateRsmOp##endOperationTransaction##option.getVariables:{}",option.getVariables());
        IFieldMappingService.getInstance().doEndDataTransWithFieldMapByOp(option.getVariables(),dynamicObject);
    }

}
