/*
 * Decides whether recruitment positions may be paused, restarted, closed or finished. validate
 * loads each position by the id of the entity being operated on and reads its positionstatus and
 * billstatus. It then picks one of three checks by the operation key, and any other key passes
 * with no check. Pause and restart each need one exact position status. Close and finish accept
 * either A or C, and they also reject a position whose billstatus shows an application still in
 * process.
 */
package kd.tsc.tsirm.opplugin.validator.position;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.position.service.PositionDataHelper;

public class PositionStatusChangeValidator extends HRDataBaseValidator {
    /**
     * 表示存在流程中申请单的单据状态
     */
    private static final String[] billStatus = {"B","D","G"};

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Both statuses are read from the position returned by PositionDataHelper, not from
            // the operation's own entity.
            DynamicObject positionDyn = PositionDataHelper.getPositionObjByPositionId(dataEntity.getDataEntity().getLong("id"));
            // A null result means no position matched the id, so a fatal error is added and
            // validate goes on to the next entity.
            if(positionDyn == null){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("招聘职位不存在，请刷新数据。", "PositionStatusChangeValidator_0",
                        "tsc-tsirm-opplugin"));
                continue;
            }
            String positionStatus = positionDyn.getString("positionstatus");
            String status = positionDyn.getString("billstatus");
            // operateKey is read once before the loop, so every entity in the batch goes through
            // the same branch.
            switch (operateKey) {
                case "stop_donothing": {
                    // 暂停
                    showStopMessage(dataEntity,positionStatus);
                    break;
                }
                case "posstart_donothing":{
                    // 重启
                    showStartMessage(dataEntity,status,positionStatus);
                    break;
                }
                // These three keys fall through to one shared branch, so closing and finishing
                // accept exactly the same states.
                case "posclose_donothing":
                case "finish_donothing":
                case "posclose_notips": {
                    // 关闭
                    showCloseMessage(dataEntity,status,positionStatus);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 暂停校验
     * @param dataEntity
     * @param positionStatus
     */
    private void showStopMessage(ExtendedDataEntity dataEntity, String positionStatus) {
        // 如果职位状态不为A:招聘中，就不可进行暂停操作
        if(!"A".equals(positionStatus)){
            // Example: a position with positionstatus C gets this error, while A passes without
            // any message.
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“招聘中”的招聘职位进行操作。", "PositionStatusChangeValidator_1",
                    "tsc-tsirm-opplugin"));
        }
    }

    /**
     * 重启校验
     * @param dataEntity
     * @param positionStatus
     */
    private void showStartMessage(ExtendedDataEntity dataEntity, String status, String positionStatus) {
        // 如果职位状态不为C:已暂停，就不可进行重启操作
        if(!"C".equals(positionStatus)){
            // Only positionstatus C passes. For example, a position in A, meaning recruiting, gets
            // this error, and its billstatus is never looked at.
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“已暂停”的招聘职位进行操作。", "PositionStatusChangeValidator_2",
                    "tsc-tsirm-opplugin"));
        }
    }

    /**
     * 关闭/完成校验
     * @param dataEntity
     * @param status
     * @param positionStatus
     */
    private void showCloseMessage(ExtendedDataEntity dataEntity, String status, String positionStatus) {
        // 如果职位状态既不为A:招聘中也不为C:已暂停，就不可进行关闭/完成操作
        if(!"A".equals(positionStatus) && !"C".equals(positionStatus)){
            // Example: positionstatus C passes this first test and goes on to the bill status
            // check, while any value other than A or C stops here with this single error.
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“招聘中/已暂停”的招聘职位进行操作。", "PositionStatusChangeValidator_3",
                    "tsc-tsirm-opplugin"));
        }else {
            // 是否存在流程中的申请单
            if(Arrays.asList(billStatus).contains(status)){
                // This is reached only for positions in A or C. A billstatus of B, D or G adds
                // this error, and any other value passes, null included, since the list holds no
                // null.
                addErrorMessage(dataEntity, ResManager.loadKDString("当前存在流程中的申请单，请处理完成后再进行操作。", "PositionStatusChangeValidator_4",
                        "tsc-tsirm-opplugin"));
            }
        }
    }

}
