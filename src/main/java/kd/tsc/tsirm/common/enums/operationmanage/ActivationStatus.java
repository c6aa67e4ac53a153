package kd.tsc.tsirm.common.enums.operationmanage;

/**
 * @Description 许可开通状态，code 即开通记录 activationstatus 字段的存储值
 */
public enum ActivationStatus {

    /** 开通成功 */
    B("B"),
    /** 开通失败 */
    C("C"),
    /** 已取消开通 */
    D("D");

    public final String code;

    ActivationStatus(String code) {
        this.code = code;
    }
}
