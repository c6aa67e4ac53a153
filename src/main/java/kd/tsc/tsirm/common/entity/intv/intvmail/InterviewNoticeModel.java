/*
 * Carries the values shared by every recipient of one interview notice. toVariables turns them
 * into message variables, building a fresh map on each call.
 */
package kd.tsc.tsirm.common.entity.intv.intvmail;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.tsc.tsirm.common.enums.intv.InterviewMailType;

/**
 * @Description 面试通知模型：一次安排中所有接收人共用的通知信息（类型、标题、安排人）
 */
public class InterviewNoticeModel {

    private final InterviewMailType mailType;
    private final String title;
    private final String arrangerName;

    public InterviewNoticeModel(InterviewMailType mailType, String title, String arrangerName) {
        this.mailType = mailType;
        this.title = title;
        this.arrangerName = arrangerName;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 通知的公共消息变量
     */
    public Map<String, String> toVariables() {
        // Insertion order is kept. mailtype holds the enum constant name, such as ADD, not its
        // title, and title is the value given to the constructor. mailType must be non-null or
        // name() throws.
        Map<String, String> variables = new LinkedHashMap<>(4);
        variables.put("mailtype", mailType.name());
        variables.put("title", title);
        variables.put("arranger", arrangerName);
        return variables;
    }
}
