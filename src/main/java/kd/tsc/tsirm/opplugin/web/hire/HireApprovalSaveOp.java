/*
 * On saving hire approval bills, with the same three validators as the effect operation, marks
 * every saved bill latest. It then sets islatest to false on other latest bills of the same app
 * files, so each app file keeps the flag only on the bills saved last.
 */
package kd.tsc.tsirm.opplugin.web.hire;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsirm.business.domain.hire.service.HireApprovalDomainService;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalAFStasValidator;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalDuplicateValidator;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalPositionAndJobValidator;

/**
 * note：保存操作
 *
 */
public final class HireApprovalSaveOp extends HRCoreBaseBillOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new HireApprovalPositionAndJobValidator());
        eventArgs.addValidator(new HireApprovalDuplicateValidator());
        eventArgs.addValidator(new HireApprovalAFStasValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // 保存时，将islatest都设置为true
        Arrays.stream(dataEntities).forEach(dataEntity->dataEntity.set("islatest", true));

        //关联档案ID
        Set<Long> appfileIds = Arrays.stream(dataEntities).map(dy->dy.getLong("appfile.id")).collect(Collectors.toSet());
        Set<Long> ids = Arrays.stream(dataEntities).map(dy->dy.getLong("id")).collect(Collectors.toSet());

        QFilter isLatestFilter = new QFilter("islatest", "=", true);
        QFilter appfileFilter = new QFilter("appfile.id", "in", appfileIds);
        // Two bills saved together for the same file are both excluded, and both stay latest.
        QFilter idFilter = new QFilter("id", "not in", ids);
        // 查询同档案非当前记录的最新记录，更新islatest为false
        DynamicObject[] hireApprovalDys = HireApprovalDomainService.loadHireApproval("id,islatest",
                new QFilter[]{isLatestFilter,appfileFilter,idFilter});
        // With nothing to demote, the save call is skipped.
        if (HRArrayUtils.isEmpty(hireApprovalDys)) {
            return;
        }
        Arrays.stream(hireApprovalDys).forEach(hireApprovalDy -> hireApprovalDy.set("islatest",false));

        // Only id and islatest were loaded, and islatest is the only field changed.
        HireApprovalDomainService.saveHireApproval(hireApprovalDys);
    }


}
