/*
 * Collects the message variables of each receiver into a result map keyed by receiver-type base
 * data id, for new and modified arrangements. Both paths merge the notice model's variables into
 * the caller's variableInfoMap (plus extras, or changeinfo on modify), add candidate and
 * receptionist entries through addReceivers, and then call fillVariables. fillVariables copies the
 * shared and per-arrangement variables into every entry whose argintvid matches. Interviewer
 * entries are added by generateFlowOfIntv; any already in result when fillVariables runs are
 * filled too. The result map must already hold a list for each receiver type used.
 */
package kd.tsc.tsirm.business.domain.intv.service.intvmail;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsirm.business.domain.intv.service.ArgIntvHelper;
import kd.tsc.tsirm.common.entity.intv.intvmail.InterviewNoticeModel;
import kd.tsc.tsirm.common.enums.intv.InterviewMailType;
import kd.tsc.tsirm.common.util.IntvDateUtil;
import kd.tsc.tsrbd.common.enums.CfgMsgRecvType;

/**
 * @Description 安排面试消息参数：按接收人类型（CfgMsgRecvType）收集每个接收人的消息变量，
 * 每条变量含 argintvid、receiverid、receivername 及该安排面试的公共变量
 */
public final class IntvMsgArrangementHelper {

    private IntvMsgArrangementHelper() {
    }

    /**
     * 新增安排面试的消息参数
     *
     * @param checkNoticeFlag 为 true 时仅收集勾选了通知的候选人、接待人
     * @param extraVariables  额外的公共变量，可为空
     */
    public static void generateArrangementMsgParam(DynamicObject[] argIntvs, Map<String, Object> variableInfoMap,
            boolean checkNoticeFlag, Map<String, String> extraVariables, InterviewNoticeModel noticeModel,
            Map<String, List<Map<String, String>>> result) {
        // The caller's variableInfoMap is changed in place. Extra variables are put after the
        // model's, so an extra with the same key replaces it.
        variableInfoMap.putAll(noticeModel.toVariables());
        if (extraVariables != null) {
            variableInfoMap.putAll(extraVariables);
        }
        for (DynamicObject argIntv : argIntvs) {
            addReceivers(argIntv, checkNoticeFlag, result);
        }
        // Variables are filled only after every arrangement's receivers are added, so each new
        // entry receives them.
        fillVariables(argIntvs, variableInfoMap, result);
    }

    /**
     * 修改安排面试的消息参数，变更内容 changeinfo 由已保存的安排与本次修改比较得出
     */
    public static void modifyArrangementMsgParam(DynamicObject argIntv, Map<String, Object> variableInfoMap,
            Map<String, List<Map<String, String>>> result) {
        variableInfoMap.putAll(IntvMailCommonHelper.getInterviewNoticeModel(argIntv, InterviewMailType.MODIFY).toVariables());
        // changeinfo compares the stored record with the object passed in. If this runs after the
        // change is saved, both sides match and changeinfo stays empty.
        DynamicObject stored = ArgIntvHelper.getInstance().selectIntvStatusById(argIntv.getLong("id"));
        StringBuilder changeInfo = new StringBuilder();
        // An unsaved arrangement has nothing to compare against, so changeinfo stays empty.
        if (stored != null) {
            appendChange(changeInfo, "面试时间", IntvDateUtil.formatIntvTime(stored), IntvDateUtil.formatIntvTime(argIntv));
            appendChange(changeInfo, "面试地点", stored.getString("interviewlocation"), argIntv.getString("interviewlocation"));
        }
        variableInfoMap.put("changeinfo", changeInfo.toString());
        // On modify, the notice flags are always honoured.
        addReceivers(argIntv, true, result);
        fillVariables(new DynamicObject[] {argIntv}, variableInfoMap, result);
    }

    private static void appendChange(StringBuilder changeInfo, String item, String oldValue, String newValue) {
        String before = oldValue == null ? "" : oldValue;
        String after = newValue == null ? "" : newValue;
        // Null and empty count as equal. Example: location R1 changed to R2 appends
        // "面试地点由“R1”改为“R2”。"; an unchanged value appends nothing.
        if (!before.equals(after)) {
            changeInfo.append(item).append("由“").append(before).append("”改为“").append(after).append("”。");
        }
    }

    /**
     * 收集候选人与接待人；面试官由生成面试流程时收集
     */
    private static void addReceivers(DynamicObject argIntv, boolean checkNoticeFlag, Map<String, List<Map<String, String>>> result) {
        DynamicObject appFile = argIntv.getDynamicObject("appfile");
        // The candidate's receiver id is the application file id, and the name comes from its
        // standard resume.
        if (appFile != null && (!checkNoticeFlag || argIntv.getBoolean("noticecopiedperson"))) {
            result.get(CfgMsgRecvType.CANDIDATE.getBaseDataId())
                    .add(entry(argIntv.getLong("id"), appFile.getLong("id"), appFile.getString("stdrsm.name")));
        }
        DynamicObject receptionist = argIntv.getDynamicObject("receptionist");
        if (receptionist != null && (!checkNoticeFlag || argIntv.getBoolean("noticereceptionist"))) {
            result.get(CfgMsgRecvType.RECEIVER.getBaseDataId())
                    .add(entry(argIntv.getLong("id"), receptionist.getLong("id"), receptionist.getString("name")));
        }
    }

    /**
     * 一个接收人的消息变量
     */
    public static Map<String, String> entry(long argIntvId, long receiverId, String receiverName) {
        // Ids are stored as decimal strings; fillVariables matches entries to arrangements by
        // comparing argintvid as a string.
        Map<String, String> entry = new LinkedHashMap<>(16);
        entry.put("argintvid", String.valueOf(argIntvId));
        entry.put("receiverid", String.valueOf(receiverId));
        entry.put("receivername", receiverName == null ? "" : receiverName);
        return entry;
    }

    /**
     * 把公共变量与各安排面试的变量补入其接收人的消息变量，接收人自身的变量不被覆盖
     */
    private static void fillVariables(DynamicObject[] argIntvs, Map<String, Object> variableInfoMap,
            Map<String, List<Map<String, String>>> result) {
        for (DynamicObject argIntv : argIntvs) {
            Map<String, String> variables = IntvMailCommonHelper.getVariables(argIntv);
            // The shared map is applied over the arrangement's own variables, so a shared key such
            // as intvtime would replace the computed one.
            variableInfoMap.forEach((key, value) -> variables.put(key, value == null ? "" : String.valueOf(value)));
            String argIntvId = String.valueOf(argIntv.getLong("id"));
            for (List<Map<String, String>> entries : result.values()) {
                // putIfAbsent keeps what an entry already has: argintvid, receiverid,
                // receivername, intvevlid, and values filled by an earlier call. Entries of other
                // arrangements are not touched.
                entries.stream().filter(entry -> argIntvId.equals(entry.get("argintvid")))
                        .forEach(entry -> variables.forEach(entry::putIfAbsent));
            }
        }
    }
}
