/*
 * Stand-in for the platform: the operation service and its pipeline, shared by nested calls and the runner.
 * For an entity and key it takes the plug-ins, validators and platform action from the metadata,
 * runs onPreparePropertys, onAddValidators (then the validators the metadata binds), validatePrefix, the
 * validators by seq (records with errors, not warnings, dropped), beforeExecuteOperationTransaction,
 * ids for new records of a save or submit, beginOperationTransaction, the action, endOperationTransaction,
 * afterExecuteOperationTransaction, onReturnOperation.
 * A KDBizException ends the operation with its message and nothing saved.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (dataEntities.length == 0) {
            // nothing to operate on: an empty, successful result
            return new OperationResult();
        }
        return invoke(dataEntities[0].getDataEntityType().getName(), operationKey, dataEntities, option);
    }

    public OperationResult invoke(String entity, String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = Metadata.type(entity);
        JSONObject meta = Metadata.operation(entity, operationKey);
        if (meta == null) {
            throw new KDBizException(entity + " has no operation " + operationKey);
        }
        String action = meta.getString("action");
        OperationResult result = new OperationResult();
        List<HRDataBaseOp> plugins = new ArrayList<>();
        for (Object name : Metadata.list(meta, "plugins")) {
            // In this stub every plug-in named in the metadata must extend HRDataBaseOp, or the
            // cast fails, whereas the platform runs any operation service plug-in.
            HRDataBaseOp plugin = (HRDataBaseOp) create(name);
            plugin.initialize(type, operationKey, (Map<String, Object>) (Map<?, ?>) meta, option, result);
            plugins.add(plugin);
        }
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            List<AbstractValidator> validators = new ArrayList<>();
            if ("delete".equals(action)) {
                validators.add(new BaseDataDeleteValidator());
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
            plugins.forEach(p -> p.onAddValidators(addValidators));
            for (Object name : Metadata.list(meta, "validators")) {
                validators.add((AbstractValidator) create(name));
            }
            ValidatePrefixArgs prefix = new ValidatePrefixArgs(operationKey, dataEntities);
            plugins.forEach(p -> p.validatePrefix(prefix));
            DynamicObject[] passed = validate(entity, operationKey, option, dataEntities, validators, result);
            if (passed.length == 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, passed);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            for (DynamicObject d : before.getDataEntities()) {
                if (("save".equals(action) || "submit".equals(action)) && d.getLong("id") == 0L) {
                    d.set("id", Store.newId());
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, before.getDataEntities());
            for (HRDataBaseOp p : plugins) {
                p.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    Store.restore(snapshot);
                    result.setSuccess(false);
                    return result;
                }
            }
            DynamicObject[] records = begin.getDataEntities();
            doAction(entity, action, records);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, records);
            plugins.forEach(p -> p.endOperationTransaction(end));
            Arrays.stream(records).forEach(r -> result.getSuccessPkIds().add(r.getPkValue()));
            result.setSuccess(result.getValidateResult().getValidateErrors().stream().allMatch(ValidateResult::isSuccess));
            AfterOperationArgs after = new AfterOperationArgs(operationKey, records);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            ReturnOperationArgs returned = new ReturnOperationArgs(operationKey, records);
            plugins.forEach(p -> p.onReturnOperation(returned));
        } catch (KDBizException e) {
            Store.restore(snapshot);
            result.getSuccessPkIds().clear();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static Object create(Object className) {
        try {
            return Class.forName(className.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static DynamicObject[] validate(String entity, String operationKey, OperateOption option,
        DynamicObject[] dataEntities, List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        ValidateContext context = new ValidateContext(result.getValidateResult());
        validators.sort(Comparator.comparingInt(AbstractValidator::getSeq));
        for (AbstractValidator validator : validators) {
            validator.initialize(entity, operationKey, option, extended.clone(), context);
            validator.initializeConfiguration();
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
            }
        }
        Set<Object> failed = new HashSet<>();
        result.getAllErrorOrValidateInfo().stream().filter(e -> e.getLevel() != ErrorLevel.Warning)
            .forEach(e -> failed.add(e.getPkValue()));
        return Arrays.stream(dataEntities).filter(d -> !failed.contains(d.getPkValue())).toArray(DynamicObject[]::new);
    }

    private static void doAction(String entity, String action, DynamicObject[] records) {
        String billStatus = null;
        switch (action == null ? "donothing" : action) {
            case "delete":
                Store.delete(entity, Arrays.stream(records).map(r -> r.getLong("id")).collect(java.util.stream.Collectors.toList()));
                return;
            case "donothing":
                return;
            case "submit":
                billStatus = "B";
                break;
            case "unsubmit":
                billStatus = "A";
                break;
            case "rejecttosubmit":
                billStatus = "G";
                break;
            case "audit":
                billStatus = "C";
                break;
            case "discard":
                billStatus = "F";
                break;
            case "save":
                break;
            default:
                throw new IllegalStateException("platform action not known: " + action);
        }
        for (DynamicObject record : records) {
            if (billStatus != null && record.containsProperty("billstatus")) {
                record.set("billstatus", billStatus);
            }
            Store.save(record);
            if ("submit".equals(action)) {
                WorkflowServiceHelper.start(entity, String.valueOf(record.getPkValue()));
            } else if ("unsubmit".equals(action)) {
                WorkflowServiceHelper.withdraw(String.valueOf(record.getPkValue()));
            }
        }
    }
}
