/*
 * Validates interview arrangement records of entity tsirm_argintv before an operation runs. For
 * each data entity, doValidate checks that there are at most 10 interviewers and that the
 * scheduled start and end are not already past. It then checks the persisted interview status, and
 * the interview, candidate and evaluation states through IntvCheckHelper. Unless the batchIntv
 * option is "true", it also checks that each notice recipient has an email or phone. State and
 * rule failures become error messages, while missing contact details are grouped per recipient
 * type, deduplicated and attached as one warning.
 */
package kd.tsc.tsirm.opplugin.web.intv.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.intv.service.ArgIntvHelper;
import kd.tsc.tsirm.business.domain.intv.service.BosUserServiceHelper;
import kd.tsc.tsirm.business.domain.intv.service.intvcheck.IntvCheckHelper;
import kd.tsc.tsirm.business.domain.intv.service.intvcheck.IntvCheckResultEntity;
import kd.tsc.tsirm.common.entity.intv.AppFileUser;
import kd.tsc.tsirm.common.util.IntvDateUtil;
import kd.tsc.tsrbd.common.enums.CfgMsgRecvType;
import kd.tsc.tsrbd.common.utils.Num2ChUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 面试安排数据校验器
 */

public class ArgIntvValidator extends HRDataBaseValidator {

    private final static Log logger = LogFactory.getLog(ArgIntvValidator.class);

    /**
     * 校验是否为特殊的行政区划
     *
     * @param adminDivisionName 行政区划名称
     */
    public static boolean checkSpecialAdmindivision(String adminDivisionName) {
        // Returns true when the name contains any of three localized region keywords; the checks
        // short-circuit in order. A null name throws NullPointerException because contains is
        // called on it.
        boolean flag = adminDivisionName.contains(ResManager.loadKDString("香港", "ArgIntvValidator_0", "tsc-tsirm-opplugin"));
        if (flag) {
            return true;
        } else if (adminDivisionName.contains(ResManager.loadKDString("澳门", "ArgIntvValidator_1", "tsc-tsirm-opplugin"))) {
            return true;
        } else {
            return adminDivisionName.contains(ResManager.loadKDString("台湾", "ArgIntvValidator_2", "tsc-tsirm-opplugin"));
        }
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Assigned after the superclass initialisation, so this key replaces whatever the parent
        // set; getEntityKey returns it.
        this.entityKey = "tsirm_argintv";
    }

    public String getEntityKey() {
        return this.entityKey;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // With no entities there is nothing to report, so doValidate never receives a null or
        // empty array.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        doValidate(dataEntities);
    }

