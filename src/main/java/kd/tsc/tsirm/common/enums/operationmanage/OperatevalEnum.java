package kd.tsc.tsirm.common.enums.operationmanage;

/**
 * @Description 许可开通记录的操作类型，code 即操作记录 operateval 字段的存储值
 */
public enum OperatevalEnum {

    /** 开通 */
    B("B"),
    /** 取消开通 */
    C("C");

    public final String code;

    OperatevalEnum(String code) {
        this.code = code;
    }
}
