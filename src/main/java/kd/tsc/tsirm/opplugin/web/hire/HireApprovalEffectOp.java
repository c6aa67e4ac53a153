/*
 * Makes hire approval bills take effect once the position and job, duplicate and app file status
 * validators pass. The transaction demotes other latest bills of the same app files. It stamps
 * each bill with billstatus "H", cbochgstatus "C" and the current user and time, copies each org
 * and position base data's sourcevid into its version field, and marks the bill latest. It then
 * sets the linked app files' filestatus to "C" and writes one trace record per file, all sharing
 * one timestamp.
 */
package kd.tsc.tsirm.opplugin.web.hire;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsirm.business.domain.hire.service.HireApprovalDomainService;
import kd.tsc.tsirm.common.constants.AppFileConstants;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalAFStasValidator;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalDuplicateValidator;
import kd.tsc.tsirm.opplugin.web.hire.validator.HireApprovalPositionAndJobValidator;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * note：入职审批单生效操作
 */
public final class HireApprovalEffectOp extends HRCoreBaseBillOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        addValidatorsEventArgs.addValidator(new HireApprovalPositionAndJobValidator());
        addValidatorsEventArgs.addValidator(new HireApprovalDuplicateValidator());
        addValidatorsEventArgs.addValidator(new HireApprovalAFStasValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 基础数据字段
        args.getFieldKeys().add("curorgbo");
        args.getFieldKeys().add("curpositionbo");
        args.getFieldKeys().add("aorgbo");
        args.getFieldKeys().add("positionbo");
        // 基础数据版本fk -> 基础数据id
        args.getFieldKeys().add("curorg");
        args.getFieldKeys().add("curposition");
        args.getFieldKeys().add("aorg");
        args.getFieldKeys().add("position");
        // 提交相关信息
        args.getFieldKeys().add("submitor");
        args.getFieldKeys().add("submittime");

        args.getFieldKeys().add("islatest");
        args.getFieldKeys().add("appfile");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();

        //关联档案ID
        Set<Long> appfileIds = Arrays.stream(dataEntities).map(dy->dy.getLong("appfile.id")).collect(Collectors.toSet());
        Set<Long> ids = Arrays.stream(dataEntities).map(dy->dy.getLong("id")).collect(Collectors.toSet());

        QFilter isLatestFilter = new QFilter("islatest", "=", true);
        QFilter appfileFilter = new QFilter("appfile.id", "in", appfileIds);
        // Excluding the bills in this operation keeps them out of the demotion: if file 10 has
        // latest bill 1 and bill 2 takes effect, only bill 1 is loaded and set to false, while
        // bill 2 is set to true below.
        QFilter idFilter = new QFilter("id", "not in", ids);
        // 查询同档案非当前记录的最新记录，更新islatest为false
        DynamicObject[] hireApprovalDys = HireApprovalDomainService.loadHireApproval("id,islatest",
                new QFilter[]{isLatestFilter, appfileFilter, idFilter});
        Arrays.stream(hireApprovalDys).forEach(hireApprovalDy -> hireApprovalDy.set("islatest", false));

        // 提交人&提交时间
        Long userId = TSCRequestContext.getUserId();
        // One timestamp is shared by the bills, the trace records and their create and modify
        // times.
        Date now = HRDateTimeUtils.localDateTime2Date(LocalDateTime.now());
        for (DynamicObject dataEntity : dataEntities) {
            // 更新单据状态与转正状态
            dataEntity.set("billstatus", "H");
            dataEntity.set("cbochgstatus", "C");
            dataEntity.set("submitor",userId);
            dataEntity.set("submittime",now);
            // 当前组织-现组织-现岗位
            dataEntity.set("curorg", dataEntity.get("curorgbo.sourcevid"));
            dataEntity.set("curposition", dataEntity.get("curpositionbo.sourcevid"));
            // 聘用组织-新组织-新岗位
            dataEntity.set("aorg", dataEntity.get("aorgbo.sourcevid"));
            dataEntity.set("position", dataEntity.get("positionbo.sourcevid"));
            // 批量设置是否最新记录为true
            dataEntity.set("islatest", true);
        }

        // 更新入职记录为非最新
        HireApprovalDomainService.saveHireApproval(hireApprovalDys);

        //档案信息
        HRBaseServiceHelper appfileHelper = new HRBaseServiceHelper("tsirm_appfile");
        QFilter filter = new QFilter("id", "in", appfileIds);
        // recrustg.id and recrustat.id are loaded only to fill the trace records.
        DynamicObject[] appfileDys = appfileHelper.load("id,filestatus,recrustg.id,recrustat.id",
                new QFilter[]{filter});

        Arrays.stream(appfileDys).forEach(appfileDy -> {
            //更新档案状态
            appfileDy.set("filestatus", "C");
        });
        appfileHelper.save(appfileDys);

        //新增档案跟踪记录
        addStageTraceByHireEffect(appfileDys, now);
    }

    /**
     * 为每个档案生成一条跟踪记录并批量保存
     *
     * @param appFileDys 档案
     * @param nowTime 当前时间
     */
    private void addStageTraceByHireEffect(DynamicObject[] appFileDys, Date nowTime) {
        HRBaseServiceHelper traceHelper = new HRBaseServiceHelper("tsirm_appfiletrace");

        // 批量保存招聘过程记录
        long userId = TSCRequestContext.getUserId();
        // One slot per loaded file, each filled in the loop, so the array holds no nulls.
        DynamicObject[] traceRecords = new DynamicObject[appFileDys.length];

        for (int i = 0; i < appFileDys.length; i++) {
            DynamicObject appFileDy = appFileDys[i];

            DynamicObject traceDy = traceHelper.generateEmptyDynamicObject();
            traceDy.set("appfile", appFileDy.getLong("id"));
            // The stage and status the file had when it took effect go into outrecrustg and
            // outrecrustat.
            traceDy.set("outrecrustg", appFileDy.getLong("recrustg.id"));
            traceDy.set("outrecrustat", appFileDy.getLong("recrustat.id"));
            traceDy.set("newfilestatus", AppFileConstants.APP_FILE_STATUS_TBEMP);
            traceDy.set("inctlinktime", nowTime);
            traceDy.set("inctstatustime", nowTime);
            traceDy.set("creator", userId);
            traceDy.set("createtime", nowTime);
            traceDy.set("modifier", userId);
            traceDy.set("modifytime", nowTime);

            // 添加到批量保存集合
            traceRecords[i] = traceDy;
        }

        // 批量保存跟踪记录
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // Both flags are passed as the text "true" to the nested save of the trace entity.
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        // The records go through the save operation of tsirm_appfiletrace rather than a direct
        // helper save.
        operationService.localInvokeOperation("save", traceRecords, operateOption);
    }
}
