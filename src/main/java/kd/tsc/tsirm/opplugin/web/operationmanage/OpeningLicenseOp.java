/*
 * Opens activation for the selected records by reserving certificates for their employees in one
 * batch call. Inside the operation transaction, handleCert sends every record's employee id to the
 * certificate helper. buildOpenDate then stamps each record and builds a history record. If the
 * call reports STATE "TRUE", all records become status B. Otherwise all become status C with the
 * returned message as fail reason, and they move to a fail list. After saving, each failed record
 * is turned into a fatal validation error, and onReturnOperation removes its id from the success
 * ids so the caller sees it as failed.
 */
package kd.tsc.tsirm.opplugin.web.operationmanage;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.ValidatePrefixArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IOperationManageApplicationService;
import kd.tsc.tsirm.business.license.TSIRMCertCommonHelper;
import kd.tsc.tsirm.common.enums.operationmanage.ActivationStatus;
import kd.tsc.tsirm.common.enums.operationmanage.OperatevalEnum;
import kd.tsc.tsirm.opplugin.web.operationmanage.validator.OpeningLicenseValidators;
import kd.tsc.tsrbd.common.utils.DateUtils;

public final class OpeningLicenseOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(OpeningLicenseOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        super.onPreparePropertys(eventArgs);
        eventArgs.getFieldKeys().add("activationstatus");
        eventArgs.getFieldKeys().add("employee");
        eventArgs.getFieldKeys().add("failreason");
        eventArgs.getFieldKeys().add("activationtime");
        eventArgs.getFieldKeys().add("user");
        eventArgs.getFieldKeys().add("failreasoncombo");

        // The data, row and sub-row indexes are read only by addValidatorError, to place each
        // error on the right row in the result.
        eventArgs.getFieldKeys().add("dataindex");
        eventArgs.getFieldKeys().add("rowindex");
        eventArgs.getFieldKeys().add("subrowindex");
        eventArgs.getFieldKeys().add("checkfail");
    }

    @Override
    public void validatePrefix(ValidatePrefixArgs validatePrefixArgs) {
        super.validatePrefix(validatePrefixArgs);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        super.onAddValidators(eventArgs);
        this.getOperationResult();
        OpeningLicenseValidators openingLicenseValidators = new OpeningLicenseValidators();
        // Ranking the validator last makes it run after the validators added by the base class.
        openingLicenseValidators.setSeq(ValidatePriority.Last.getValue());
        eventArgs.addValidator(openingLicenseValidators);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        // mutable copy: handleCert moves all entries to the fail list when opening fails
        List<DynamicObject> validatorSuccessList = new ArrayList<>(Arrays.asList(entities));

        List<DynamicObject> operationManagerdObjList = new ArrayList<>(entities.length);
        List<DynamicObject> validatorFailList = new ArrayList<>(entities.length);

        // Unlike cancelling, no record is filtered out by checkfail here, so every entity in the
        // operation is sent to the certificate call.
        if(!validatorSuccessList.isEmpty()) {
            this.handleCert(validatorSuccessList, validatorFailList, operationManagerdObjList);
        }
        // Failed and successful records are both saved, so a failed attempt still persists status
        // C and its fail reason. After handleCert, at most one of the two lists is non-empty.
        if(!validatorFailList.isEmpty()) {
            IOperationManageApplicationService.getInstance().save(validatorFailList.toArray(new DynamicObject[validatorFailList.size()]));
        }
        if(!validatorSuccessList.isEmpty()) {
            IOperationManageApplicationService.getInstance().save(validatorSuccessList.toArray(new DynamicObject[validatorSuccessList.size()]));
        }
        if(!operationManagerdObjList.isEmpty()) {
            IOperationManageApplicationService.getInstance().save(operationManagerdObjList.toArray(new DynamicObject[operationManagerdObjList.size()]));
        }
        if(!validatorFailList.isEmpty()) {
            // Errors are added after all saves, so the failed records and their history are
            // written in the same transaction before being reported.
            addValidatorError(validatorFailList);
        }
    }

    private void addValidatorError(List<DynamicObject> validatorFailList) {

        // The operation's localized display name serves as both the validator key and the error
        // title.
        String opKeyName = LocaleString.fromMap((Map<String, Object>) operateMeta.get("name")).getLocaleValue();

        String entityKey = billEntityType.getName();
        String tipMsg = ResManager.loadKDString("数据校验发现错误。", "OpeningLicenseOp_0", "tsc-tsirm-opplugin", new Object[0]);
        this.getOperationResult().setMessage(tipMsg);
        for(DynamicObject dynamicObject:validatorFailList) {

            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey(opKeyName);
            validateResult.setSuccess(true);
            validateResult.setNeedSign(false);
            validateResult.setNeedWfAssignPersons(false);
            validateResult.setCancelWriteLog(false);
            validateResult.setMessageType(0);

            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setErrorCode("errorcode_001");
            operateErrorInfo.setLevel(ErrorLevel.FatalError);
            // The primary key ties the error to the record, which lets onReturnOperation drop it
            // from the success ids.
            operateErrorInfo.setPkValue(dynamicObject.getLong("id"));
            operateErrorInfo.setEntityKey(entityKey);
            operateErrorInfo.setFieldKey(null);
            operateErrorInfo.setRowIndex(dynamicObject.getInt("rowindex"));
            operateErrorInfo.setSubRowIndex(dynamicObject.getInt("subrowindex"));
            operateErrorInfo.setDataEntityIndex(dynamicObject.getInt("dataindex"));
            operateErrorInfo.setTitle(opKeyName);

            DynamicObject employeeObj = dynamicObject.getDynamicObject("employee");
            // The message has the form "<name> <empnumber>: <failreason>". For example, an
            // employee with number 001 gets "<name> 001: " followed by the message returned by the
            // certificate call.
            String messagePrefix = employeeObj.getString("name") + " " + employeeObj.getString("empnumber") + ": ";
            operateErrorInfo.setMessage(messagePrefix + dynamicObject.getString("failreason"));
            validateResult.addErrorInfo(operateErrorInfo);
            // Each failed record gets its own ValidateResult holding one FatalError entry.
            this.getOperationResult().getValidateResult().getValidateErrors().add(validateResult);
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);

        // This covers both the errors added by addValidatorError and any raised by the validators.
        List<IOperateInfo> iOperateInfoList = this.getOperationResult().getAllErrorOrValidateInfo();
        iOperateInfoList.forEach(e1 -> {
            // Removing each reported key means a record is never shown as both succeeded and
            // failed.
            this.getOperationResult().getSuccessPkIds().remove(e1.getPkValue());
        });
    }

    private void handleCert(List<DynamicObject> validatorSuccessList, List<DynamicObject> validatorFailList, List<DynamicObject> operationManagerdObjList) {

        // One id is taken per record, so duplicate employees are passed to the certificate call as
        // many times as they appear.
        List<Long> realUseCertEmployeeIds = validatorSuccessList.stream().map(e -> e.getLong("employee.id")).collect(Collectors.toList());

        Map<String, Object> verifyCertMap = this.invokeUpdateUsedCertCount(realUseCertEmployeeIds);

        boolean ifOpenSuccess = this.buildOpenDate(validatorSuccessList, operationManagerdObjList, verifyCertMap);

        if(!ifOpenSuccess) {
            // Opening is all-or-nothing: a failed call moves every record to the fail list, and
            // the emptied success list is then skipped by the save in the caller.
            validatorFailList.addAll(validatorSuccessList);
            validatorSuccessList.clear();
        }
    }

    private boolean buildOpenDate(List<DynamicObject> validatorSuccessList, List<DynamicObject> operationManagerdObjList, Map<String, Object> invokeResultMap) {
        boolean ifOpenSuccess = true;
        // Only the exact string "TRUE" under STATE counts as success; a missing key or any other
        // value takes the failure branch.
        if("TRUE".equals(invokeResultMap.get("STATE"))) {

            for(DynamicObject dynamicObject:validatorSuccessList) {
                DynamicObject operationManageRdObj = IOperationManageApplicationService.getInstance().buildOperationManageRd(
                        dynamicObject
                        , ActivationStatus.B
                        , OperatevalEnum.B
                );
                operationManagerdObjList.add(operationManageRdObj);

                dynamicObject.set("activationstatus", ActivationStatus.B.code);
                dynamicObject.set("activationtime", DateUtils.nowDateTime());
                dynamicObject.set("user",  RequestContext.get().getCurrUserId());
                // Clearing the fail reason removes a message left over from an earlier failed
                // attempt.
                dynamicObject.set("failreason", "");
            }
        } else {
            // The failure branch expects a DATA map holding a message entry; every record in the
            // batch gets that same message.
            Map<String, Object> dataMap = (Map<String, Object>) invokeResultMap.get("DATA");
            Object message = dataMap.get("message");


            for(DynamicObject dynamicObject:validatorSuccessList) {
                DynamicObject operationManageRdObj = IOperationManageApplicationService.getInstance().buildOperationManageRd(
                        dynamicObject
                        , ActivationStatus.C
                        , OperatevalEnum.B
                );
                // The message is stored on the history record too, so the failure stays recorded
                // after a later successful attempt clears the reason on the entity.
                operationManageRdObj.set("failreason", message);
                operationManagerdObjList.add(operationManageRdObj);

                dynamicObject.set("activationstatus", ActivationStatus.C.code);
                dynamicObject.set("failreason", message);
                dynamicObject.set("activationtime", DateUtils.nowDateTime());
                dynamicObject.set("user",  RequestContext.get().getCurrUserId());
            }

            // The success flag is cleared only after every record has been stamped, so all of them
            // reach the fail list already marked as failed.
            ifOpenSuccess = false;
        }
        return ifOpenSuccess;
    }

    private Map<String, Object> invokeUpdateUsedCertCount(List<Long> employeeIds) {
        // handleCert is called only with a non-empty list, so this branch is not reached from
        // within this class.
        if(employeeIds.isEmpty()) {
            return Maps.newHashMap();
        }
        // This call passes the same key string and entity name that CancelLicenseOp uses to
        // release certificates, so opening and cancelling act on the same certificate count.
        Map<String, Object> updateUsedCertCountMap = TSIRMCertCommonHelper.updateUsedCertCount("2+TXFE9NU13A", "tsirm_employeersm",employeeIds);
        LOG.info("OpeningLicenseOp.opendLicense updateUsedCertCountMap {} param {}", updateUsedCertCountMap, employeeIds);
        return updateUsedCertCountMap;
    }
}
