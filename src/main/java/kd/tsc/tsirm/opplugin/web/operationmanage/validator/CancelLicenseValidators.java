/*
 * Checks a batch of records before their licence activation is cancelled, and runs only if the
 * base validation raised no errors. It gathers every record's employee id and asks AppFileHelper
 * once which of those employees may be cancelled. Each record then fails if its activation status
 * is not ActivationStatus.B, or if that lookup returned false for its employee. A failure adds a
 * fatal error prefixed with the employee's name and number, and sets the record's failreason and
 * checkfail fields.
 */
package kd.tsc.tsirm.opplugin.web.operationmanage.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.common.enums.operationmanage.ActivationStatus;

/**
 *
 * 取消开通状态的校验器
 *
 */
public class CancelLicenseValidators extends HRDataBaseValidator {
    private static final Log LOG = LogFactory.getLog(CancelLicenseValidators.class);
    @Override
    public void validate() {
        super.validate();
        // Any error already reported by the base validator ends the check here, so AppFileHelper
        // is never called for a batch that failed basic validation.
        if(!getValidateContext().getValidateResults().getValidateErrors().isEmpty()){
            return;
        }
        ExtendedDataEntity[] dataEntities = super.getDataEntities();
        List<Long> empIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getLong("employee.id")).collect(Collectors.toList());
        // One batched lookup serves every record; the resulting map is passed to
        // checkAppfileStatus for each record.
        Map<Long, Boolean> allowCancelMap = AppFileHelper.isAllowCancel(empIds);
        LOG.info("CancelLicenseValidators.validate param {} allowCancelMap {}",empIds,allowCancelMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // hasNext chains the two checks: the status check runs first, and its result is handed
            // on to the application-file check.
            boolean hasNext = true;
            hasNext = checkActivationstatus(dataEntity, hasNext);
            checkAppfileStatus(dataEntity, hasNext,allowCancelMap);
        }
    }

    private boolean checkAppfileStatus(ExtendedDataEntity dataEntity, boolean hasNext, Map<Long, Boolean> cancelAppfileMap) {
        if(!hasNext){
            return hasNext;
        }
        long employeeId = dataEntity.getDataEntity().getLong("employee.id");
        // An employee absent from the map passes; only an explicit false blocks cancellation. For
        // example, with {5: false}, employee 5 fails while an absent employee 6 passes.
        if(cancelAppfileMap.containsKey(employeeId) && !cancelAppfileMap.get(employeeId)){
            hasNext = false;
            DynamicObject employeeObj = dataEntity.getDataEntity().getDynamicObject("employee");
            String messagePrefix = employeeObj.getString("name") + " " + employeeObj.getString("empnumber") + ": ";
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}该员工应聘流程还未结束，不能取消开通","CancelLicenseValidators_4","tsc-tsirm-opplugin",messagePrefix));
            dataEntity.getDataEntity().set("failreason",ResManager.loadKDString("{0}该员工应聘流程还未结束，不能取消开通","CancelLicenseValidators_4","tsc-tsirm-opplugin",messagePrefix));
            dataEntity.getDataEntity().set("checkfail", Boolean.TRUE);
        }
        return hasNext;
    }

    private boolean checkActivationstatus(ExtendedDataEntity dataEntity, Boolean hasNext){
        if(!hasNext){
            return hasNext;
        }
        String activationStatus = dataEntity.getDataEntity().getString("activationstatus");
        // The comparison is called on the constant, so a null status fails the check instead of
        // throwing.
        if(!ActivationStatus.B.code.equals(activationStatus)){
            hasNext = false;
            DynamicObject employeeObj = dataEntity.getDataEntity().getDynamicObject("employee");
            String messagePrefix = employeeObj.getString("name") + " " + employeeObj.getString("empnumber") + ": ";
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}只能对开通状态为“开通成功”的员工进行取消开通。","CancelLicenseValidators_4","tsc-tsirm-opplugin",messagePrefix));
            dataEntity.getDataEntity().set("failreason",ResManager.loadKDString("只能对开通状态为“开通成功”的员工进行取消开通。","CancelLicenseValidators_5","tsc-tsirm-opplugin"));
            dataEntity.getDataEntity().set("checkfail", Boolean.TRUE);
        }
        return hasNext;
    }

}
