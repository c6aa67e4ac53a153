/*
 * Builds and saves activation operation records. buildOperationManageRd fills a new, unsaved
 * record from the activation record's id, employee and current status plus the caller's target
 * status and operation code, stamped with the current user and time. Callers then store it with
 * saveOperationManageRd, which saves a batch into the record entity, or with save, which resolves
 * each object's entity from its own type.
 */
package kd.tsc.tsirm.business.application.service.impl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.business.application.service.IOperationManageApplicationService;
import kd.tsc.tsirm.common.enums.operationmanage.ActivationStatus;
import kd.tsc.tsirm.common.enums.operationmanage.OperatevalEnum;
import kd.tsc.tsrbd.common.utils.DateUtils;

/**
 * @Description 许可开通管理应用服务
 */
public final class OperationManageApplicationServiceImpl implements IOperationManageApplicationService {

    public static final OperationManageApplicationServiceImpl INSTANCE = new OperationManageApplicationServiceImpl();

    /** 开通操作记录 */
    private static final String OPERATION_MANAGE_RD = "tsirm_operationmanagerd";

    private OperationManageApplicationServiceImpl() {
    }

    @Override
    public DynamicObject buildOperationManageRd(DynamicObject operationManage, ActivationStatus activationStatus, OperatevalEnum operateval) {
        DynamicObject rd = new HRBaseServiceHelper(OPERATION_MANAGE_RD).generateEmptyDynamicObject();
        rd.set("operationmanage", operationManage.getLong("id"));
        rd.set("employee", operationManage.getLong("employee.id"));
        // 操作前的状态取开通记录当前的值，操作后的状态由调用方给出
        rd.set("beforestatus", operationManage.getString("activationstatus"));
        // Both the target status and the operation type are stored through their code fields.
        rd.set("activationstatus", activationStatus.code);
        rd.set("operateval", operateval.code);
        rd.set("operator", RequestContext.get().getCurrUserId());
        rd.set("operatetime", DateUtils.nowDateTime());
        return rd;
    }

    @Override
    public void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // A new helper is made per object so mixed entity types in one array go to their own
            // entities; each object is saved by itself.
            new HRBaseServiceHelper(dataEntity.getDataEntityType().getName()).save(dataEntity);
        }
    }

    @Override
    public void saveOperationManageRd(DynamicObject[] operationManageRds) {
        new HRBaseServiceHelper(OPERATION_MANAGE_RD).save(operationManageRds);
    }
}
