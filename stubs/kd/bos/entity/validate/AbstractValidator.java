/*
 * Stand-in for the platform: the base of validators. The pipeline hands each one the records, key, option and the shared
 * results, then calls validate(); the messages land in its own result.
 */
package kd.bos.entity.validate;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();
    private int seq;

    public abstract void validate();

    public void initializeConfiguration() {
    }

    /** Called by the operation pipeline before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities,
        ValidateContext validateContext) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateContext = validateContext;
        validateResult.setValidatorKey(getClass().getSimpleName());
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new OperateErrorInfo(null, level, dataEntity.getBillPkId(), message));
    }

    /** A message under an error code of the validator's own. */
    public void addMessage(ExtendedDataEntity dataEntity, String errorCode, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new OperateErrorInfo(errorCode, level, dataEntity.getBillPkId(), message));
    }

    /** Whether the bill number goes in front of the messages; the stand-in's messages carry none. */
    public void setAddBillNoForContent(boolean addBillNoForContent) {
    }

    /** The operation's display name from the metadata ("name": {"zh_CN": ...}), or its key where it has none. */
    public String getOperationName() {
        com.alibaba.fastjson.JSONObject op = kd.bos.stub.Metadata.operation(entityKey, operateKey);
        com.alibaba.fastjson.JSONObject name = op == null ? null : op.getJSONObject("name");
        return name == null ? operateKey : name.getString("zh_CN");
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    /** The records that already have an error, from earlier validators or this one. */
    public Set<ExtendedDataEntity> getFalseDataEntities() {
        Set<Object> pks = new LinkedHashSet<>();
        validateContext.getValidateResults().getValidateErrors().forEach(r -> collectFailed(r, pks));
        collectFailed(validateResult, pks);
        Set<ExtendedDataEntity> found = new LinkedHashSet<>();
        for (ExtendedDataEntity e : dataEntities) {
            if (pks.contains(e.getBillPkId())) {
                found.add(e);
            }
        }
        return found;
    }

    private static void collectFailed(ValidateResult result, Set<Object> pks) {
        result.getAllErrorInfo().stream().filter(e -> e.getLevel() != ErrorLevel.Warning)
            .forEach(e -> pks.add(e.getPkValue()));
    }
}
