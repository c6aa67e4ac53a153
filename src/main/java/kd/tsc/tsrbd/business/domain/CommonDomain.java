/*
 * Thin wrapper that loads and saves records of one entity through a single data service. The
 * entity is chosen by entity number or by an existing record's entity type.
 */
package kd.tsc.tsrbd.business.domain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 通用领域服务：按实体查询与保存
 */
public class CommonDomain {

    private final HRBaseServiceHelper serviceHelper;

    public CommonDomain(String entityNumber) {
        this.serviceHelper = new HRBaseServiceHelper(entityNumber);
    }

    public CommonDomain(DynamicObject dynamicObject) {
        // Only the record's type name is used, so the record picks the entity and is not itself
        // stored.
        this(dynamicObject.getDataEntityType().getName());
    }

    /**
     * 查询第一条完整数据，无数据时返回 null
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        // Delegates to loadOne, which yields null when no record matches the filters.
        return serviceHelper.loadOne(selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return serviceHelper.loadDynamicObjectArray(filters);
    }

    public Object save(DynamicObject dynamicObject) {
        return serviceHelper.save(dynamicObject);
    }
}
