/*
 * Locks application files for the current user while they go through the recruitment flow. The
 * validator registered in onAddValidators runs before the transaction, so only the records it lets
 * through reach beginOperationTransaction. That method hands them as one list to the flow-lock
 * application service, together with a lock time and the current user id.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import com.google.common.collect.Lists;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IAppFileFlowLockApplicationService;
import kd.tsc.tsirm.opplugin.web.appfile.validator.AppFileFlowLockValidator;

/**
 * @Title: AppFileFlowLockOp
 * @Description: 简历在招聘流程中抢占表单的服务端
 */
public final class AppFileFlowLockOp extends HRDataBaseOp{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("employee");
        evt.getFieldKeys().add("filestatus");
        evt.getFieldKeys().add("position");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AppFileFlowLockValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        DynamicObject[] dataEntities = evt.getDataEntities();
        // The time and the user are taken once, so every record in the batch gets the same lock
        // time and the same locker.
        Date lockTime = new Date();
        long lockerId = RequestContext.get().getCurrUserId();

        IAppFileFlowLockApplicationService.getInstance().lock(Lists.newArrayList(dataEntities), lockTime,lockerId);
    }
}
