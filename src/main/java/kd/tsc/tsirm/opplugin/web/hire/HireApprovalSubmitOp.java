/*
 * Runs on the server when hire approval bills are submitted. It registers three validators: one
 * for position or job presence, one for duplicates per application file, and one for application
 * file status. It also asks the framework to load the fields that the transaction step reads and
 * writes. Inside the transaction it stamps each submitted bill with the current user and time and
 * flags it as latest. Before that it loads every other bill for the same application files that is
 * still flagged latest and clears that flag, so the submitted bills take the flag over from them.
 */
package kd.tsc.tsirm.opplugin.web.hire;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsirm.business.domain.hire.service.HireApprovalDomainService;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalAFStasValidator;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalDuplicateValidator;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalPositionAndJobValidator;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * 录用审批提交服务端插件类
 */

public final class HireApprovalSubmitOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        addValidatorsEventArgs.addValidator(new HireApprovalPositionAndJobValidator());
        addValidatorsEventArgs.addValidator(new HireApprovalDuplicateValidator());
        addValidatorsEventArgs.addValidator(new HireApprovalAFStasValidator());
    }

    /**
     * 预加载属性字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Listing these keys gets them loaded onto the entities passed to the validators and to
        // beginOperationTransaction. Those steps read appfile, positionbo and job, and they write
        // submitor, submittime and islatest.
        evt.getFieldKeys().add("appfile");
        evt.getFieldKeys().add("positionbo");
        evt.getFieldKeys().add("job");
        evt.getFieldKeys().add("submitor");
        evt.getFieldKeys().add("submittime");
        evt.getFieldKeys().add("islatest");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final DynamicObject[] dataEntities = e.getDataEntities();
        Long userId = TSCRequestContext.getUserId();
        // The time is read once before the loop, so every bill in one submit batch gets the same
        // submittime.
        Date now = HRDateTimeUtils.localDateTime2Date(LocalDateTime.now());

        Set<Long> appfileIds = Arrays.stream(dataEntities)
                .map(dy -> dy.getLong("appfile.id"))
                .collect(Collectors.toSet());
        Set<Long> ids = Arrays.stream(dataEntities)
                .map(dy->dy.getLong("id"))
                .collect(Collectors.toSet());
        QFilter isLatestFilter = new QFilter("islatest", "=", Boolean.TRUE);
        QFilter appfileFilter = new QFilter("appfile.id", "in", appfileIds);
        // Excluding the submitted ids keeps the bills being submitted out of the reset. For
        // example, submitting bill 10 for file 5 clears islatest on bill 7 for file 5 but leaves
        // bill 10 alone.
        QFilter idFilter = new QFilter("id", "not in", ids);

        final DynamicObject[] hireApprovalDys = HireApprovalDomainService.loadHireApproval(
                "id,islatest",
                new QFilter[]{isLatestFilter,appfileFilter,idFilter});

        Arrays.stream(hireApprovalDys)
                .forEach(hireApprovalDy->hireApprovalDy.set("islatest",Boolean.FALSE));
        // The submitted entities are changed in place here and are not passed to the save below.
        for (final DynamicObject dataEntity : dataEntities) {
            dataEntity.set("submitor", userId);
            dataEntity.set("submittime", now);
            dataEntity.set("islatest", Boolean.TRUE);
        }

        // Only the older bills whose flag was just cleared are saved explicitly, inside the same
        // transaction as the submit.
        HireApprovalDomainService.saveHireApproval(hireApprovalDys);
    }
}
