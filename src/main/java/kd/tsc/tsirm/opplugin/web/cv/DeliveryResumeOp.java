/*
 * Delivers an employee CV to a position inside the operation transaction and can optionally save
 * the result as candidate data. The cvid, positionId and advertId option variables feed
 * deliveryCV. When isSaveCandidate is "1", which is the default when it is unset, the delivery
 * record is passed to saveCandidateCV. The returned application file then has its AI analysis
 * refreshed on a shared pool, and the operation does not wait for that work. A failure while
 * saving cancels the operation and is rethrown as a KDBizException.
 */
package kd.tsc.tsirm.opplugin.web.cv;

import com.google.common.collect.Lists;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IEmpCVApplicationService;
import kd.tsc.tsirm.business.domain.intv.service.ai.InterviewAiService;
import kd.tsc.tsirm.common.constants.PositionConstants;
import kd.tsc.tsirm.opplugin.web.cv.validator.ApplyCheckValidator;

/**
 * @description ：应聘投递
 */
public final class DeliveryResumeOp extends HRDataBaseOp implements PositionConstants, HRBaseConstants {

    private static final Log logger = LogFactory.getLog(DeliveryResumeOp.class);
    /**
     * The static pool is shared by every instance, so at most five AI updates run at once across
     * all deliveries.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("DeliveryResumeOp", 5);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // ApplyCheckValidator is added after the validators registered by the base class.
        e.addValidator(new ApplyCheckValidator());
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The vid field is loaded together with the fields that the base class prepares.
        e.getFieldKeys().addAll(Lists.newArrayList("vid"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        super.beginOperationTransaction(e);

        OperateOption option = getOption();
        // Each variable is parsed as a long, so a non-numeric value throws NumberFormatException
        // before any delivery is made.
        long empCvId = Long.parseLong(option.getVariableValue("cvid"));
        long positionId = Long.parseLong(option.getVariableValue("positionId"));
        long advertId = Long.parseLong(option.getVariableValue("advertId"));

        DynamicObject deliveryRecordDy = IEmpCVApplicationService.getInstance().deliveryCV(empCvId, positionId, advertId);

        if (deliveryRecordDy == null) {
            logger.error("deliveryRecordDy == null");
            e.setCancelOperation(true);
        }

        // 保存候选人数据
        String isSaveCandidate = option.getVariableValue("isSaveCandidate", "1");
        // isSaveCandidate不为1时不保存候选人数据
        if ("1".equals(isSaveCandidate)) {
            // 事物中保存应聘数据和简历数据
            try {
                // 返回的是申请档案数据
                DynamicObject appfileDy = IEmpCVApplicationService.getInstance().saveCandidateCV(deliveryRecordDy);
                if (appfileDy == null) {
                    e.setCancelOperation(true);
                    // This KDBizException is caught by the outer handler, which cancels the
                    // operation again and rethrows it unchanged.
                    throw new KDBizException("save candidate failed");
                }
                try {
                    // 异步更新申请档案的AI分析结果
                    long orgId = 0;
                    threadPool.execute(() -> {
                        try {
                            InterviewAiService.getInstance().updateAllAppFileAi(appfileDy, orgId);
                        } catch (Exception aiEx) {
                            logger.error("updateAllAppFileAi fail, appfileId={}", appfileDy.getLong("id"), aiEx);
                            // This exception is raised on the pool thread after the task starts,
                            // so none of the catch blocks in this method ever see it; only the log
                            // records the failure.
                            throw new KDBizException(aiEx,
                                new ErrorCode("updateAllAppFileAi", ResManager.loadKDString("应聘生成简历后AI处理失败, appfileId={0}", "DeliveryResumeOp_1", "tsc-tsirm-opplugin", appfileDy.getLong("id"))));
                        }
                    });
                } catch (Exception aiEx) {
                    // This block catches only failures raised while handing the task to the pool.
                    logger.error("async updateAllAppFileAi submit fail, appfileId={}", appfileDy.getLong("id"), aiEx);
                    throw new KDBizException(aiEx, new ErrorCode("submitAiTask",
                        ResManager.loadKDString("应聘生成简历后AI异步任务提交失败, appfileId={0}", "DeliveryResumeOp_0", "tsc-tsirm-opplugin",
                            appfileDy.getLong("id"))));
                }
            } catch (KDBizException exception) {
                e.setCancelOperation(true);
                logger.error(exception.getMessage());
                throw exception;
            } catch (Exception exception) {
                // Any other exception is rewrapped carrying only its message, so the original
                // cause is not attached.
                e.setCancelOperation(true);
                logger.error(exception.getMessage());
                throw new KDBizException(exception.getMessage());
            }
        }
    }

}
