/*
 * Builds the pieces of interview notices shared by the message code: a notice model holding the
 * title and the arranger's name, the variable map of one arrangement, and placeholder rendering.
 * getVariables produces the maps that render fills into text. Null values are turned into empty
 * strings throughout, so rendered text never contains "null".
 */
package kd.tsc.tsirm.business.domain.intv.service.intvmail;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsirm.business.domain.intv.service.BosUserServiceHelper;
import kd.tsc.tsirm.common.entity.intv.intvmail.InterviewNoticeModel;
import kd.tsc.tsirm.common.enums.intv.InterviewMailType;
import kd.tsc.tsirm.common.util.IntvDateUtil;

/**
 * @Description 面试通知公共方法：通知模型与一条安排面试的消息变量
 */
public final class IntvMailCommonHelper {

    private IntvMailCommonHelper() {
    }

    /**
     * 通知模型：标题为通知类型标题加职位名称，安排人为当前用户
     */
    public static InterviewNoticeModel getInterviewNoticeModel(DynamicObject argIntv, InterviewMailType mailType) {
        String positionName = argIntv.getString("appfile.position.name");
        // Example: a type title T with position Java gives "T（Java）"; a blank position leaves just
        // T.
        String title = HRStringUtils.isBlank(positionName) ? mailType.getTitle() : mailType.getTitle() + "（" + positionName + "）";
        // The arranger is the user of the current request; if no user is found, an empty name is
        // used.
        DynamicObject arranger = BosUserServiceHelper.getInstance().getUser(RequestContext.get().getCurrUserId());
        return new InterviewNoticeModel(mailType, title, arranger == null ? "" : arranger.getString("name"));
    }

    /**
     * 一条安排面试的消息变量：候选人、职位、面试时间、面试地点
     */
    public static Map<String, String> getVariables(DynamicObject argIntv) {
        // Insertion order is kept, so callers that iterate the map see the four variables in the
        // order they are put here.
        Map<String, String> variables = new LinkedHashMap<>(8);
        variables.put("candidatename", nullToEmpty(argIntv.getString("appfile.stdrsm.name")));
        variables.put("positionname", nullToEmpty(argIntv.getString("appfile.position.name")));
        variables.put("intvtime", IntvDateUtil.formatIntvTime(argIntv));
        variables.put("intvlocation", nullToEmpty(argIntv.getString("interviewlocation")));
        return variables;
    }

    /**
     * 用变量替换文本中的 {变量名}
     */
    public static String render(String text, Map<String, String> variables) {
        // A null text renders as an empty string.
        String result = nullToEmpty(text);
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            // Each "{key}" is replaced by literal text, not by regex. Placeholders with no
            // matching variable stay as they are. For example, "{intvlocation}" with intvlocation
            // mapped to R1 becomes R1.
            result = result.replace("{" + entry.getKey() + "}", nullToEmpty(entry.getValue()));
        }
        return result;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
