/*
 * Restricts which operations may run on an application file according to its filestatus, using a
 * fixed table from status to permitted operation keys. validate reverses the entity order and
 * drops entities that earlier validators already rejected. It then resolves each file's status,
 * and when that status is in the table but the current operation key is not in its list, it adds
 * an error built by addBreakMessage. Statuses missing from the table impose no restriction.
 */
package kd.tsc.tsirm.opplugin.web.appfile.validator;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileOpHelper;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileResManagerHelper;
import kd.tsc.tsirm.common.constants.AppFileConstants;
import kd.tsc.tsirm.common.enums.AppFileOperateEnum;

/**
 * <p>按文档状态校验可进行的操作的校验器<br/>
 * <strong>使用范围</strong>：文档</p>
 *
 */
public class AppFileInProcessValidator extends HRDataBaseValidator {
    /**
     * Each list holds the operation keys allowed while a file is in one status. printfile appears
     * in every list, so printing is never blocked by a status that is in the table.
     */
    private static final List<String> allowPassOpNumber_Changed = ImmutableList.of(
            "printfile"
    );
    private static final List<String> allowPassOpNumber_EXPIRED = ImmutableList.of(
            "printfile"
    );
    private static final List<String> allowPassOpNumber_Break = ImmutableList.of(
            "lockright",
            "lock",
            "unlockright",
            "unlock",
            "printfile"
    );
    private static final List<String> allowPassOpNumber_Changing = ImmutableList.of(
            "lockright",
            "lock",
            "unlockright",
            "unlock",
            "sendmsg",
            "regmark",
            "printfile"
    );
    private static final List<String> allowPassOpNumber_Wait = ImmutableList.of(
            "changestageright",
            "changestagestatus",
            "sendmsg",
            "regmark",
            "lockright",
            "lock",
            "unlockright",
            "unlock",
            "archive",
            "archiveright",
            "printfile"
    );
    private static final List<String> allowPassOpNumber_Obsolete = ImmutableList.of(
            "transferposright",
            "transferpos",
            "unlockright",
            "unlock",
            "printfile"
    );
    private static final List<String> allowPassOpNumber_Process = ImmutableList.of(
            "transferposright",
            "transferpos",
            "changestageright",
            "changestagestatus",
            "eliminateright",
            "eliminate",
            "lockright",
            "lock",
            "unlockright",
            "unlock",
            "filter",
            "validateappfile",
            "sendmsg",
            "regmark",
            "arrangeaninterview",
            "hireapproval",
            "printfile"
    );
    /**
     * Built once in the static block and wrapped as unmodifiable; for example,
     * APP_FILE_STATUS_EXPIRED maps to a list that contains only printfile.
     */
    private static final Map<String, List<String>> statusToPassOpMap;
    static {
        Map<String, List<String>> map = new HashMap<>();
        map.put(AppFileConstants.APP_FILE_STATUS_INVALID, allowPassOpNumber_Changed);
        map.put(AppFileConstants.APP_FILE_STATUS_ENDEMP, allowPassOpNumber_Break);
        map.put(AppFileConstants.APP_FILE_STATUS_EMPED, allowPassOpNumber_Changing);
        map.put(AppFileConstants.APP_FILE_STATUS_TBEMP, allowPassOpNumber_Wait);
        map.put(AppFileConstants.APP_FILE_STATUS_OUT, allowPassOpNumber_Obsolete);
        map.put(AppFileConstants.APP_FILE_STATUS_IN, allowPassOpNumber_Process);
        map.put(AppFileConstants.APP_FILE_STATUS_EXPIRED, allowPassOpNumber_EXPIRED);
        statusToPassOpMap = Collections.unmodifiableMap(map);
    }

    @Override
    public void validate() {
        ArrayUtils.reverse(this.dataEntities);
        // Only the exact string "true" in option variable ignorenumber stops the bill number from
        // being prefixed to messages; an absent or other value keeps the default.
        String ignoreNumber = this.getOption().getVariableValue("ignorenumber", null);
        String operateKey = this.getOperateKey();
        if ("true".equals(ignoreNumber)) {
            this.setAddBillNoForContent(false);
        }
        // Errors already recorded in this validation context are indexed by primary key. When one
        // key has several errors, the merge function keeps the first, since only presence is
        // checked.
        List<ValidateResult> errorInfos = this.getValidateContext().getValidateResults().getValidateErrors();
        Map<Long, OperateErrorInfo> errorInfoMap = errorInfos.stream()
                .flatMap(error -> error.getAllErrorInfo().stream())
                .collect(Collectors.toMap(info -> (Long) info.getPkValue(), info -> info, (existing, replacement) -> existing));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Skipping already-failed entities keeps them from receiving a second, status-based
            // message.
            if (errorInfoMap.get(dataEntity.getBillPkId()) != null){
                continue;
            }
            DynamicObject appFile;
            // A single entity is reloaded by id through AppFileHelper.queryOne; in a batch, the
            // entity carried by the operation is used as is.
            if (this.dataEntities.length == 1) {
                appFile = AppFileHelper.queryOne((long) dataEntity.getBillPkId());
            } else {
                appFile = dataEntity.getDataEntity();
            }
            String fileStatus = appFile.getString("filestatus");
            List<String> allowedPassOpNumberList = statusToPassOpMap.get(fileStatus);
            // Example: a file whose status maps to the obsolete list, under operation key lock,
            // finds no lock in that list and gets an error; under key unlock it passes.
            boolean uncontrolledOpName = allowedPassOpNumberList != null &&
                    !allowedPassOpNumberList.contains(operateKey);
            if (uncontrolledOpName) {
                this.addBreakMessage(appFile, dataEntity);
            }
        }
    }

    /**
     * Fills the status error template with the candidate name, the status description from
     * AppFileHelper and an operation description. The operation's own name is used when
     * AppFileOperateEnum lists it; otherwise AppFileOpHelper derives a name from the option. The
     * message is tagged notInProcess at error level.
     */
    private void addBreakMessage(DynamicObject appFile, ExtendedDataEntity dataEntity) {
        String tipFmt = AppFileResManagerHelper.getFileStatusErrorTip();
        String opDes;
        if (AppFileOperateEnum.getAllOpName().contains(this.getOperationName())) {
            opDes = this.getOperationName();
        } else {
            opDes = AppFileOpHelper.getOpName(this.getOption(), this);
        }
        String errorTip = String.format(tipFmt,
                appFile.getString("stdrsm.name"),
                AppFileHelper.getFileStatusDesc(appFile),
                opDes);
        this.addMessage(dataEntity, "notInProcess", errorTip, ErrorLevel.Error);
    }
}
