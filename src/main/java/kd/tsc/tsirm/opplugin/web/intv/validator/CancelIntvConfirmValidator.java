/*
 * Checks that the people to be told about a cancelled interview arrangement can be reached through
 * the chosen template's channels, and adds warnings, never errors. validate reads the sendMsg,
 * candidateTemplateId and cancelIntv_argintvIds option variables. It loads the template to learn
 * whether its channels include the email or shortMsg category, then reloads each arrangement named
 * in the ids. For each arrangement, checkCandidateContact checks the first application-file user
 * and checkInterviewerContact checks each interviewer's user record. Each blank email or phone
 * that a selected channel needs gets one warning, and every early return leaves no messages at
 * all.
 */
package kd.tsc.tsirm.opplugin.web.intv.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.intv.service.ArgIntvHelper;
import kd.tsc.tsirm.business.domain.intv.service.BosUserServiceHelper;
import kd.tsc.tsirm.business.domain.intv.service.IArgIntvDomainService;
import kd.tsc.tsirm.business.domain.intv.service.impl.ArgIntvDomainServiceImpl;
import kd.tsc.tsirm.common.entity.intv.AppFileUser;
import kd.tsc.tsrbd.business.application.service.IMsgTemplateApplicationService;

/**
 * 取消面试交互确认校验器
 * 当发送通知为"是"且模板渠道含邮箱或短信时，
 * 校验候选人及面试官的联系信息是否完整。
 */
public class CancelIntvConfirmValidator extends HRDataBaseValidator {

    private static final Log LOG = LogFactory.getLog(CancelIntvConfirmValidator.class);

