/*
 * Stand-in for the platform: the HR data service of one entity, over the store. Whole records are loaded
 * whatever fields are named.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    /** The record with that id, or null where there is none. */
    public DynamicObject loadOne(Object pk) {
        return loadOne("", new QFilter("id", "=", pk).toArray());
    }

    public DynamicObject loadSingle(Object pk) {
        return loadOne(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Store.query(entityName, new QFilter[] {new QFilter("id", "in", pks)});
    }

    /** The first record that matches, or null where none does. */
    public DynamicObject loadOne(String fields, QFilter[] filters) {
        DynamicObject[] found = Store.query(entityName, filters);
        return found.length == 0 ? null : found[0];
    }

    public Object save(DynamicObject obj) {
        Store.save(obj);
        return obj.getPkValue();
    }

    public Object[] save(DynamicObject[] objs) {
        return Arrays.stream(objs).map(this::save).toArray();
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, Arrays.stream(Store.query(entityName, filters)).map(o -> o.getLong("id"))
            .collect(java.util.stream.Collectors.toList()));
    }
}
