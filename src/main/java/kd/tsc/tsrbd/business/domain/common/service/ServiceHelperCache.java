package kd.tsc.tsrbd.business.domain.common.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 按实体缓存的数据服务
 */
public final class ServiceHelperCache {

    private static final Map<String, HRBaseServiceHelper> HR_BASE_SERVICE_HELPERS = new ConcurrentHashMap<>();

    private ServiceHelperCache() {
    }

    /**
     * 取实体的数据服务，同一实体只创建一次
     */
    public static HRBaseServiceHelper getHrBaseServiceHelper(String entityNumber) {
        return HR_BASE_SERVICE_HELPERS.computeIfAbsent(entityNumber, HRBaseServiceHelper::new);
    }
}
