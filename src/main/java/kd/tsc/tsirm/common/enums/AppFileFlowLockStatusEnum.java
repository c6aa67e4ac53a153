/*
 * Lock states of an application file's flow, each kept as a one-character code read through
 * getStatus.
 */
package kd.tsc.tsirm.common.enums;

/**
 * @Description 档案流程锁定状态：候选人锁定的流程为蓝锁，候选人的其他流程为灰锁
 */
public enum AppFileFlowLockStatusEnum {

    /** 未锁定 */
    UNLOCK("0"),
    /** 蓝锁：该档案锁定了候选人 */
    BLUE_LOCK("1"),
    /** 灰锁：候选人被其他档案锁定 */
    GRAY_LOCK("2");

    private final String status;

    AppFileFlowLockStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
