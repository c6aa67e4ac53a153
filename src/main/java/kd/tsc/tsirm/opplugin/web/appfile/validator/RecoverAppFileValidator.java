/*
 * Allows an application file to be recovered only when its status is the eliminated one, and adds
 * a per-record error otherwise. validate reverses the order of the entities first and then runs
 * the status check. With a single record, the check reloads the file by primary key so that it
 * sees the stored status. With several records, it uses the status already loaded on each entity.
 */
package kd.tsc.tsirm.opplugin.web.appfile.validator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.common.constants.AppFileConstants;

public class RecoverAppFileValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // 倒序处理数据
        ArrayList<ExtendedDataEntity> extendedDataEntities = Lists.newArrayList(this.getDataEntities());
        Collections.reverse(extendedDataEntities);
        // The reversed order must be written back because validateStatus iterates the dataEntities
        // field, not this local list.
        this.setDataEntities(extendedDataEntities.toArray(new ExtendedDataEntity[0]));
        this.validateStatus();
    }

    private void validateStatus() {
        // 单条数据时从数据库查询最新状态，多条数据时直接使用当前数据
        if (super.dataEntities.length == 1) {
            // The reloaded record is used without a null check, so a file with this primary key
            // must exist.
            DynamicObject appFile = AppFileHelper.queryOne((Long)dataEntities[0].getBillPkId());
            if (!AppFileConstants.APP_FILE_STATUS_OUT.equals(appFile.getString("filestatus"))) {
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("只能对已淘汰的候选人进行恢复。",
                    "RecoverAppFileValidator_0", "tsc-tsirm-opplugin"));
            }
        } else {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject appFile = dataEntity.getDataEntity();
                if (!AppFileConstants.APP_FILE_STATUS_OUT.equals(appFile.getString("filestatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只能对已淘汰的候选人进行恢复。",
                        "RecoverAppFileValidator_0", "tsc-tsirm-opplugin"));
                }
            }
        }
    }

}
