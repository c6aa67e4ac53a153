/*
 * Returns fixed localized messages for hire approval checks, each loaded from the
 * tsc-tsirm-business resources under its own key.
 */
package kd.tsc.tsirm.business.domain.hire.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 录用审批提示语
 */
public final class HireCommonKDStringHelper {

    /**
     * Resource project name passed as the third argument to every loadKDString call here.
     */
    private static final String SYSTEM = "tsc-tsirm-business";

    private HireCommonKDStringHelper() {
    }

    public static String opNameNotExistStr() {
        return ResManager.loadKDString("当前操作不支持应聘档案状态校验。", "HireCommonKDStringHelper_0", SYSTEM);
    }

    public static String appFileStatusError() {
        return ResManager.loadKDString("录用审批单未关联应聘档案，无法校验应聘档案状态。", "HireCommonKDStringHelper_1", SYSTEM);
    }

    /**
     * 含一个 %s：操作名称
     */
    public static String AppfileStatusStrOfPro() {
        return ResManager.loadKDString("应聘档案状态不是“进行中”或“待入职”，不能%s。", "HireCommonKDStringHelper_2", SYSTEM);
    }

    public static String getAppFileStatusMsg() {
        return ResManager.loadKDString("只能废弃应聘档案状态为“进行中”或“待入职”的录用审批单。", "HireCommonKDStringHelper_3", SYSTEM);
    }

    public static String getHireBillStatusMsg() {
        return ResManager.loadKDString("只能废弃单据状态为“已审核”、“审核不通过”、“审核中”或“已生效”的录用审批单。",
            "HireCommonKDStringHelper_4", SYSTEM);
    }
}
