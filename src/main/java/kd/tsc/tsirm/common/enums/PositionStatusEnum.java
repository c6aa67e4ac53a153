/*
 * Position recruiting states, kept as the one-letter codes A and C and read through getValue.
 */
package kd.tsc.tsirm.common.enums;

/**
 * @Description 职位状态
 */
public enum PositionStatusEnum {

    /** 招聘中 */
    OPEN("A"),
    /** 已暂停 */
    STOP("C");

    private final String value;

    PositionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
