/*
 * Approval states of an advert application bill, pairing the code stored in billstatus with a
 * fixed description.
 */
package kd.tsc.tsirm.common.enums.advert;

import java.util.Arrays;

/**
 * @Description 招聘广告申请单审批状态（写入单据状态 billstatus）
 */
public enum AdvertApprovalStateEnum {

    /** 已提交 */
    ADVERT_APPROVAL_AUDIT_SUBMITED("B", "已提交"),
    /** 审批中 */
    ADVERT_APPROVAL_AUDIT_ING("D", "审批中"),
    /** 审批不通过 */
    ADVERT_APPROVAL_AUDIT_NOTPASS("E", "审批不通过"),
    /** 无需审批（提交即生效） */
    ADVERT_APPROVAL_AUDIT_NOT("H", "无需审批");

    private final String stateKey;
    private final String desc;

    AdvertApprovalStateEnum(String stateKey, String desc) {
        this.stateKey = stateKey;
        this.desc = desc;
    }

    public String getStateKey() {
        return stateKey;
    }

    /**
     * 按状态值取描述，未知状态返回空串
     */
    public static String getDesc(String stateKey) {
        // Matches stateKey exactly, so a null or unknown key gives "". desc is returned as
        // written, without a resource lookup.
        return Arrays.stream(values()).filter(state -> state.stateKey.equals(stateKey)).map(state -> state.desc)
            .findFirst().orElse("");
    }
}
