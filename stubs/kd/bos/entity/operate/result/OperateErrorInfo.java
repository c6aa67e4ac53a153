/*
 * Stand-in for the platform: a validation message on one record.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    /**
     * This stub keeps the error code, entity and field keys, title and row indexes but gives no
     * getter for them, so only the level, primary key and message can be read back.
     */
    private String errorCode;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String message;
    private String entityKey;
    private String fieldKey;
    private String title;
    private int rowIndex;
    private int subRowIndex;
    private int dataEntityIndex;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String message) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.message = message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
