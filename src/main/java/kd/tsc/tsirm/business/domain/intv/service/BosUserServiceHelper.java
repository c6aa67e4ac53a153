/*
 * Looks up platform users by id through a single bos_user helper shared by the singleton and all
 * its callers.
 */
package kd.tsc.tsirm.business.domain.intv.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 平台用户（bos_user：姓名 name、邮箱 email、手机 phone）
 */
public final class BosUserServiceHelper {

    private static final BosUserServiceHelper INSTANCE = new BosUserServiceHelper();

    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");

    private BosUserServiceHelper() {
    }

    public static BosUserServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询用户，不存在时返回 null
     */
    public DynamicObject getUser(long userId) {
        return USER_HELPER.loadSingle(userId);
    }
}
