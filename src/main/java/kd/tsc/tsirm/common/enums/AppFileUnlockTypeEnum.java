/*
 * Ways a flow lock can be released; only manual release, code "1", is defined.
 */
package kd.tsc.tsirm.common.enums;

/**
 * @Description 档案流程解锁方式
 */
public enum AppFileUnlockTypeEnum {

    /** 手动解锁 */
    MANUAL("1");

    private final String type;

    AppFileUnlockTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
