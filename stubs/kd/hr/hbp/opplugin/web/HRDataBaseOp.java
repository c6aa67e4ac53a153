/*
 * Stand-in for the platform: the base of operation plug-ins. The pipeline (OperationServiceImpl) calls its hooks in
 * order: onPreparePropertys, onAddValidators, validatePrefix, beforeExecuteOperationTransaction,
 * beginOperationTransaction, endOperationTransaction, afterExecuteOperationTransaction,
 * onReturnOperation.
 */
package kd.hr.hbp.opplugin.web;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.ValidatePrefixArgs;

public class HRDataBaseOp {

    protected MainEntityType billEntityType;
    protected String operateKey;
    protected Map<String, Object> operateMeta;
    protected OperationResult operationResult;
    private OperateOption option;

    /** Called by the operation pipeline before any hook. */
    public void initialize(MainEntityType billEntityType, String operateKey, Map<String, Object> operateMeta,
        OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateKey = operateKey;
        this.operateMeta = operateMeta;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void validatePrefix(ValidatePrefixArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
