package kd.tsc.tsirm.business.domain.intv.service.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * @Description 招聘基础数据查询
 */
public final class TsrbsHelper {

    private TsrbsHelper() {
    }

    /**
     * 按条件查询实体数据，没有数据时返回空列表
     */
    public static List<DynamicObject> selectByFilter(String selectFields, QFilter[] filters, String entityNumber) {
        DynamicObject[] dys = ServiceHelperCache.getHrBaseServiceHelper(entityNumber).query(selectFields, filters);
        return new ArrayList<>(Arrays.asList(dys));
    }
}