    private void doValidate(ExtendedDataEntity[] dataEntities) {
        // A single helper instance serves every entity in the loop.
        ArgIntvHelper argIntvHelper = new ArgIntvHelper();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            /*判断面试官组人数是否超过最大上限*/
            if (isIntverOverMaxSize(entity)) {
                // Triggered by isIntverOverMaxSize, for example 11 interviewers. The group number
                // and the limit 10 are fixed arguments, not read from the entity.
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("第{0}组最多可选择{1}个面试官。", "ArgIntvValidator_3", "tsc-tsirm-opplugin",
                                Num2ChUtils.toCH(1), 10));
            }
            /*判断面试安排时间是否早于当前时间*/
            if (isIntvTimeRangeOverCurrent(entity)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("日期不在有效范围内", "ArgIntvValidator_7", "tsc-tsirm-opplugin"));

            }
            // Re-reads the status from storage by id, so the check uses the saved state rather
            // than the edited values. If no record comes back the check is skipped; a stored
            // status of "B", for example, produces the error.
            DynamicObject newEntity = argIntvHelper.selectIntvStatusById(entity.getLong("id"));
            if (!HRObjectUtils.isEmpty(newEntity)) {
                String interviewstatus = newEntity.getString("interviewstatus");
                if (!"A".equals(interviewstatus)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前面试不可修改，请刷新页面。", "ArgIntvValidator_8", "tsc-tsirm-opplugin"));
                }
            }
            /*校验面试、候选人状态*/
            validateStat(dataEntity, entity);
            // Contact checks produce only a warning and are skipped entirely for batch operations.
            if (!isBatchIntv()) {
                //校验邮箱
                mustPhoneOREmail(dataEntity, dataEntity.getDataEntity());
            }
        }
    }

    private boolean isBatchIntv() {
        // All three conditions must hold: the option exists, it contains batchIntv, and the value
        // equals the string "true". The comparison is case-sensitive, so "TRUE" does not count as
        // batch.
        return this.getOption() != null && this.getOption().containsVariable("batchIntv") && Boolean.TRUE.toString().equals(this.getOption().getVariableValue("batchIntv"));
    }

    /**
     * 校验面试、候选人状态
     */

    public void validateStat(ExtendedDataEntity dataEntity, DynamicObject entity) {

        // The four checks in this method are independent and all of them run, so one entity can
        // collect several errors in a single pass.
        IntvCheckResultEntity checkIntvStateRes = IntvCheckHelper.checkIntvState(entity.getLong("id"));
        if (!checkIntvStateRes.isCheckResult()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前面试已完成或已取消，不可修改。", "ArgIntvValidator_9", "tsc-tsrbs-opplugin"));
        }
        // Every failing candidate result adds its own message; passing results add nothing.
        List<IntvCheckResultEntity> checkIntvCandateStateRes = IntvCheckHelper.checkIntvCandateState(entity);

        for (int i = 0; i < checkIntvCandateStateRes.size(); i++) {
            if (!checkIntvCandateStateRes.get(i).isCheckResult()) {
                this.addErrorMessage(dataEntity, checkIntvCandateStateRes.get(i).getCheckMessage());
            }
        }
        // 面试已结束，不可修改提示
        IntvCheckResultEntity intvCheckResult = IntvCheckHelper.checkIntvStartTime(entity.getLong("id"));
        if (!intvCheckResult.isCheckResult()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("面试已结束，不可修改。", "ArgIntvValidator_10", "tsc-tsrbs-opplugin"));
        }
        // 校验目前是否存在面试评价记录，若存在面试评价记录则无法进行修改
        IntvCheckResultEntity checkIntvevlState = IntvCheckHelper.checkIntvevlState(entity.getLong("id"));
        if (!checkIntvevlState.isCheckResult()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("面试已存在评价不可修改。", "ArgIntvValidator_11", "tsc-tsrbs-opplugin"));
        }
    }

    /**
     * 判断面试视频是否为空
     */
    public boolean isIntverVideoAddrNull(DynamicObject entity) {
        // A null entity counts as having no interviewer video address.
        if (Objects.isNull(entity)) return true;
        String intverVideoAddr = entity.getString("intvervedioaddress");
        return StringUtils.isEmpty(intverVideoAddr);
    }

    /**
     * 判断候选人视频为空
     */
    public boolean isCadidateVideoAddrNull(DynamicObject entity) {
        // A null entity counts as having no candidate video address.
        if (Objects.isNull(entity)) return true;
        String cadidateVideoAddr = entity.getString("candatevedioaddress");
        return StringUtils.isEmpty(cadidateVideoAddr);
    }

    /**
     * <h3>校验行政区划信息</h3>
     *
     * @param adminDivisionId 行政区划id
     * @return true:验证正确 false:验证错误
     */
    public static boolean checkAdminDivision(String adminDivisionId) {
        // The result starts true only for a non-empty id and turns false for a division below
        // level 2 that is not a city. For example, level 1 with iscity false gives false, level 1
        // with iscity true gives true, and level 3 gives true.
        boolean res = HRStringUtils.isNotEmpty(adminDivisionId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_admindivision");
        DynamicObject adminDivision = helper.loadSingle(adminDivisionId);
        int level = adminDivision.getInt("level");
        if (level < 2 && !adminDivision.getBoolean("iscity")) {
            res = false;
        }
        return res;
    }

    /**
     * 判断地址是否为空
     */
    public boolean isAddressDetailNull(DynamicObject entity) {
        if (Objects.isNull(entity)) return true;
        // Only the presence of the addressdetail reference is tested, not its contents.
        DynamicObject addressDetail = entity.getDynamicObject("addressdetail");
        return addressDetail == null;
    }

    /**
     * 判断面试时间是否早于当前时间
     */
    public boolean isIntvTimeRangeOverCurrent(DynamicObject entity) {
        // A null entity counts as out of range, so callers treat it as an error.
        if (Objects.isNull(entity)) return true;
        long intvStartTime = entity.getLong("intvstarttime");
        long intvEndTime = entity.getLong("intvendtime");
        // Without an interview date the times cannot be placed on the calendar, so no error is
        // raised.
        Date date = entity.getDate("intvdate");
        if (!Objects.isNull(date)) {
            // 转换为日期时间
            Date intvDateTimeStart = IntvDateUtil.getIntvDateTime(date, intvStartTime);
            Date intvDateTimeEnd = IntvDateUtil.getIntvDateTime(date, intvEndTime);
            // 判断时间是否比当前时间早
            return intvDateTimeStart.before(new Date()) || intvDateTimeEnd.before(new Date());
        }
        return false;
    }

    /**
     * 判断面试官组人数是否超过最大上限
     */
    public boolean isIntverOverMaxSize(DynamicObject entity) {
        // A null entity is treated as over the limit. The test is strict, so 10 interviewers pass
        // and 11 fail.
        if (Objects.isNull(entity)) return true;
        DynamicObjectCollection intverList = entity.getDynamicObjectCollection("intver");
        return intverList.size() > 10;
    }

    /**
     * 消息通知校验，接收消息
     * 如果接待人勾选了电子邮件
     * 候选人，如果勾选了邮件和手机信息
     * 面试官，如果勾选了邮件和手机信息
     */
    private void mustPhoneOREmail(ExtendedDataEntity dataEntity, DynamicObject ent) {
        //获取面试通知消息候选人接收选项
        boolean noticeCandidate = ent.getBoolean("noticecopiedperson");
        // These checkbox flags are only provisional; the channel checks below can switch them off.
        boolean candidateEmail = ent.getBoolean("candchkmailsend");
        boolean candidateSms = ent.getBoolean("candchksmssend");


        //获取面试通知消息接待人接收选项
        boolean copiNotice = ent.getBoolean("noticereceptionist");
        boolean copiEmail = ent.getBoolean("recechkmailsend");
        //获取面试通知消息面试官接收选项
        boolean intvNotice = ent.getBoolean("noticeinterviewer");
        boolean intvEmail = ent.getBoolean("intvchkmailsend");
        boolean intvSms = ent.getBoolean("intvchksmssend");
        DynamicObjectCollection candidateChannels = ent.getDynamicObjectCollection("msgchannel");
        // A ticked box with no matching configured channel is treated as unticked. For example,
        // candchkmailsend set but no "email" category in msgchannel means the candidate email is
        // not checked.
        if (!containsChannel(candidateChannels, "email")) {
            candidateEmail = false;
        }
        if (!containsChannel(candidateChannels, "shortMsg")) {
            candidateSms = false;
        }

        // Interviewer channels come from msgchannel1. The receptionist email flag is not filtered
        // by any channel.
        DynamicObjectCollection intvChannels = ent.getDynamicObjectCollection("msgchannel1");
        if (!containsChannel(intvChannels, "email")) {
            intvEmail = false;
        }
        if (!containsChannel(intvChannels, "shortMsg")) {
            intvSms = false;
        }

        // Keyed by the CfgMsgRecvType base data id, holding one list of messages per recipient
        // type.
        Map<String, List<String>> showResultListMap = new HashMap<>(3);
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        if (noticeCandidate) {
            List<String> candidateList = Lists.newArrayList();
            // 候选人邮箱手机号
            DynamicObject appfile = dynamicObject.getDynamicObject("appfile");
            // Contact details come from the first AppFileUser returned. An empty list leaves phone
            // and email as "", so any enabled check reports them as missing.
            List<AppFileUser> list = ArgIntvHelper.INSTANCE.getOneAppFileForIntv(appfile.getLong("id"));
            String phone = "";
            String groupCandidateEmail = "";
            if (!CollectionUtils.isEmpty(list)) {
                phone = list.get(0).getPhone();
                groupCandidateEmail = list.get(0).getEmail();
            }
            // The candidate's display name is read through the dotted path stdrsm.name.
            String appfileName = appfile.getString("stdrsm.name");
            if (candidateEmail && HRStringUtils.isBlank(groupCandidateEmail)) {
                candidateList.add(setErrorEmailOrPhoneMessage(CfgMsgRecvType.CANDIDATE.getBaseDataId(), "1", appfileName));
            }
            if (candidateSms && HRStringUtils.isBlank(phone)) {
                candidateList.add(setErrorEmailOrPhoneMessage(CfgMsgRecvType.CANDIDATE.getBaseDataId(), "2", appfileName));
            }
            if (!org.apache.commons.collections.CollectionUtils.isEmpty(candidateList)) {
                newOrUpdate(showResultListMap, candidateList, CfgMsgRecvType.CANDIDATE.getBaseDataId());
            }
        }
        if (intvNotice) {
            List<String> interviewList = Lists.newArrayList();
            // 面试官邮箱手机号
            DynamicObjectCollection intvInterviewers = dynamicObject.getDynamicObjectCollection("intver");
            // Copied into effectively final locals so the lambda below can read them.
            boolean finalIntvEmail = intvEmail;
            boolean finalIntvSms = intvSms;
            intvInterviewers.forEach(intvInterviewer -> {
                DynamicObject bosUserObj = intvInterviewer.getDynamicObject("fbasedataid");

                // Each interviewer's user record is loaded by the id in fbasedataid, and the name,
                // email and phone are read from it. Each missing item adds one message per
                // interviewer.
                DynamicObject bosUser = BosUserServiceHelper.getInstance().getUser(bosUserObj.getLong("id"));
                String interviewerName = bosUser.getString("name");
                String interviewerEmail = bosUser.getString("email");
                String interviewerPhone = bosUser.getString("phone");
                if (finalIntvEmail && HRStringUtils.isBlank(interviewerEmail)) {
                    interviewList.add(setErrorEmailOrPhoneMessage(CfgMsgRecvType.INTERVIEWER.getBaseDataId(), "1", interviewerName));
                }
                if (finalIntvSms && HRStringUtils.isBlank(interviewerPhone)) {
                    interviewList.add(setErrorEmailOrPhoneMessage(CfgMsgRecvType.INTERVIEWER.getBaseDataId(), "2", interviewerName));
                }

            });
            if (!org.apache.commons.collections.CollectionUtils.isEmpty(interviewList)) {
                newOrUpdate(showResultListMap, interviewList, CfgMsgRecvType.INTERVIEWER.getBaseDataId());
            }
        }
        // The receptionist is only checked when both the notice and email flags are set. The field
        // itself must be non-blank; no contact detail of the receptionist is examined.
        if (copiNotice && copiEmail && HRStringUtils.isBlank(ent.getString("receptionist"))) {
            String errorMessage = ResManager.loadKDString("接待人为空。", "ArgIntvValidator_12", "tsc-tsirm-opplugin");
            newOrUpdate(showResultListMap, Lists.newArrayList(errorMessage), CfgMsgRecvType.RECEIVER.getBaseDataId());

        }
        // With nothing missing, no warning is added.
        if (showResultListMap.isEmpty()) {
            return;
        }
        List<String> candateList = showResultListMap.get(CfgMsgRecvType.CANDIDATE.getBaseDataId());
        List<String> interviewerList = showResultListMap.get(CfgMsgRecvType.INTERVIEWER.getBaseDataId());
        List<String> receiverList = showResultListMap.get(CfgMsgRecvType.RECEIVER.getBaseDataId());
        List<String> errorMessage = Lists.newArrayList();
        // Messages are combined in a fixed order of candidate, interviewer, then receptionist;
        // absent lists are skipped by addMessage.
        addMessage(errorMessage, candateList, interviewerList, receiverList);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(errorMessage)) {
            return;
        }
        // All messages are joined with CRLF into one text and added as a warning, not an error.
        String message = String.join("\r\n", errorMessage);
        this.addWarningMessage(dataEntity, message);

    }

    private boolean containsChannel(DynamicObjectCollection channels, String channelCategory) {
        // A null or empty collection matches no category, which disables both email and SMS for
        // that recipient group.
        if (channels == null || channels.isEmpty()) {
            return false;
        }
        for (DynamicObject channel : channels) {
            DynamicObject basedata = channel.getDynamicObject("fbasedataid");

            // Matching uses the category of the referenced base data; rows whose fbasedataid is
            // null are skipped.
            if (basedata != null && channelCategory.equals(basedata.getString("category"))) {
                return true;
            }
        }
        return false;
    }

    @SafeVarargs
    private final void addMessage(List<String> errorMessageList, List<String>... lists) {
        // Null or empty lists are ignored, and items are appended in the order the lists are
        // given.
        Arrays.stream(lists).forEach(list -> {
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(list)) {
                errorMessageList.addAll(list);
            }

        });
    }

    private void newOrUpdate(Map<String, List<String>> showResultListMap, List<String> errorInfoList, String key) {
        // Merges the new messages into whatever is already stored under the key.
        List<String> currentList = showResultListMap.get(key);
        if (CollectionUtils.isEmpty(currentList)) {
            currentList = Lists.newArrayList();
        }
        currentList.addAll(errorInfoList);
        //去重
        Set<String> removeDupSet = Sets.newHashSet(currentList);
        showResultListMap.put(key, Lists.newArrayList(removeDupSet));

    }

    /**
     * 根据人员类型及错误类型（邮件不存在/手机号码不存在）动态设置错误消息
     *
     * @param type 错误类型
     * @return 错误消息
     */
    private String setErrorEmailOrPhoneMessage(String personType, String type, String name) {
        // Type "1" means a missing email and "2" a missing phone. Any other pair of person type
        // and error type falls through to "", but the callers only pass "1" or "2" with the
        // candidate or interviewer type.
        if (CfgMsgRecvType.CANDIDATE.getBaseDataId().equals(personType)) {
            if ("1".equals(type)) {
                return ResManager.loadKDString("候选人“{0}”的邮箱为空。", "ArgIntvValidator_13", "tsc-tsirm-opplugin", name);
            } else if ("2".equals(type)) {
                return ResManager.loadKDString("候选人“{0}”的手机号码为空。", "ArgIntvValidator_14", "tsc-tsirm-opplugin", name);
            }
        }
        if (CfgMsgRecvType.INTERVIEWER.getBaseDataId().equals(personType)) {
            if ("1".equals(type)) {
                return ResManager.loadKDString("面试官“{0}”的邮箱为空。", "ArgIntvValidator_15", "tsc-tsirm-opplugin", name);
            } else if ("2".equals(type)) {
                return ResManager.loadKDString("面试官“{0}”的手机号码为空。", "ArgIntvValidator_16", "tsc-tsirm-opplugin", name);
            }
        }
        return "";
    }

}
