/*
 * Lists the recipient types of a message configuration; each holds a fixed string that
 * getBaseDataId returns for matching against the recipient-type base data.
 */
package kd.tsc.tsrbd.common.enums;

/**
 * @Description 消息配置的接收人类型，值为接收人类型基础资料的 id
 */
public enum CfgMsgRecvType {

    /** 候选人 */
    CANDIDATE("1010"),
    /** 面试官 */
    INTERVIEWER("1020"),
    /** 接待人 */
    RECEIVER("1030");

    private final String baseDataId;

    CfgMsgRecvType(String baseDataId) {
        this.baseDataId = baseDataId;
    }

    public String getBaseDataId() {
        return baseDataId;
    }
}
