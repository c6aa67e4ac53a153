package kd.tsc.tsirm.common.enums;

/**
 * @Description 应聘档案状态
 */
public enum AppFileStatusEnum {

    /** 进行中 */
    IN_PROCESS("A"),
    /** 已淘汰 */
    OUT("B"),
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
}
