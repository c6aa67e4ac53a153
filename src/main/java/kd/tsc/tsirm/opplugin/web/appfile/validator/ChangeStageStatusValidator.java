/*
 * Validates a stage-status transfer in two passes. The first pass checks that every file in
 * process or employment status uses the same recruitment process as the first entity's position.
 * The second runs a license check on the candidates behind the selected files. The license pass
 * runs even when the first pass has already added errors.
 */
package kd.tsc.tsirm.opplugin.web.appfile.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.application.service.IAppFileApplicationService;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.business.license.TSIRMCertCommonHelper;

public class ChangeStageStatusValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // The first entity sets the reference process, so at least one entity is required.
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        //首条文档所在职位的招聘流程id
        long processId = extendedDataEntities[0].getDataEntity().getLong("position.recruproc.id");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject appFileObject = extendedDataEntity.getDataEntity();
            // A single entity is reloaded with filestatus, position and name before the
            // comparison.
            if(extendedDataEntities.length == 1){
                String selectProperties = "filestatus,position,name";
                appFileObject = AppFileHelper.queryOne((Long)extendedDataEntity.getBillPkId(), selectProperties);
            }
            // The flag is true when the process differs and the file is in process or employment
            // status. For example, with reference process 10, a file on process 20 that is in
            // process gets an error, while the same file in another status is not compared.
            boolean isOtherProc = processId != appFileObject.getLong("position.recruproc.id")
                    && (AppFileHelper.isInProcess(appFileObject) || AppFileHelper.isInEmpStatus(appFileObject));
            if (isOtherProc) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对相同流程下的候选人进行转移环节状态。", "ChangeStageStatusValidator_0", "tsc-tsirm-opplugin"));
            }
        }
        validateLicense();
    }

    private void validateLicense() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // File ids from the loaded entities are queried again for their employee field. The
        // resulting employee ids go to the license helper with the fixed cert type and business
        // type number.
        Object[] appFileIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).map(appFile -> appFile.getLong("id")).toArray();
        String certType = "2+TXFE9NU13A";
        String biztypenumber = "tsirm_employeersm";
        DynamicObject[] appFiles = IAppFileApplicationService.getInstance().query("employee", appFileIds);
        List<Long> employeeIds = Arrays.stream(appFiles).map(appFile -> appFile.getLong("employee.id")).collect(Collectors.toList());
        Map<String, Object> resultMap = TSIRMCertCommonHelper.verifyCertByEmployeeIds(certType,biztypenumber,employeeIds);
        // Only FORBID and FAIL produce errors; any other state lets every entity pass this check.
        String state = resultMap.get("STATE").toString();
        // 许可校验被禁止时，所有数据均报错
        if("FORBID".equals(state)) {
            // FORBID applies to the whole batch: every entity gets a fatal error carrying the
            // message from the DATA map.
            Map<String,String> verifyCertMap = (Map<String,String>)resultMap.get("DATA");
            String errorMsg = verifyCertMap.get("message");
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addFatalErrorMessage(dataEntity,errorMsg);
            }
        }
        // 许可校验失败时，仅对异常人员报错
        if("FAIL".equals(state)){
            // FAIL marks only candidates listed in NEXISTID or EXCEPTID, and either list may be
            // null or empty. Here the employee id is read from the entity itself, and each
            // matching entity gets a fatal error naming employee.name.
            List<Long> nexistids = (List<Long>)resultMap.get("NEXISTID");
            List<Long> exceptids = (List<Long>)resultMap.get("EXCEPTID");
            Set<Long> abnormalityEmployeeIds = new HashSet<>();
            if(nexistids != null && nexistids.size() >0){
                abnormalityEmployeeIds.addAll(nexistids);
            }
            if(exceptids != null && exceptids.size() >0){
                abnormalityEmployeeIds.addAll(exceptids);
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject appFile = dataEntity.getDataEntity();
                long employeeId = appFile.getLong("employee.id");
                if(abnormalityEmployeeIds.contains(employeeId)){
                    String name = appFile.getString("employee.name");
                    addFatalErrorMessage(dataEntity,ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。","ChangeStageStatusValidator_1","tsc-tsirm-opplugin",new Object[]{name}));
                }
            }
        }
    }
}
