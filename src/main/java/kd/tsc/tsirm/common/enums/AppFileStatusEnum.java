/*
 * Application file states stored as one-letter codes; getEnum maps a stored code back to its
 * constant.
 */
package kd.tsc.tsirm.common.enums;

/**
 * @Description 应聘档案状态
 */
public enum AppFileStatusEnum {

    /** 进行中 */
    IN_PROCESS("A"),
    /** 已淘汰 */
    OUT("B"),
    /** 待入职 */
    TBEMP("C"),
    /** 终止入职 */
    ENDEMP("E"),
    /** 已过期 */
    EXPIRED("G");

    private final String value;

    AppFileStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按状态值取枚举，未知的值返回 null
     */
    public static AppFileStatusEnum getEnum(String value) {
        // A linear scan. Codes with no constant here, such as "D" or "F", and null all give null.
        for (AppFileStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
