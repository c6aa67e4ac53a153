/*
 * Thin wrappers over the cached HR base service helper of each entity number. The query overloads
 * chain from id list to filter to field-and-filter, and each returns a new mutable list. update
 * writes the passed objects back as they are.
 */
package kd.tsc.tsirm.business.domain.intv.service.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * @Description 通用数据读写：按条件或 id 加载完整的可更新数据，直接更新整条数据
 */
public final class TsrbsHelper {

    private TsrbsHelper() {
    }

    /**
     * 按条件查询实体数据，没有数据时返回空列表
     */
    public static List<DynamicObject> selectByFilter(String selectFields, QFilter[] filters, String entityNumber) {
        DynamicObject[] dys = ServiceHelperCache.getHrBaseServiceHelper(entityNumber).query(selectFields, filters);
        // Arrays.asList gives a fixed-size view; copying it into an ArrayList lets callers add to
        // or remove from the list.
        return new ArrayList<>(Arrays.asList(dys));
    }

    /**
     * 按条件加载实体的完整数据，无数据时返回空列表
     */
    public static List<DynamicObject> selectByFilter(QFilter[] filters, String entityNumber) {
        return selectByFilter("", filters, entityNumber);
    }

    /**
     * 按 id 集合加载实体的完整数据，无数据时返回空列表
     */
    public static List<DynamicObject> selectByIdList(List<Long> ids, String entityNumber) {
        return selectByFilter(new QFilter("id", "in", ids).toArray(), entityNumber);
    }

    /**
     * 直接更新（保存）整条数据
     */
    public static void update(DynamicObject[] objs, String entityNumber) {
        // Every passed object is saved whole, so every field it carries is written.
        ServiceHelperCache.getHrBaseServiceHelper(entityNumber).save(objs);
    }
}