    @Override
    public void validate() {
        // Without an option object there are no form variables to read, so the check is skipped
        // rather than run against empty values.
        if (this.getOption() == null) {
            return;
        }

        // 读取表单传递的参数
        String sendMsgStr = this.getOption().containsVariable("sendMsg")
                ? this.getOption().getVariableValue("sendMsg") : "";
        String candidateTemplateIdStr = this.getOption().containsVariable("candidateTemplateId")
                ? this.getOption().getVariableValue("candidateTemplateId") : "";

        // 发送通知为"否"或未选择模板时，直接跳过校验
        if (!Boolean.TRUE.toString().equals(sendMsgStr) || HRStringUtils.isBlank(candidateTemplateIdStr)) {
            return;
        }

        // The id is parsed only after the blank check above, so an empty string never reaches
        // Long.valueOf; a non-numeric value would still throw NumberFormatException here.
        Long candidateTemplateId = Long.valueOf(candidateTemplateIdStr);
        DynamicObject[] tempDys = IMsgTemplateApplicationService.getInstance()
                .loadDynamicObjectArray(new QFilter[] { new QFilter("id", "=", candidateTemplateId) });
        if (tempDys == null || tempDys.length == 0) {
            return;
        }

        // The filter is on id, so only the first returned row is used as the template.
        DynamicObject template = tempDys[0];
        DynamicObjectCollection channels = template.getDynamicObjectCollection("msgchannel");
        // Both flags are computed once and applied to every arrangement; a template with only an
        // email channel makes the phone checks below do nothing.
        boolean checkEmail = this.containsChannel(channels, "email");
        boolean checkSms = this.containsChannel(channels, "shortMsg");

        // 渠道既不含邮箱也不含短信，无需校验
        if (!checkEmail && !checkSms) {
            return;
        }

        // The arrangements are reloaded from the ids in the option, not taken from
        // getDataEntities, so messages attach to these freshly built entities.
        ExtendedDataEntity[] dataEntities = this.resolveDataEntities();
        if (dataEntities.length == 0) {
            return;
        }

        // One service instance is shared by the whole loop instead of being created per
        // arrangement.
        IArgIntvDomainService domainService = new ArgIntvDomainServiceImpl();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject argIntv = dataEntity.getDataEntity();

            // 校验候选人联系信息
            this.checkCandidateContact(dataEntity, argIntv, checkEmail, checkSms);

            // 校验面试官联系信息
            this.checkInterviewerContact(dataEntity, argIntv, domainService, checkEmail, checkSms);
        }
    }

    /**
     * Builds the entities to validate from the cancelIntv_argintvIds variable, loading only id and
     * appfile.id, which is all the two checks read. A blank variable or an empty load returns an
     * empty array, which makes validate return without messages.
     */
    private ExtendedDataEntity[] resolveDataEntities() {
        String idsStr = this.getOption().containsVariable("cancelIntv_argintvIds")
                ? this.getOption().getVariableValue("cancelIntv_argintvIds") : "";
        if (HRStringUtils.isBlank(idsStr)) {
            return new ExtendedDataEntity[0];
        }
        // Ids are separated by the ideographic comma, for example "101、102" gives [101, 102]; any
        // other separator makes Long.valueOf throw.
        List<Long> argIntvIdList = Arrays.stream(idsStr.split("、"))
                .map(Long::valueOf).collect(Collectors.toList());
        DynamicObject[] loaded = BusinessDataServiceHelper.load("tsirm_argintv", "id,appfile.id",
                new QFilter[] { new QFilter("id", "in", argIntvIdList) });
        if (loaded == null || loaded.length == 0) {
            return new ExtendedDataEntity[0];
        }
        List<ExtendedDataEntity> result = new ArrayList<>(loaded.length);
        // Each entity gets index i from the loaded array, so skipping a null row leaves a gap in
        // the indices rather than renumbering.
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i] != null) {
                result.add(new ExtendedDataEntity(loaded[i], i, i));
            }
        }
        return result.toArray(new ExtendedDataEntity[0]);
    }

    /**
     * 校验候选人邮箱和手机号是否为空，为空时添加警告信息
     */
    private void checkCandidateContact(ExtendedDataEntity dataEntity, DynamicObject argIntv, boolean checkEmail,
            boolean checkSms) {
        DynamicObject appfile = argIntv.getDynamicObject("appfile");
        if (appfile == null) {
            return;
        }
        // Only the first returned user is checked; an empty or null list means no candidate
        // warnings.
        List<AppFileUser> appFileUsers = ArgIntvHelper.INSTANCE.getOneAppFileForIntv(appfile.getLong("id"));
        if (CollectionUtils.isEmpty(appFileUsers)) {
            return;
        }
        AppFileUser user = appFileUsers.get(0);
        // A blank name is shown as an empty pair of quotes in the message rather than as null.
        String candidateName = HRStringUtils.isBlank(user.getName()) ? "" : user.getName();

        if (checkEmail && HRStringUtils.isBlank(user.getEmail())) {
            this.addWarningMessage(dataEntity, ResManager.loadKDString("候选人\"{0}\"的邮箱为空。",
                    "CancelIntvConfirmValidator_0", "tsc-tsirm-opplugin", candidateName));
        }
        if (checkSms && HRStringUtils.isBlank(user.getPhone())) {
            this.addWarningMessage(dataEntity, ResManager.loadKDString("候选人\"{0}\"的手机号码为空。",
                    "CancelIntvConfirmValidator_1", "tsc-tsirm-opplugin", candidateName));
        }
    }

    /**
     * 校验面试官邮箱和手机号是否为空
     */
    private void checkInterviewerContact(ExtendedDataEntity dataEntity, DynamicObject argIntv,
            IArgIntvDomainService domainService, boolean checkEmail, boolean checkSms) {
        // The try covers the whole lookup loop, so any failure for one interviewer is logged and
        // rethrown as KDBizException, and the remaining arrangements are never checked.
        try {
            DynamicObject[] intvevls = domainService.getIntvIntvels(argIntv.getLong("id"));
            if (intvevls == null) {
                return;
            }
            for (DynamicObject intvevl : intvevls) {
                DynamicObject interviewer = intvevl.getDynamicObject("interviewer");
                if (interviewer == null) {
                    continue;
                }
                Long interviewerUserId = interviewer.getLong("id");
                // Interviewers with a zero id have no user to look up and are skipped without a
                // warning.
                if (interviewerUserId == null || interviewerUserId == 0) {
                    continue;
                }
                DynamicObject bosUser = BosUserServiceHelper.getInstance().getUser(interviewerUserId);
                if (bosUser == null) {
                    continue;
                }
                // The name comes from the user record, not from the interviewer reference, and may
                // be null in the message.
                String interviewerName = bosUser.getString("name");
                if (checkEmail && HRStringUtils.isBlank(bosUser.getString("email"))) {
                    this.addWarningMessage(dataEntity, ResManager.loadKDString("面试官\"{0}\"的邮箱为空。",
                            "CancelIntvConfirmValidator_2", "tsc-tsirm-opplugin", interviewerName));
                }
                if (checkSms && HRStringUtils.isBlank(bosUser.getString("phone"))) {
                    this.addWarningMessage(dataEntity, ResManager.loadKDString("面试官\"{0}\"的手机号码为空。",
                            "CancelIntvConfirmValidator_3", "tsc-tsirm-opplugin", interviewerName));
                }
            }
        } catch (Exception e) {
            LOG.error("CancelIntvConfirmValidator: failed to query interviewer info", e);
            throw new KDBizException(e, new ErrorCode("queryInterviewerInfo",
                    ResManager.loadKDString("查询面试官信息失败", "CancelIntvConfirmValidator_4",
                            "tsc-tsirm-opplugin")));
        }
    }

    /**
     * Returns true as soon as one channel entry references basedata whose category equals the
     * given value exactly; a null or empty collection, or entries with no fbasedataid, give false.
     */
    private boolean containsChannel(DynamicObjectCollection channels, String channelCategory) {
        if (channels == null || channels.isEmpty()) {
            return false;
        }
        for (DynamicObject channel : channels) {
            DynamicObject basedata = channel.getDynamicObject("fbasedataid");
            if (basedata != null && channelCategory.equals(basedata.getString("category"))) {
                return true;
            }
        }
        return false;
    }
}
