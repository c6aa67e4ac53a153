/*
 * Used at a workflow step to fill the hire approval bills' plain curorg, curposition, aorg and
 * position fields from the sourcevid of the matching bo references, and to set cbochgstatus to
 * "C". It also sets filestatus to "C" on every linked tsirm_appfile record and saves those records
 * in the same transaction. onPreparePropertys lists every field the transaction step reads or
 * writes, so the bo references and appfile are loaded when the loop runs.
 */
package kd.tsc.tsirm.opplugin.web.hire;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * 在工作流节点中值填充的操作插件
 * */
public final class HireApprovalWorkFlowOp extends HRCoreBaseBillOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("cbochgstatus");
        args.getFieldKeys().add("curorgbo");
        args.getFieldKeys().add("curpositionbo");
        args.getFieldKeys().add("aorgbo");
        args.getFieldKeys().add("positionbo");
        args.getFieldKeys().add("curorg");
        args.getFieldKeys().add("curposition");
        args.getFieldKeys().add("aorg");
        args.getFieldKeys().add("position");
        args.getFieldKeys().add("appfile");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Each plain field takes the sourcevid of its bo counterpart, so curorg gets
        // curorgbo.sourcevid. The bills themselves are only changed in place here.
        for (DynamicObject hireApprovalDyn : args.getDataEntities()) {
            hireApprovalDyn.set("cbochgstatus", "C");
            hireApprovalDyn.set("curorg",hireApprovalDyn.get("curorgbo.sourcevid"));
            hireApprovalDyn.set("curposition",hireApprovalDyn.get("curpositionbo.sourcevid"));
            hireApprovalDyn.set("aorg",hireApprovalDyn.get("aorgbo.sourcevid"));
            hireApprovalDyn.set("position",hireApprovalDyn.get("positionbo.sourcevid"));
        }

        HRBaseServiceHelper appfileHelper = new HRBaseServiceHelper("tsirm_appfile");
        // A set is used, so an application file shared by several bills is loaded and saved once.
        Set<Long> appfileIds = Arrays.stream(args.getDataEntities())
                .map(dy->dy.getLong("appfile.id"))
                .collect(Collectors.toSet());
        final QFilter filter = new QFilter("id", "in", appfileIds);
        // Only id and filestatus are loaded, which is all the status change and save below need.
        DynamicObject[] appfileDys =appfileHelper.load(
                "id,filestatus", new QFilter[]{filter});
        Arrays.stream(appfileDys).forEach(appfileDy -> appfileDy.set("filestatus", "C"));
        appfileHelper.save(appfileDys);
    }
}
