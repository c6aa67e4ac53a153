/*
 * Delete operation for position bills. It loads the base-template field, removes the platform's
 * base-data delete validator so that validator's checks do not run, and after the transaction
 * hands each entity to PositionDataHelper.deletePositions.
 */
package kd.tsc.tsirm.opplugin.web.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.position.service.PositionDataHelper;
import kd.tsc.tsrbd.common.util.Lists;

/**
 * @Description 编制申请单删除
 */
public final class PositionBillDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 岗位基础模版
        final String templateId = "positionbaseid";
        // Adds positionbaseid to the loaded fields so it is present on the entity that
        // deletePositions receives.
        e.getFieldKeys().addAll(Lists.newArrayList(templateId));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        AbstractValidator deleteValidator = null;
        // The loop keeps the last match, so if several BaseDataDeleteValidator instances are
        // registered, only the last one is removed.
        for (AbstractValidator validator : validators) {
            if (validator instanceof BaseDataDeleteValidator) {
                deleteValidator = validator;
            }
        }
        if (deleteValidator != null) {
            validators.remove(deleteValidator);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs evt) {
        for (DynamicObject bill : evt.getDataEntities()) {
            PositionDataHelper.deletePositions(bill);
        }
    }

}
