/*
 * Sends interview invitation or cancellation messages to candidates by email and SMS. Templates
 * are loaded once per call. For each arrangement, the first contact of its application file is
 * looked up, the variables are built, and template or default text is chosen per channel. Each
 * channel attempt first saves a tsirm_intvmsg record and then dispatches through the message
 * server only when the address is not blank.
 */
package kd.tsc.tsirm.business.domain.intv.service.util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MsgServer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsirm.business.domain.intv.service.ArgIntvHelper;
import kd.tsc.tsirm.business.domain.intv.service.intvmail.IntvMailCommonHelper;
import kd.tsc.tsirm.common.entity.intv.AppFileUser;
import kd.tsc.tsirm.common.enums.intv.InterviewMailType;
import kd.tsc.tsrbd.business.application.service.IMsgTemplateApplicationService;
import kd.tsc.tsrbd.common.enums.CfgMsgRecvType;

/**
 * @Description 面试详情：向候选人发送面试消息（邮件、短信）。每条消息记为一条 tsirm_intvmsg，
 * 发送状态 A 已发送、B 发送失败（联系方式为空）；有联系方式的交由邮件/短信服务器发送。
 */
public final class IntvDetailUtil {

    private static final HRBaseServiceHelper MSG_HELPER = new HRBaseServiceHelper("tsirm_intvmsg");

    /** 未指定模板时的消息内容，按安排成功（邀请）与安排失败（取消） */
    private static final String ADD_CONTENT = "{candidatename}您好，诚邀您于{intvtime}在{intvlocation}参加{positionname}面试。";
    /**
     * Placeholders in both default texts match the keys produced by
     * IntvMailCommonHelper.getVariables.
     */
    private static final String CANCEL_CONTENT = "{candidatename}您好，您{intvtime}的{positionname}面试已取消。";

    private IntvDetailUtil() {
    }

    /**
     * 用默认内容经邮件与短信发送
     */
    public static void sendMessage(List<DynamicObject> argIntvs, Map<String, String> extraVariables, Boolean argSuccess) {
        // Null template ids make noTemplate true, so both channels are sent with the default text.
        sendMessage(argIntvs, extraVariables, argSuccess, null, null);
    }

    /**
     * 发送候选人消息
     *
     * @param extraVariables 额外的消息变量，可为空
     * @param argSuccess     true 为安排成功（面试邀请），否则为安排失败（面试取消）
     * @param mailTemplateId 邮件模板 id，模板含邮件渠道时经邮件发送
     * @param smsTemplateId  短信模板 id，模板含短信渠道时经短信发送；两个模板都为空时用默认内容经邮件与短信发送
     */
    public static void sendMessage(List<DynamicObject> argIntvs, Map<String, String> extraVariables, Boolean argSuccess,
            Long mailTemplateId, Long smsTemplateId) {
        // noTemplate is true only when both ids are null. If only a mail template id is given, the
        // SMS template loads as null and SMS is skipped entirely. A mail template without an email
        // channel also loads as null, so nothing is sent by email either.
        boolean noTemplate = mailTemplateId == null && smsTemplateId == null;
        DynamicObject mailTemplate = loadTemplate(mailTemplateId, "email");
        DynamicObject smsTemplate = loadTemplate(smsTemplateId, "shortMsg");
        // A null argSuccess is treated like false, giving the cancellation type and text.
        InterviewMailType mailType = Boolean.TRUE.equals(argSuccess) ? InterviewMailType.ADD : InterviewMailType.CANCEL;
        String defaultContent = Boolean.TRUE.equals(argSuccess) ? ADD_CONTENT : CANCEL_CONTENT;
        for (DynamicObject argIntv : argIntvs) {
            List<AppFileUser> users = ArgIntvHelper.INSTANCE.getOneAppFileForIntv(argIntv.getLong("appfile.id"));
            // An arrangement whose application file has no contact is skipped, and no message
            // record is written for it.
            if (users.isEmpty()) {
                continue;
            }
            // Only the first contact is used.
            AppFileUser user = users.get(0);
            String defaultTitle = IntvMailCommonHelper.getInterviewNoticeModel(argIntv, mailType).getTitle();
            Map<String, String> variables = IntvMailCommonHelper.getVariables(argIntv);
            if (extraVariables != null) {
                // Extra variables replace same-named arrangement variables.
                variables.putAll(extraVariables);
            }
            if (noTemplate || mailTemplate != null) {
                send(argIntv, user, "email", user.getEmail(), mailTemplate, defaultTitle, defaultContent, variables);
            }
            if (noTemplate || smsTemplate != null) {
                send(argIntv, user, "shortMsg", user.getPhone(), smsTemplate, defaultTitle, defaultContent, variables);
            }
        }
    }

    /**
     * 加载含指定渠道的模板，id 为空、模板不存在或不含该渠道时返回 null
     */
    private static DynamicObject loadTemplate(Long templateId, String channel) {
        if (templateId == null) {
            return null;
        }
        DynamicObject[] templates = IMsgTemplateApplicationService.getInstance()
                .loadDynamicObjectArray(new QFilter("id", "=", templateId).toArray());
        if (templates.length == 0) {
            return null;
        }
        // The template qualifies only if one of its channel rows has a category equal to the
        // requested channel ("email" or "shortMsg").
        boolean hasChannel = templates[0].getDynamicObjectCollection("msgchannel").stream()
                .anyMatch(row -> row.getDynamicObject("fbasedataid") != null
                        && channel.equals(row.getDynamicObject("fbasedataid").getString("category")));
        return hasChannel ? templates[0] : null;
    }

    private static void send(DynamicObject argIntv, AppFileUser user, String channel, String address, DynamicObject template,
            String defaultTitle, String defaultContent, Map<String, String> variables) {
        // Default titles are used as built, without rendering; template titles and all content go
        // through render.
        String title = template == null ? defaultTitle : IntvMailCommonHelper.render(template.getString("title"), variables);
        String content = IntvMailCommonHelper.render(template == null ? defaultContent : template.getString("content"), variables);
        // A blank address is still recorded, with status B, but is never dispatched.
        boolean canSend = !HRStringUtils.isBlank(address);
        DynamicObject msg = MSG_HELPER.generateEmptyDynamicObject();
        msg.set("argintv", argIntv.getLong("id"));
        msg.set("recvtype", CfgMsgRecvType.CANDIDATE.getBaseDataId());
        msg.set("receivername", user.getName());
        msg.set("channel", channel);
        msg.set("address", address);
        msg.set("template", template);
        msg.set("title", title);
        msg.set("content", content);
        msg.set("sendstatus", canSend ? "A" : "B");
        msg.set("sendtime", new Date());
        // Each message record is saved on its own, before dispatch.
        MSG_HELPER.save(msg);
        if (canSend) {
            MsgServer.send(channel, address, title, content);
        }
    }
}
