/*
 * Singleton that asks the AI server to regenerate every analysis result of an application file,
 * either from a loaded file object or from a bare id; the id variant first checks that the file
 * exists.
 */
package kd.tsc.tsirm.business.domain.intv.service.ai;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.AiServer;
import kd.tsc.tsirm.business.domain.appfile.service.AppFileHelper;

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

    /**
     * 按档案id重新生成档案的全部AI分析结果，档案不存在时不处理
     */
    public void updateAllAppFileAiById(long appFileId, long orgId) {
        // An id with no stored application file returns quietly, so the AI server is never called
        // for a missing file.
        if (AppFileHelper.queryOne(appFileId) == null) {
            return;
        }
        AiServer.updateAppFile(appFileId, orgId);
    }
}
