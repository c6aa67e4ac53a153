/*
 * Recovers eliminated application files. After RecoverAppFileValidator has checked the records,
 * the transaction sets each one back to the in-process file status, clears its elimination time
 * and stamps the modifier and modify time. It saves them through AppFileHelper.update and finally
 * deletes the elimination trace rows of those files, so the elimination no longer shows in their
 * trace.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileOpHelper;
import kd.tsc.tsirm.common.constants.AppFileConstants;
import kd.tsc.tsirm.opplugin.web.appfile.validator.RecoverAppFileValidator;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 恢复
 */
public final class RecoverAppFileOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("stdrsm.mid");
        evt.getFieldKeys().add("filestatus");
        evt.getFieldKeys().add("position.id");
        evt.getFieldKeys().add("eliminatetime");
        evt.getFieldKeys().add("modifytime");
        evt.getFieldKeys().add("modifier");
        evt.getFieldKeys().add("employee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new RecoverAppFileValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        DynamicObject[] dataEntities = evt.getDataEntities();
        // One time and one user id are used for the whole batch, so all recovered files share the
        // same modification stamp.
        Date nowTime = new Date();
        long userId = TSCRequestContext.getUserId();

        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("filestatus", AppFileConstants.APP_FILE_STATUS_IN);
            // Clearing eliminatetime stops a recovered file from still carrying its old
            // elimination time.
            dataEntity.set("eliminatetime", null);
            dataEntity.set("modifytime", nowTime);
            dataEntity.set("modifier", userId);
        }
        // The message depends only on the file names, so it can be set before the update; an empty
        // batch leaves it unset.
        if (evt.getDataEntities().length > 0) {
            this.operationResult.setMessage(getRecoverSuccessMsg(evt.getDataEntities()));
        }
        AppFileHelper.update(dataEntities);
        // This call runs after the update, so it is reached only when AppFileHelper.update returns
        // without throwing.
        deleteEliminateTraceByRecover(dataEntities);
    }

    /**
     * 恢复后删除对应的淘汰人才动态
     */
    private void deleteEliminateTraceByRecover(DynamicObject[] appFileDys) {
        List<Long> appFileIds = Arrays.stream(appFileDys).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        HRBaseServiceHelper traceHelper = new HRBaseServiceHelper("tsirm_appfiletrace");
        // Both filters apply together: only trace rows of these files whose newfilestatus is the
        // out status are deleted, and other trace rows of the same files stay.
        final QFilter appFileFilter = new QFilter("appfile", "in", appFileIds);
        final QFilter eliminateFilter = new QFilter("newfilestatus", "=", AppFileConstants.APP_FILE_STATUS_OUT);
        traceHelper.deleteByFilter(new QFilter[]{appFileFilter, eliminateFilter});
    }

    /**
     * 获取恢复操作的提示信息
     *
     * @param appFiles 恢复的简历数组
     * @return String 提示信息
     */
    private String getRecoverSuccessMsg(DynamicObject[] appFiles) {
        String name = AppFileOpHelper.getErrorMulTipHead(Arrays.asList(appFiles));
        String tpTip = ResManager.loadKDString("恢复成功。", "RecoverAppFileOp_0", "tsc-tsirm-opplugin");
        return name + tpTip;
    }
}
