package kd.tsc.tsirm.business.domain.intv.service.ai;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.AiServer;

/**
 * @Description 申请档案的AI分析
 */
public final class InterviewAiService {

    private static final InterviewAiService INSTANCE = new InterviewAiService();

    private InterviewAiService() {
    }

    public static InterviewAiService getInstance() {
        return INSTANCE;
    }

    /**
     * 重新生成申请档案的全部AI分析结果
     */
    public void updateAllAppFileAi(DynamicObject appfile, long orgId) {
        AiServer.updateAppFile(appfile.getLong("id"), orgId);
    }
}
