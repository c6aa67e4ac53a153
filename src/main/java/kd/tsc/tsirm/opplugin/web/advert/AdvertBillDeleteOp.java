/*
 * Removes the approval detail data of recruitment advert bills when they are deleted. During the
 * transaction step, the ids of all bills being processed are gathered into an array. That array
 * goes to AdvertApprovalDataHelper in a single call.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.advert.service.AdvertApprovalDataHelper;

/**
 * 招聘广告单删除操作插件
 */
public final class AdvertBillDeleteOp extends HRDataBaseOp {

    /**
     * 添加操作校验器
     *
     * @param evt 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        super.onAddValidators(evt);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);

        // 获取要删除的主数据
        DynamicObject[] dataEntities = evt.getDataEntities();
        // The array keeps the order of the data entities, with one id per bill.
        Long[] ids = Arrays.stream(dataEntities).map(dynamicObject -> dynamicObject.getLong("id")).toArray(Long[]::new);

        String operateKey = evt.getOperationKey();
        // Only the exact key delete triggers the removal, and other keys leave the detail data
        // alone. equals is called on operateKey, so the key must not be null.
        if (operateKey.equals("delete")) {
            // 删除审批明细数据
            advertApplyDetailDelete(ids);
        }
    }

    /**
     * 删除招聘广告申请审批明细
     *
     * @param ids
     */
    private void advertApplyDetailDelete(Long[] ids) {
        AdvertApprovalDataHelper.getInstance().advertApplyListDelete(ids);
    }
}
