/*
 * Validates moving application files to a target position. All entities are reversed and placed in
 * transferDataEntitySet. The position check runs first and flags every entity when the target
 * position is not open. The file status check runs next: it adds a fatal error to each entity for
 * which AppFileHelper.isInEmpStatus is true and drops that entity from the set. Last, a license
 * check runs over the employee ids of all entities. A FORBID result fails every entity, and a FAIL
 * result fails only the entities whose employee id is reported back.
 */
package kd.tsc.tsirm.opplugin.web.appfile.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileResManagerHelper;
import kd.tsc.tsirm.business.license.TSIRMCertCommonHelper;

/**
 * @Description 转岗校验类
 */
public class TransferPositionValidator extends HRDataBaseValidator {

    /**
     * 目标职位
     */
    private final DynamicObject position;
    /**
     * 可执行转岗操作的申请单集合
     */
    private Set<ExtendedDataEntity> transferDataEntitySet = ConcurrentHashMap.newKeySet();

    /**
     * The position is read by positionCheck for every entity; a null position counts as closed.
     */
    public TransferPositionValidator(DynamicObject position) {
        this.position = position;
    }

    @Override
    public void validate() {
        // 倒序处理数据
        ArrayList<ExtendedDataEntity> extendedDataEntities = Lists.newArrayList(this.getDataEntities());
        Collections.reverse(extendedDataEntities);
        this.setDataEntities(extendedDataEntities.toArray(new ExtendedDataEntity[0]));
        // Replaces the field's initial concurrent set with a plain copy of the reversed entities.
        // Because positionCheck runs before validateFileStatus removes anything, position errors
        // reach every entity.
        this.transferDataEntitySet = Sets.newHashSet(super.dataEntities);
        positionCheck(position);
        validateTransferPosRequest();
        // Ids come from the reversed list in entity order, and duplicates are kept when two files
        // share an employee.
        List<Long> employeeIds = extendedDataEntities.stream()
                .map(dyn -> dyn.getDataEntity().getLong("employee.id"))
                .collect(Collectors.toList());
        Map<String, Object> certRstMap = TSIRMCertCommonHelper
                .verifyCertByEmployeeIds("2+TXFE9NU13A",
                        "tsirm_employeersm", employeeIds);
        String state = (String) certRstMap.get("STATE");
        // FORBID attaches the returned message as a fatal error to every entity, whatever its
        // employee.
        if ("FORBID".equals(state)) {
            Map<String, String> data = (Map<String, String>) certRstMap.get("DATA");
            String errorMsg = data.get("message");
            for (ExtendedDataEntity dataEntity : super.dataEntities) {
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
        if ("FAIL".equals(state)) {
            List<Long> nexistids = (List<Long>) certRstMap.get("NEXISTID");
            List<Long> exceptids = (List<Long>) certRstMap.get("EXCEPTID");
            Set<Long> abnormalityEmployeeIds = new HashSet<>();
            // Either list may be absent, and a null or empty list adds nothing. For example, with
            // employees 10, 11 and 12, NEXISTID [11] and EXCEPTID [12], only the entities for 11
            // and 12 get errors.
            if (nexistids != null && nexistids.size() > 0) {
                abnormalityEmployeeIds.addAll(nexistids);
            }
            if (exceptids != null && exceptids.size() > 0) {
                abnormalityEmployeeIds.addAll(exceptids);
            }
            for (ExtendedDataEntity dataEntity : super.dataEntities) {
                DynamicObject appFile = dataEntity.getDataEntity();
                // The primitive long is boxed for the lookup in the Set of Long values.
                long employeeId = appFile.getLong("employee.id");
                if (abnormalityEmployeeIds.contains(employeeId)) {
                    String name = appFile.getString("employee.name");
                    this.addFatalErrorMessage(dataEntity,
                            ResManager
                                    .loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。",
                                            "TransferPositionValidator_0", "tsc-tsirm-opplugin", new Object[]{name}));
                }

            }
        }
    }

    /**
     * 职位校验。
     */
    private void positionCheck(DynamicObject position) {
        for (ExtendedDataEntity dataEntity : this.transferDataEntitySet) {
            String positionStatus = position == null ? null : position.getString("positionstatus");
            // Only the status values "A" and "C" count as open. Any other value, including null,
            // adds an error to every entity still in the set.
            boolean posIsOpen = "A".equals(positionStatus)
                    || "C".equals(positionStatus);
            if (!posIsOpen) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("该职位已关闭，请重新选择职位进行转入。", "TransferPositionValidator_1",
                                "tsc-tsirm-opplugin"));
            }
        }
    }

    /**
     * 校验申请档案状态
     */
    private void validateTransferPosRequest() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        validateFileStatus(dataEntities);
    }

    /**
     * 档案状态校验
     */
    private void validateFileStatus(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject appFile;
            // For a single record, only filestatus, name and the resume are reloaded from storage;
            // with several records, the in-memory entity is used.
            if (dataEntities.length == 1) {
                // 单条数据时查询数据库中的最新状态，多条数据时直接使用当前数据
                appFile = AppFileHelper.queryOne((Long) dataEntities[0].getBillPkId(),
                        "filestatus,name,stdrsm");
            } else {
                appFile = dataEntity.getDataEntity();
            }
            boolean isEmp = AppFileHelper.isInEmpStatus(appFile);
            if (isEmp) {
                String tipFmt = AppFileResManagerHelper.getFileStatusErrorTip();
                // The format receives three values in order: the resume name, the file status
                // description and the current operation name.
                String tip = String.format(tipFmt, appFile.getString("stdrsm.name"),
                        AppFileHelper.getFileStatusDesc(appFile), this.getOperationName());
                this.addFatalErrorMessage(dataEntity, tip);
                // Removing the entity keeps transferDataEntitySet limited to files that passed the
                // status check.
                this.transferDataEntitySet.remove(dataEntity);
            }
        }
    }
}
