/*
 * Cancels activation for the selected records. It loads the fields it needs and adds a validator
 * that runs last. Inside the operation transaction it handles only records whose checkfail flag is
 * false. For each one it builds a history record with status D and operation C, marks the record
 * deactivated by the current user at the current time, and collects its employee id. That id list
 * is used to expire application files, then both the records and the history are saved, and
 * finally certificates are released for the same employees.
 */
package kd.tsc.tsirm.opplugin.web.operationmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IAppFileApplicationService;
import kd.tsc.tsirm.business.application.service.IOperationManageApplicationService;
import kd.tsc.tsirm.business.license.TSIRMCertCommonHelper;
import kd.tsc.tsirm.common.enums.operationmanage.ActivationStatus;
import kd.tsc.tsirm.common.enums.operationmanage.OperatevalEnum;
import kd.tsc.tsirm.opplugin.web.operationmanage.validator.CancelLicenseValidators;
import kd.tsc.tsrbd.common.utils.DateUtils;

public final class CancelLicenseOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(CancelLicenseOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        super.onPreparePropertys(eventArgs);
        // Each key read or written in beginOperationTransaction must be listed here, otherwise the
        // field is not loaded onto the entities.
        eventArgs.getFieldKeys().add("activationstatus");
        eventArgs.getFieldKeys().add("employee");
        eventArgs.getFieldKeys().add("failreason");
        eventArgs.getFieldKeys().add("checkfail");
        eventArgs.getFieldKeys().add("activationtime");
        eventArgs.getFieldKeys().add("user");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        super.onAddValidators(eventArgs);
        CancelLicenseValidators cancelLicenseValidators = new CancelLicenseValidators();
        // Ranking this validator last makes it run after the validators added by the base class.
        cancelLicenseValidators.setSeq(ValidatePriority.Last.getValue());
        eventArgs.addValidator(cancelLicenseValidators);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // Records with checkfail set are left untouched: they get no history record, keep their
        // status, and their employees keep their files and certificates.
        List<DynamicObject> validatorSuccessList = Arrays.stream(args.getDataEntities()).filter(e -> !e.getBoolean("checkfail")).collect(Collectors.toList());
        List<Long> employeeIdList = new ArrayList<>(validatorSuccessList.size());

        List<DynamicObject> operationManagerdObjList = new ArrayList<>(args.getDataEntities().length);
        IOperationManageApplicationService operationManageAppService = IOperationManageApplicationService.getInstance();
        for(DynamicObject dynamicObject:validatorSuccessList) {
            // The history record is built before the fields below are changed, so any values it
            // copies come from the record as it was before cancelling; the new status is passed in
            // explicitly.
            DynamicObject operationManagerdObj = operationManageAppService.buildOperationManageRd(
                    dynamicObject
                    , ActivationStatus.D
                    , OperatevalEnum.C
            );
            operationManagerdObjList.add(operationManagerdObj);
            dynamicObject.set("activationstatus", ActivationStatus.D.code);
            dynamicObject.set("user", RequestContext.get().getCurrUserId());
            dynamicObject.set("activationtime", DateUtils.nowDateTime());

            long employeeId = dynamicObject.getLong("employee.id");
            employeeIdList.add(employeeId);
        }
        LOG.info("CancelLicenseOp.beginOperationTransaction employeeIdList {}", employeeIdList);
        // This runs once after the loop so a single call covers every employee; the list may be
        // empty if every record has checkfail set.
        IAppFileApplicationService.getInstance().expireAppFilesByEmployeeIds(employeeIdList);
        operationManageAppService.save(validatorSuccessList.toArray(new DynamicObject[validatorSuccessList.size()]));
        operationManageAppService.saveOperationManageRd(operationManagerdObjList.toArray(new DynamicObject[operationManagerdObjList.size()]));
        // Certificates are released last, so this step is reached only if the expiry and both
        // saves returned without throwing.
        cancelLicense(employeeIdList);
    }

    private void cancelLicense(List<Long> employeeIdList) {
        LOG.info("CancelLicenseOp.beginOperationTransaction employeeIdList\uff1a {} ", employeeIdList);
        TSIRMCertCommonHelper.releaseCertByEmployeeIds("2+TXFE9NU13A", "tsirm_employeersm", employeeIdList);
    }
}
