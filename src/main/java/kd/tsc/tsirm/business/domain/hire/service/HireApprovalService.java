/*
 * Checks hire approval bills against their application files before save and submit. Status checks
 * read filestatus through loadAppFileStatus and compare it as an AppFileStatusEnum, and
 * verifyHireSave looks for other live bills on the same files. verifyHireSave and verifySubmitList
 * gather messages per file id in a HireVerifyResult instead of throwing.
 */
package kd.tsc.tsirm.business.domain.hire.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsirm.common.constants.hire.HireVerifyResult;
import kd.tsc.tsirm.common.enums.AppFileStatusEnum;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * @Description 录用审批校验：应聘档案状态、重复录用、提交
 */
public final class HireApprovalService {

    private static final String SYSTEM = "tsc-tsirm-business";

    /** 已废弃的单据状态，废弃的单据不再占用应聘档案 */
    private static final String BILL_STATUS_DISCARD = "F";

    private HireApprovalService() {
    }

    /**
     * 应聘档案均存在且处于“进行中”或“待入职”时，允许保存、提交、生效录用审批单
     */
    public static boolean checkAppFileStatusOfPro(List<Long> appFileIds) {
        Map<Long, String> statusMap = loadAppFileStatus(appFileIds);
        // An empty id list passes, since allMatch on an empty stream is true.
        return appFileIds.stream().allMatch(appFileId -> {
            AppFileStatusEnum status = AppFileStatusEnum.getEnum(statusMap.get(appFileId));
            return status == AppFileStatusEnum.IN_PROCESS || status == AppFileStatusEnum.TBEMP;
        });
    }

    /**
     * 重复录用校验：应聘档案已有其他未废弃的录用审批单时不通过，排除单据自身
     */
    public static HireVerifyResult verifyHireSave(List<Long> appFileIds, List<Long> hireIdsToExclude) {
        HireVerifyResult result = new HireVerifyResult();
        // The three filters apply together: the file matches, the bill is not one being excluded,
        // and its billstatus is not BILL_STATUS_DISCARD.
        QFilter[] filters = new QFilter[] {new QFilter("appfile.id", "in", appFileIds),
            new QFilter("id", "not in", hireIdsToExclude), new QFilter("billstatus", "!=", BILL_STATUS_DISCARD)};
        DynamicObject[] otherBills = HireApprovalDomainService.loadHireApproval("id,billno,appfile", filters);
        for (DynamicObject otherBill : otherBills) {
            // One reason is added per other bill, so a file with two live bills gets two messages,
            // each naming a bill number.
            result.addFailReason(otherBill.getLong("appfile.id"), ResManager.loadKDString(
                "该应聘档案已有录用审批单{0}，不能重复录用。", "HireApprovalService_0", SYSTEM,
                otherBill.getString("billno")));
        }
        return result;
    }

    /**
     * 提交校验：同一应聘档案在本次提交中只能出现一次，且档案须为“进行中”
     */
    public static HireVerifyResult verifySubmitList(List<Long> appFileIds) {
        HireVerifyResult result = new HireVerifyResult();
        Map<Long, Long> countMap = appFileIds.stream()
            .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        Map<Long, String> statusMap = loadAppFileStatus(appFileIds);
        // The LinkedHashSet visits each id once in first-seen order, so a duplicated id gets one
        // duplicate message rather than one per occurrence; e.g. [3, 3, 4] gives count 2 for 3 and
        // 1 for 4.
        for (Long appFileId : new LinkedHashSet<>(appFileIds)) {
            if (countMap.get(appFileId) > 1) {
                result.addFailReason(appFileId, ResManager.loadKDString("同一应聘档案不能同时提交多张录用审批单。",
                    "HireApprovalService_1", SYSTEM));
            }
            // Checked independently of the duplicate test, so one file can collect both reasons.
            if (AppFileStatusEnum.getEnum(statusMap.get(appFileId)) != AppFileStatusEnum.IN_PROCESS) {
                result.addFailReason(appFileId, ResManager.loadKDString("应聘档案状态不是“进行中”，不能提交录用审批。",
                    "HireApprovalService_2", SYSTEM));
            }
        }
        return result;
    }

    /**
     * 应聘档案id -> 档案状态，不存在的档案不在结果中
     */
    private static Map<Long, String> loadAppFileStatus(List<Long> appFileIds) {
        // Duplicate ids are dropped before the query.
        Set<Long> ids = new LinkedHashSet<>(appFileIds);
        DynamicObject[] appFiles = ServiceHelperCache.getHrBaseServiceHelper("tsirm_appfile")
            .load("id,filestatus", new QFilter[] {new QFilter("id", "in", ids)});
        // Keeps the first value on a repeated id, since toMap without a merge function throws
        // IllegalStateException on duplicate keys.
        return Arrays.stream(appFiles).collect(Collectors.toMap(appFile -> appFile.getLong("id"),
            appFile -> appFile.getString("filestatus"), (existing, replacement) -> existing));
    }
}
