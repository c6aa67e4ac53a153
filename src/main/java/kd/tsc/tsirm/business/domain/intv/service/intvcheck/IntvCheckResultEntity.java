/*
 * Immutable outcome of one interview check: a pass flag, where false means failed, and the message
 * to show, which the checks leave empty when the check passes.
 */
package kd.tsc.tsirm.business.domain.intv.service.intvcheck;

/**
 * @Description 面试校验结果：checkResult 为 false 表示校验不通过，checkMessage 为提示
 */
public class IntvCheckResultEntity {

    private final boolean checkResult;
    private final String checkMessage;

    public IntvCheckResultEntity(boolean checkResult, String checkMessage) {
        this.checkResult = checkResult;
        this.checkMessage = checkMessage;
    }

    public boolean isCheckResult() {
        return checkResult;
    }

    public String getCheckMessage() {
        return checkMessage;
    }
}
