/*
 * Lists the operations on an application file. Each has an operation key, a default display name
 * and a resource id used to load the localised name. getByOpKey finds an operation from a key or
 * key prefix, and getAllOpName gathers every display name.
 */
package kd.tsc.tsirm.common.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 申请档案的操作：操作编码与显示名称
 */
public enum AppFileOperateEnum {

    TRANSFERPOS("transferpos", "转职位", "AppFileOperateEnum_0"),
    CHANGESTAGESTATUS("changestagestatus", "变更环节状态", "AppFileOperateEnum_1"),
    ELIMINATE("eliminate", "淘汰", "AppFileOperateEnum_2"),
    RECOVER("recover", "恢复", "AppFileOperateEnum_3"),
    LOCK("lock", "锁定", "AppFileOperateEnum_4"),
    UNLOCK("unlock", "解锁", "AppFileOperateEnum_5"),
    ARCHIVE("archive", "归档", "AppFileOperateEnum_6"),
    FILTER("filter", "筛选", "AppFileOperateEnum_7"),
    ARRANGEANINTERVIEW("arrangeaninterview", "安排面试", "AppFileOperateEnum_8"),
    HIREAPPROVAL("hireapproval", "录用审批", "AppFileOperateEnum_9"),
    SENDMSG("sendmsg", "发送消息", "AppFileOperateEnum_10"),
    PRINTFILE("printfile", "打印", "AppFileOperateEnum_11");

    private final String opKey;
    private final String opName;
    private final String resId;

    AppFileOperateEnum(String opKey, String opName, String resId) {
        this.opKey = opKey;
        this.opName = opName;
        this.resId = resId;
    }

    public String getOpName() {
        // Resolved on each call through ResManager from the tsc-tsirm-common resources, with
        // opName as the default text.
        return ResManager.loadKDString(opName, resId, "tsc-tsirm-common");
    }

    /**
     * 按操作编码（或其开头，如 changestage）取操作，没有时返回 null
     */
    public static AppFileOperateEnum getByOpKey(String opKey) {
        // Takes the first constant in declaration order whose key starts with the argument. So
        // "ar" returns ARCHIVE, not ARRANGEANINTERVIEW, and "changestage" returns
        // CHANGESTAGESTATUS. A null argument makes startsWith throw NullPointerException.
        return Arrays.stream(values()).filter(op -> op.opKey.startsWith(opKey)).findFirst().orElse(null);
    }

    /**
     * 全部操作的显示名称
     */
    public static Collection<String> getAllOpName() {
        // Builds a new list of the twelve localised names in declaration order.
        return Arrays.stream(values()).map(AppFileOperateEnum::getOpName).collect(Collectors.toList());
    }
}
