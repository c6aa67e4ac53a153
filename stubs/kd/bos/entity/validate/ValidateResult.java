/*
 * Stand-in for the platform: the messages one validator gave.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private String validatorKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private boolean success;
    private boolean needSign;
    private boolean needWfAssignPersons;
    private boolean cancelWriteLog;
    private int messageType;

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setNeedSign(boolean needSign) {
        this.needSign = needSign;
    }

    public void setNeedWfAssignPersons(boolean needWfAssignPersons) {
        this.needWfAssignPersons = needWfAssignPersons;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /** Judged from the messages: only warnings count as success, whatever flag was set. */
    public boolean isSuccess() {
        return errors.stream().allMatch(e -> e.getLevel() == ErrorLevel.Warning);
    }
}
