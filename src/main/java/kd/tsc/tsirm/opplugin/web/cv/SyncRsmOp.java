/*
 * Runs field-mapping data transfer for a resume sync in two phases. At transaction begin, the
 * option variables and the first data entity go to doDataTransWithFieldMapByOp. At transaction
 * end, the same inputs go to doEndDataTransWithFieldMapByOp. Only the first entity is processed in
 * either phase, and any further entities are ignored.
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
 * 描述: 简历同步操作插件<br>
 */
public final class SyncRsmOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(SyncRsmOp.class);

    /**
     * 预置查询属性字段
     * @param e
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // No extra field keys are added, so only the fields the base class prepares are loaded for
        // the mapping.
        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntries = e.getDataEntities();
        // An empty entity array would throw ArrayIndexOutOfBoundsException here.
        DynamicObject dynamicObject = dataEntries[0];
        OperateOption option = getOption();
        // The full variable map is logged at info level on every run.
        LOG.info("SyncRsmOp##beginOperationTransaction##option.getVariables:{}",option.getVariables());
        IFieldMappingService.getInstance().doDataTransWithFieldMapByOp(option.getVariables(),dynamicObject);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntries = e.getDataEntities();
        // The end phase reads the first entity again from the end-transaction arguments instead of
        // keeping it from the begin phase.
        DynamicObject dynamicObject = dataEntries[0];
        OperateOption option = getOption();
        LOG.info("SyncRsmOp##endOperationTransaction##option.getVariables:{}",option.getVariables());
        IFieldMappingService.getInstance().doEndDataTransWithFieldMapByOp(option.getVariables(),dynamicObject);
    }

}
