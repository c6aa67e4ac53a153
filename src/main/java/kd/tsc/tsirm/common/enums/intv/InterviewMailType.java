/*
 * Interview notice kinds for a new, a changed and a cancelled arrangement, each with a fixed title
 * text.
 */
package kd.tsc.tsirm.common.enums.intv;

/**
 * @Description 面试通知类型及其标题
 */
public enum InterviewMailType {

    /** 新增安排 */
    ADD("面试邀请"),
    /** 修改安排 */
    MODIFY("面试变更通知"),
    /** 取消面试 */
    CANCEL("面试取消通知");

    private final String title;

    InterviewMailType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
