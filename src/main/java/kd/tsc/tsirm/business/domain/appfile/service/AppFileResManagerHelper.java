/*
 * Supplies localized message templates from the tsc-tsirm-business resources; the first two return
 * text with unfilled %s slots for the caller to format, while getLockedWarn hands the operation
 * name to loadKDString together with its template.
 */
package kd.tsc.tsirm.business.domain.appfile.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 申请档案操作的提示模板
 */
public final class AppFileResManagerHelper {

    private AppFileResManagerHelper() {
    }

    /**
     * 档案状态不允许操作的提示，依次填入候选人、档案状态、操作名称
     */
    public static String getFileStatusErrorTip() {
        return ResManager.loadKDString("候选人%s的档案状态为“%s”，不能进行“%s”操作。", "AppFileResManagerHelper_0", "tsc-tsirm-business");
    }

    /**
     * 同一候选人的档案被同时选择的提示，填入这些档案
     */
    public static String getErrorTipBySameCandidate() {
        return ResManager.loadKDString("%s为同一候选人的申请档案，不能同时操作。", "AppFileResManagerHelper_1", "tsc-tsirm-business");
    }

    /**
     * 候选人被其他流程锁定（灰锁）时的提示
     */
    public static String getLockedWarn(String operationName) {
        return ResManager.loadKDString("候选人已被其他流程锁定，不能进行“%s”操作。", "AppFileResManagerHelper_2", "tsc-tsirm-business",
                operationName);
    }
}
