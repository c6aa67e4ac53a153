/*
 * Declares the field-mapping service and the option keys it reads: fieldMapNumber names the
 * mapping scheme and sourceId the source record. The start method writes main fields on the target
 * before it is saved. The end method needs the saved target's id for sub-entity data.
 */
package kd.tsc.tsrbd.business.application.service.fieldmap;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsrbd.business.application.service.fieldmap.impl.FieldMappingServiceImpl;

/**
 * @Description 字段映射服务：按操作参数指定的字段映射方案，把源数据的字段传到操作的数据上
 */
public interface IFieldMappingService {

    /** 操作参数：字段映射方案编码 */
    String VAR_FIELD_MAP = "fieldMapNumber";
    /** 操作参数：源数据主键 */
    String VAR_SOURCE_ID = "sourceId";

    static IFieldMappingService getInstance() {
        return FieldMappingServiceImpl.getInstance();
    }

    /**
     * 事务开始：映射到目标主实体的字段写到操作的数据上，随操作保存
     */
    void doDataTransWithFieldMapByOp(Map<String, String> optionVariables, DynamicObject target);

    /**
     * 事务结束：目标数据保存后，映射到子实体的字段写到挂在目标数据下的子实体数据上（没有时新建）
     */
    void doEndDataTransWithFieldMapByOp(Map<String, String> optionVariables, DynamicObject target);
}
