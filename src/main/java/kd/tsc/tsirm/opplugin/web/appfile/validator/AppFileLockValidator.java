/*
 * Blocks listed operations on application files that carry a gray flow lock, and reports
 * in-process or employed files whose candidate occurs more than once in the batch. validate
 * resolves the operation name, exits early for keys outside LOCK_OPS, and then fetches flow lock
 * statuses for the whole batch in one call. flowLockValidate reports gray-locked files and fills a
 * map of unlocked files grouped by candidate. appFileMutexValidate then reads that map, so the two
 * calls must run in this order.
 */
package kd.tsc.tsirm.opplugin.web.appfile.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileOpHelper;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileResManagerHelper;
import kd.tsc.tsirm.business.domain.appfile.service.IAppFileFlowLockDomainService;
import kd.tsc.tsirm.common.enums.AppFileFlowLockStatusEnum;

/**
 * <p>文档锁定校验器</p>
 *
 */
public class AppFileLockValidator extends HRDataBaseValidator {
    // 需要校验有无被锁定的操作
    // 没有列出的操作表示不需要校验
    private static final Set<String> LOCK_OPS = Collections.unmodifiableSet(Sets.newHashSet(
            "changestagestatus",
            "changestageright",
            "filter",
            "arrangeaninterview",
            "hirerecomend",
            "hirejobrank",
            "hiresalary",
            "hireapproval",
            "validateappfile",
            "addoffer",
            "archive",
            "archiveright",
            "transferposright",
            "eliminateright",
            "recoverright",
            "filter",
            "sendmsg",
            "regmark"
    ));
    /**
     * Assigned at the start of validate and read by flowLockValidate for the locked warning, so it
     * must be set before that call.
     */
    private String operationName;

    @Override
    public void validate() {
        this.operationName = AppFileOpHelper.getOpName(this.getOption(), this);
        String ignoreNumber = this.getOption().getVariableValue("ignorenumber", null);
        if ("true".equals(ignoreNumber)) {
            this.setAddBillNoForContent(false);
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Keys outside LOCK_OPS skip every check. This test comes before the reversal, so in that
        // case the entity order is left untouched.
        if (!LOCK_OPS.contains(this.getOperateKey())) {
            return;
        }
        //反转列表，保证其顺序
        ArrayUtils.reverse(dataEntities);
        List<DynamicObject> appFiles = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        Map<Long, AppFileFlowLockStatusEnum> flowLockStatusMap =
                IAppFileFlowLockDomainService.getInstance().getFlowLockStatusByAppFiles(appFiles);
        // Every entity gets an entry here. A file with no status from the service defaults to
        // UNLOCK, so it can still enter the unlocked grouping.
        Map<Long, String> flowLockInfos = new HashMap<>(dataEntities.length);
        Arrays.stream(dataEntities).forEach(extendedDataEntity -> {
            DynamicObject appFile = extendedDataEntity.getDataEntity();
            long appFileId = appFile.getLong("id");
            String flowLockStatus = flowLockStatusMap.get(appFileId) != null ?
                    flowLockStatusMap.get(appFileId).getStatus() :
                    AppFileFlowLockStatusEnum.UNLOCK.getStatus();
            flowLockInfos.put(appFileId, flowLockStatus);
        });
        // A LinkedHashMap keeps groups in the order their candidates were first met after the
        // reversal, so later messages follow that order.
        LinkedHashMap<Long, List<ExtendedDataEntity>> unLockedMap = Maps.newLinkedHashMap();
        // 流程锁定校验
        this.flowLockValidate(unLockedMap, flowLockInfos);
        // 按候选人+流程分组校验
        this.appFileMutexValidate(unLockedMap);
    }

    /**
     * Only groups with more than one entity produce errors, and every member of such a group gets
     * one. For each member, the template receives this file's label from
     * AppFileOpHelper.getNoName, an enumeration comma, and then a heading built from the other
     * members. The other members are those whose primary key differs from this entity's bill key.
     */
    private void appFileMutexValidate(LinkedHashMap<Long, List<ExtendedDataEntity>> unLockedMap) {
        for (Map.Entry<Long, List<ExtendedDataEntity>> unLockedEntry : unLockedMap.entrySet()) {
            List<ExtendedDataEntity> unLockOneList = unLockedEntry.getValue();
            if (unLockOneList.size() > 1) {
                List<DynamicObject> appFiles = unLockOneList.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                String errorTipFmt = AppFileResManagerHelper.getErrorTipBySameCandidate();
                // Bill-number prefixing is switched off while these combined messages are added,
                // and switched on again after each group.
                this.setAddBillNoForContent(false);
                for (ExtendedDataEntity extendedDataEntity : unLockOneList) {
                    List<DynamicObject> otherAppFiles = appFiles.stream()
                            .filter(dyo -> !HRObjectUtils.equals(dyo.getPkValue(), extendedDataEntity.getBillPkId()))
                            .collect(Collectors.toList());
                    String errorTip =
                            String.format(Locale.ROOT, errorTipFmt, AppFileOpHelper.getNoName(extendedDataEntity.getDataEntity()) + "、" + AppFileOpHelper.getErrorMulTipHead(otherAppFiles));
                    this.addMessage(extendedDataEntity, "lockedStdRsm", errorTip, ErrorLevel.Error);
                }
                this.setAddBillNoForContent(true);
            }
        }
    }

    /**
     * Reads the status strings prepared in validate. A gray-locked file fails unless the operation
     * key is eliminateright or eliminate. An unlocked file enters unLockedMap under its candidate
     * only when AppFileHelper.isInProcessOrEmp holds. Other statuses produce nothing here.
     */
    private void flowLockValidate(LinkedHashMap<Long, List<ExtendedDataEntity>> unLockedMap, Map<Long, String> flowLockInfos) {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject appFile = dataEntity.getDataEntity();
            if (this.dataEntities.length == 1) {
                // With a single entity, the file is reloaded by bill primary key before its id and
                // status are read.
                appFile = AppFileHelper.queryOne((long) dataEntity.getBillPkId());
            }
            long appFileId = appFile.getLong("id");
            String lockInfo = flowLockInfos.get(appFileId);
            if (AppFileFlowLockStatusEnum.GRAY_LOCK.getStatus().equals(lockInfo) && !HRStringUtils.equals(this.getOperateKey(), "eliminateright") && !HRStringUtils.equals(this.getOperateKey(), "eliminate")) {
                String errorTip = AppFileResManagerHelper.getLockedWarn(this.operationName);
                this.addMessage(dataEntity, "locked", errorTip, ErrorLevel.Error);
            } else if (AppFileFlowLockStatusEnum.UNLOCK.getStatus().equals(lockInfo)) {
                if (AppFileHelper.isInProcessOrEmp(appFile)) {
                    // Example: two files of the same candidate yield a list of two entities, and
                    // appFileMutexValidate then reports both.
                    long candidateId = appFile.getLong("stdrsm.id");
                    List<ExtendedDataEntity> extendedDataEntities = unLockedMap.get(candidateId);
                    if (extendedDataEntities != null) {
                        extendedDataEntities.add(dataEntity);
                    } else {
                        unLockedMap.put(candidateId, Lists.newArrayList(dataEntity));
                    }
                }
            }
        }
    }


}
