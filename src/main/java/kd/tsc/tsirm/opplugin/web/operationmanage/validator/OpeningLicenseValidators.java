/*
 * Checks a batch of records before a licence is opened for their employees, and runs only if the
 * base validation raised no errors. A record already at ActivationStatus.B gets a fatal
 * duplicate-opening error; every other record queues its employee id. The queued ids are verified
 * in one call through TSIRMCertCommonHelper.prepareVerifyCertCount. A FORBIDDEN prompt type, or
 * any ids returned as exceptions, aborts the whole operation with a KDBizException rather than
 * failing single records. A separate scope check follows each employee's labour relation to its
 * relation type class and compares that class with an app parameter.
 */
package kd.tsc.tsirm.opplugin.web.operationmanage.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.license.TSIRMCertCommonHelper;
import kd.tsc.tsirm.common.enums.operationmanage.ActivationStatus;
import kd.tsc.tsrbd.business.infrastructure.client.employee.service.IHrpiEmployeeInfoService;
import kd.tsc.tsrbd.common.util.AppConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 开通状态的校验器
 *
 */
public class OpeningLicenseValidators extends HRDataBaseValidator {
    private static final Log LOG = LogFactory.getLog(OpeningLicenseValidators.class);
    @Override
    public void validate() {
        super.validate();
        // Any error already reported by the base validator ends the check here, so the licence
        // service is never called for a batch that failed basic validation.
        if(!getValidateContext().getValidateResults().getValidateErrors().isEmpty()){
            return;
        }
        // Collects the employee ids that still need licence verification; checkActivationstatus
        // fills it during the loop below.
        List<Long> toEffectCertEmployeeIds = new ArrayList<>(this.dataEntities.length);
        ExtendedDataEntity[] dataEntities = super.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 开通状态校验，重复开通
            checkActivationstatus(dataEntity, toEffectCertEmployeeIds);
        }
        // 劳动关系分类范围校验，不在范围内的员工移出待校验列表
        checkLaborRelTypeCls(dataEntities, toEffectCertEmployeeIds);
        // If every record was rejected as already opened, the licence service is not called at
        // all.
        if(toEffectCertEmployeeIds.size() > 0){
            Map<String, Object> resultMap = TSIRMCertCommonHelper.prepareVerifyCertCount("2+TXFE9NU13A", "tsirm_employeersm", toEffectCertEmployeeIds);
            // The DATA entry is read as a string map: infoType holds the prompt type, and message
            // holds the text shown when that type is FORBIDDEN.
            Map<String, String> preVerifyCertMap = (Map<String, String>) resultMap.get("DATA");
            //提示类型
            String infoType = preVerifyCertMap.get("infoType");
            if(HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType)){
                String message = preVerifyCertMap.get("message");
                // Throwing here rejects the whole batch, including records that passed the status
                // check, instead of attaching errors to single records.
                throw new KDBizException(message);
            } else {
                // EXCEPTID lists the employee ids that failed licence verification. Their names
                // are loaded from hrpi_employee and joined with commas in list order, so ids [7,
                // 9] named A and B give "A,B" in the message.
                List<Long> exceptionEmpIds = (List<Long>)resultMap.get("EXCEPTID");
                if(exceptionEmpIds != null && exceptionEmpIds.size() > 0) {
                    Map<Object, DynamicObject> employeeMap = BusinessDataServiceHelper.loadFromCache("hrpi_employee", "name", new QFilter[]{new QFilter("id", "in", exceptionEmpIds)});
                    List<String> employeeNames = exceptionEmpIds.stream().map(empId -> employeeMap.get(empId)).map(employeeObj -> employeeObj.getString("name")).collect(Collectors.toList());
                    String employeeNamesStr = StringUtils.join(employeeNames, ",");
                    String message = ResManager.loadKDString("以下员工许可校验异常，请联系管理员。\r\n{0}", "OpeningLicenseValidators_0", "tsc-tsirm-opplugin", employeeNamesStr);
                    throw new KDBizException(message);
                }
            }
        }
    }

    /**
     * 校验劳动关系分类
     *
     * @param toEffectCertEmployeeIds
     */
    private void checkLaborRelTypeCls(ExtendedDataEntity[] dataEntities, List<Long> toEffectCertEmployeeIds) {
        // 如果要开通的人员均不符合校验范围，直接返回，避免不必要的计算
        if (toEffectCertEmployeeIds.isEmpty()) {
            return;
        }
        // The allowed classes are looked up for the organisation of the current request.
        long orgId=RequestContext.get().getOrgId();
        Object laborreltypeclsObj = AppConfigUtil.getTsirmAppParam("laborreltypecls",orgId);
        String laborreltypeclsStr;
        if (laborreltypeclsObj != null && !HRStringUtils.isEmpty(laborreltypeclsObj.toString())) {
            laborreltypeclsStr = laborreltypeclsObj.toString();
        } else {
            // If the parameter is missing or empty, the allowed list falls back to the single
            // literal value 1010.
            laborreltypeclsStr = "1010";
        }
        // The value is split on commas without trimming, so each entry must match a class id
        // character for character.
        List<String> allowedClsIds = Arrays.asList(laborreltypeclsStr.split(","));
        LOG.info("OpeningLicenseValidators.checkLaborRelTypeCls allowedClsIds:{}", allowedClsIds);
        // Maps each employee id to its record so that an error raised for a queued id lands on the
        // right record. If two records share an employee, the later record wins.
        Map<Long, ExtendedDataEntity> empIdEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject employeeObj = dataEntity.getDataEntity().getDynamicObject("employee");
            long empId = employeeObj.getLong("id");
            empIdEntityMap.put(empId, dataEntity);
        }
        Iterator<Long> iterator = toEffectCertEmployeeIds.iterator();
        while(iterator.hasNext()){
            Long empId = iterator.next();
            ExtendedDataEntity dataEntity = empIdEntityMap.get(empId);
            // A queued id with no matching record is skipped and stays in the list.
            if(dataEntity == null){
                continue;
            }
            // 判断是否在允许的劳动关系分类范围内
            boolean inScope = isEmpInLaborRelTypeClsScope(empId, allowedClsIds);
            if(!inScope) {
                DynamicObject employeeObj = dataEntity.getDataEntity().getDynamicObject("employee");
                String messagePrefix = employeeObj.getString("name") + " " + employeeObj.getString("empnumber") + ": ";
                String tipMsg = ResManager.loadKDString("{0}该员工不在员工适用范围内，无法开通许可。", "OpeningLicenseValidators_1", "tsc-tsirm-opplugin", messagePrefix);
                addFatalErrorMessage(dataEntity, tipMsg);
                // Removing through the iterator drops the out-of-scope employee from the caller's
                // list during the loop. Any later verification of that list therefore no longer
                // includes it.
                iterator.remove();
            }
        }
    }

    /**
     * 判断员工是否在允许的劳动关系分类范围内
     *
     * @param empId
     * @param allowedClsIds
     * @return
     */
    private boolean isEmpInLaborRelTypeClsScope(Long empId, List<String> allowedClsIds) {
        // Three lookups lead from an employee to a relation type class: the employee's relation
        // record, that record's laborreltype_id, then the type's laborreltypecls.id. Any missing
        // link returns false, so the employee counts as out of scope.
        try {
            // 1.调用员工信息服务获取员工开始的劳动关系id
            DynamicObject empentrelDy = IHrpiEmployeeInfoService.getInstance().getEmpentrel(empId);
            if (empentrelDy == null) {
                LOG.warn("OpeningLicenseValidators.isEmpInLaborRelTypeClsScope: getEmpentrel is null, empId:{}", empId);
                return false;
            }
            Long empentrelId = empentrelDy.getLong("id");
            // 2.获取劳动关系id下的劳动关系类型id
            HRBaseServiceHelper empentrelHelper = new HRBaseServiceHelper("hrpi_empentrel");
            DynamicObject empentrelWithType = empentrelHelper.loadOne(empentrelId);
            if (empentrelWithType == null) {
                LOG.warn("OpeningLicenseValidators.isEmpInLaborRelTypeClsScope: empentrel not found, empentrelId:{}", empentrelId);
                return false;
            }
            Long labreltypeId = empentrelWithType.getLong("laborreltype_id");
            // 获取劳动关系类型中的劳动关系类型分类的id
            HRBaseServiceHelper labreltypeHelper = new HRBaseServiceHelper("hbss_laborreltype");
            QFilter filter = new QFilter("id", "=", labreltypeId);
            DynamicObject[] labreltypeDys = labreltypeHelper.load("laborreltypecls.id", new QFilter[]{filter});
            if (HRArrayUtils.isEmpty(labreltypeDys)) {
                LOG.warn("OpeningLicenseValidators.isEmpInLaborRelTypeClsScope: laborreltype not found, labreltypeId:{}", labreltypeId);
                return false;
            }
            // Only the first loaded row is used, and its class id is read as a string to match the
            // strings split from the parameter.
            String labreltypeClsId = labreltypeDys[0].getString("laborreltypecls.id");
            // 3.校验劳动关系分类id是否在参数设置的范围内
            boolean matched = allowedClsIds.contains(labreltypeClsId);
            LOG.info("OpeningLicenseValidators.isEmpInLaborRelTypeClsScope: empId:{}, labreltypeClsId:{}, matched:{}", empId, labreltypeClsId, matched);
            return matched;
        } catch (Exception e) {
            // Any exception, including a failing service call, is logged and rethrown as a
            // KDBizException. This aborts the validation rather than treating the employee as out
            // of scope.
            LOG.error("OpeningLicenseValidators.isEmpInLaborRelTypeClsScope error, empId:{}", empId, e);
            throw new KDBizException(e,new ErrorCode("permValidate",
                    ResManager.loadKDString("Failed to validate labor relation type class scope for empId: {0}",
                            "OpeningLicenseValidators_0",
                            "tsc-tsirm-opplugin", // 资源包前缀
                            empId
                    )));
        }
    }

    /**
     * 校验员工的开通状态
     * @param dataEntity
     */
    private void checkActivationstatus(ExtendedDataEntity dataEntity, List<Long> toEffectCertEmployeeIds) {
        // The employee is queued for verification whenever the status differs from
        // ActivationStatus.B's code, including when the status is null or empty.
        String activationStatus = dataEntity.getDataEntity().getString("activationstatus");
        DynamicObject employeeObj = dataEntity.getDataEntity().getDynamicObject("employee");
        // 如果开通状态是开通成功则报错
        if(ActivationStatus.B.code.equals(activationStatus)) {
            String messagePrefix = employeeObj.getString("name") + " " + employeeObj.getString("empnumber") + ": ";
            // 已经是开通状态，不能重复开通
            String tipMsg = ResManager.loadKDString("{0}该员工已经是开通成功状态，不能重复开通。", "OpeningLicenseValidators_2", "tsc-tsirm-opplugin", messagePrefix);
            addFatalErrorMessage(dataEntity, tipMsg);
        } else {
            toEffectCertEmployeeIds.add(employeeObj.getLong("id"));
        }
    }
}
