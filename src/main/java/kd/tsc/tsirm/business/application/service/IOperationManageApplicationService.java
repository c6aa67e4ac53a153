/*
 * Declares operations on activation records and their operation records, with getInstance
 * returning the shared implementation. A caller builds an unsaved operation record from the
 * activation record's current values, then stores it through saveOperationManageRd or through the
 * entity-agnostic save.
 */
package kd.tsc.tsirm.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsirm.business.application.service.impl.OperationManageApplicationServiceImpl;
import kd.tsc.tsirm.common.enums.operationmanage.ActivationStatus;
import kd.tsc.tsirm.common.enums.operationmanage.OperatevalEnum;

/**
 * @Description 许可开通管理应用服务：开通记录与开通操作记录
 */
public interface IOperationManageApplicationService {

    static IOperationManageApplicationService getInstance() {
        return OperationManageApplicationServiceImpl.INSTANCE;
    }

    /**
     * 按开通记录当前的值生成一条未保存的操作记录
     *
     * @param operationManage 开通记录
     * @param activationStatus 操作后的开通状态
     * @param operateval 操作类型
     * @return 操作记录
     */
    DynamicObject buildOperationManageRd(DynamicObject operationManage, ActivationStatus activationStatus, OperatevalEnum operateval);

    /**
     * 保存数据，每个对象按其自身的实体保存（开通记录、操作记录均可）
     */
    void save(DynamicObject[] dataEntities);

    /**
     * 保存操作记录
     */
    void saveOperationManageRd(DynamicObject[] operationManageRds);
}
