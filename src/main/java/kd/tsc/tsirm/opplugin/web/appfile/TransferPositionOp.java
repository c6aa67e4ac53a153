/*
 * Moves application files to another position. onAddValidators reads the target position id from
 * the operation variable and loads that position. When the position is found, it is kept in a
 * field; TransferPositionValidator is registered with it, or with null when it is not found.
 * afterExecuteOperationTransaction asks the application service to transfer each file, which
 * yields a new app file, and submits an AI update for the new id to a shared thread pool so the
 * caller does not wait for it. The result message then lists the transferred files with the
 * success text.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IAppFileApplicationService;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileOpHelper;
import kd.tsc.tsirm.business.domain.intv.service.ai.InterviewAiService;
import kd.tsc.tsirm.business.domain.intv.service.util.TsrbsHelper;
import kd.tsc.tsirm.opplugin.web.appfile.validator.TransferPositionValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 转职位
 * */
public final class TransferPositionOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(TransferPositionOp.class);
    /**
     * The pool is static, so all operation instances share the same five worker threads for the AI
     * updates.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("TransferPositionOp", 5);

    /**
     * This field is set only when the position query returns a row, and it is read later in
     * afterExecuteOperationTransaction for the transfer.
     */
    private DynamicObject position;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("stdrsm.mid");
        args.getFieldKeys().add("position.id");
        args.getFieldKeys().add("appres");
        args.getFieldKeys().add("filestatus");
        args.getFieldKeys().add("eliminatetime");
        args.getFieldKeys().add("modifytime");
        args.getFieldKeys().add("modifier");
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("position");
        args.getFieldKeys().add("delivery");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        //校验
        String variableValue = this.getOption().getVariableValue("position");
        // Long.valueOf throws NumberFormatException when the variable is absent or not a decimal
        // number; e.g. "88" gives 88.
        Long positionId = Long.valueOf(variableValue);
        List<DynamicObject> dynamicObjects = TsrbsHelper.selectByFilter(
                "number,name,createorg,adminorg,vid,positionstatus",
                new QFilter[]{new QFilter("id", "=", positionId)}, "tsirm_position");
        // When no position matches, position stays null and the validator refuses every file.
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            this.position = dynamicObjects.get(0);
        }
        args.addValidator(new TransferPositionValidator(this.position));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Each entity passed here is transferred in turn, after the operation's transaction, and
        // the message is built only after every transfer has been handled.
        List<DynamicObject> transferred = transferPosition(e.getDataEntities());
        this.getOperationResult().setMessage(getTpReturnMsg(transferred.toArray(new DynamicObject[0])));
    }

    // 普通转职位：复制一份新的简历, 并修改简历到新的职位下即可
    private List<DynamicObject> transferPosition(DynamicObject[] successDataEntitySet) {
        List<DynamicObject> transferred = new ArrayList<>(successDataEntitySet.length);
        for (DynamicObject appFile : successDataEntitySet) {
            OperationResult result = saveAppfilePosition(appFile, this.position);

            // 1. 从结果获取新的appFileId
            List<Object> newAppFilePkIds = result.getSuccessPkIds();
            // A result without success ids means no new file was made, so this record is skipped
            // without AI work and left out of the message while the loop goes on.
            if (newAppFilePkIds == null || newAppFilePkIds.isEmpty()) {
                logger.warn("transferPosition: no new appFile created, skip AI async, oldAppFileId={}", appFile.getLong("id"));
                continue;
            }
            transferred.add(appFile);
            // Only the first success id is used, and it is copied to a final local so the lambda
            // can capture it.
            final long newAppFileId = ((Number) newAppFilePkIds.get(0)).longValue();
            // 2. 异步执行AI处理，不阻塞前端
            try {
                logger.info("候选人执行转职位异步开始");
                // orgId is fixed at 0 for every AI update.
                long orgId = 0;
                threadPool.execute(() -> {
                    try {
                        logger.info("候选人执行转职位异步进入");
                        InterviewAiService.getInstance().updateAllAppFileAiById(newAppFileId, orgId);
                        logger.info("候选人执行转职位异步结束");
                    } catch (Exception aiEx) {
                        // 在异步线程中失败，不影响主流程事务
                        logger.error("updateAllAppFileAi fail after transferPosition, newAppFileId={}", newAppFileId, aiEx);
                        throw new KDBizException(aiEx,
                                new ErrorCode("updateAllAppFileAi", ResManager.loadKDString("转职位后AI处理失败, newAppFileId={0}", "TransferPositionOp_1", "tsc-tsirm-opplugin", new Object[] { newAppFileId, })));
                    }
                });
            } catch (Exception aiEx) {
                logger.error("async updateAllAppFileAi submit fail after transferPosition, newAppFileId={}", newAppFileId, aiEx);
                // A failure to submit the task ends the loop by throwing, so later files in the
                // batch are not transferred and no message is set.
                throw new KDBizException(aiEx,
                        new ErrorCode("submitAiTask", ResManager.loadKDString("转职位后AI异步任务提交失败, newAppFileId={0}", "TransferPositionOp_0", "tsc-tsirm-opplugin", new Object[] { newAppFileId, })));
            }
        }
        return transferred;
    }

    /**
     * 普通转职位 简历保存
     */
    private static OperationResult saveAppfilePosition(DynamicObject appFile, DynamicObject position) {
        long positionId = position.getLong("id");
        // The third argument is passed as 0L, and the service returns the OperationResult whose
        // success ids name the new file.
        return IAppFileApplicationService.getInstance().transferPosition(appFile.getLong("id"), positionId, 0L);
    }

    /**
     * 获取转职位操作的提示信息
     *
     * @param appFiles 简历数组
     * @return String
     */
    private String getTpReturnMsg(DynamicObject[] appFiles) {
        // The message lists the files passed in, which are those that were transferred.
        String name = AppFileOpHelper.getErrorMulTipHead(Arrays.asList(appFiles));
        String tpTip = ResManager.loadKDString("转职位成功", "TransferPositionOp_2", "tsc-tsirm-opplugin");
        return name + tpTip;
    }
}
