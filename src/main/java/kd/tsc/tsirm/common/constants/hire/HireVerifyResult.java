/*
 * Collects, for each application file id, why that file failed the hire approval check. Both
 * collections keep the order in which files and reasons were first added.
 */
package kd.tsc.tsirm.common.constants.hire;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description 录用审批校验结果：未通过的应聘档案及其原因
 */
public class HireVerifyResult {

    private final Set<Long> failAppFileId = new LinkedHashSet<>();
    private final Map<Long, List<String>> failReason = new LinkedHashMap<>();

    /**
     * 记录一个应聘档案未通过的原因，同一原因只记一次
     */
    public void addFailReason(Long appFileId, String reason) {
        failAppFileId.add(appFileId);
        // A repeated reason for the same file is dropped, so adding "X" twice leaves a single "X".
        List<String> reasons = failReason.computeIfAbsent(appFileId, key -> new ArrayList<>());
        if (!reasons.contains(reason)) {
            reasons.add(reason);
        }
    }

    /**
     * Returns the live set, not a copy, so changes the caller makes alter this result.
     */
    public Set<Long> getFailAppFileId() {
        return failAppFileId;
    }

    public Map<Long, List<String>> getFailReason() {
        return failReason;
    }
}
