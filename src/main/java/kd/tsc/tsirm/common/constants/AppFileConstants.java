package kd.tsc.tsirm.common.constants;

/**
 * @Description 申请档案常量
 */
public interface AppFileConstants {

    /** 档案状态：流程中 */
    String APP_FILE_STATUS_IN = "A";
    /** 档案状态：待入职 */
    String APP_FILE_STATUS_TBEMP = "C";
    /** 档案状态：已过期 */
    String APP_FILE_STATUS_EXPIRED = "G";
}
