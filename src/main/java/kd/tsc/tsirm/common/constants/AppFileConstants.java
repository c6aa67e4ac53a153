package kd.tsc.tsirm.common.constants;

/**
 * @Description 应聘档案常量
 */
public final class AppFileConstants {

    /** 档案状态：待入职 */
    public static final String APP_FILE_STATUS_TBEMP = "C";

    private AppFileConstants() {
    }
}
