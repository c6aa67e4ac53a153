/*
 * Manually releases the flow lock on application files. It loads every field of the entity and
 * lets AppFileUnFlowLockValidator filter the records. It then collects the ids of the records that
 * remain and asks the flow-lock domain service to unlock them with the MANUAL unlock type.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.appfile.service.IAppFileFlowLockDomainService;
import kd.tsc.tsirm.common.enums.AppFileUnlockTypeEnum;
import kd.tsc.tsirm.opplugin.web.appfile.validator.AppFileUnFlowLockValidator;

public final class AppFileUnlockOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // All fields of the bill entity are requested, so the validator sees complete records
        // rather than a chosen subset.
        args.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AppFileUnFlowLockValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Collecting into a Set drops duplicate ids, so each app file is passed to unlock once per
        // call.
        Set<Long> appFileIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toSet());
        IAppFileFlowLockDomainService.getInstance().unlock(appFileIds, AppFileUnlockTypeEnum.MANUAL.getType());
    }

}
