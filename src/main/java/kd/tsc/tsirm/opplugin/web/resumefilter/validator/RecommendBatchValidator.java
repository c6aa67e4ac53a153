/*
 * Checks each batch recommendation for presentees who cannot be reached over the channels picked
 * in "msgchannel". For the email and short-message channels it asks ResumeFilterHelper for a
 * space-separated string of presentee entries that lack that contact. Each entry becomes its own
 * warning rather than a fatal error. A channel that is not selected is never checked.
 */
package kd.tsc.tsirm.opplugin.web.resumefilter.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.recommend.ResumeFilterHelper;

/**
 * 人才推荐-批量推荐-校验器
 */
public class RecommendBatchValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Each entity is checked on its own, and its warnings attach to that entity only.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.doValidate(dataEntity);
        }
    }

    private void doValidate(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObjectCollection presenteeList = entity.getDynamicObjectCollection("presentee");
        DynamicObjectCollection msgChannels = entity.getDynamicObjectCollection("msgchannel");

        ResumeFilterHelper resumeFilterHelper = ResumeFilterHelper.getInstance();
        // 1.检查用户的邮箱、手机是否为空
        // 1.1 邮箱
        if (this.containsMsgChannel(msgChannels, "email")) {
            // An empty result means every presentee has an email, so no warning is added.
            String presenteeWithoutEmail = resumeFilterHelper.getPresenteeWithoutEmail(presenteeList);
            if (HRStringUtils.isNotEmpty(presenteeWithoutEmail)) {
                String message = ResManager.loadKDString("的邮箱为空", "RecommendBatchValidator_1", "tsc-tsirm-opplugin");
                // 多个中间使用空格分隔，split切割
                String[] presenteeEmailArr = presenteeWithoutEmail.split(" ");
                // Splitting on a single space yields empty pieces for doubled or leading spaces,
                // e.g. "A  B" gives "A", "", "B"; the empty check below drops the blank so only
                // two warnings are raised.
                for (String presenteeEmail : presenteeEmailArr) {
                    if (HRStringUtils.isNotEmpty(presenteeEmail)) {
                        // Warning text is the entry followed by the localized suffix, e.g. "A"
                        // plus the email-empty text.
                        this.addWarningMessage(dataEntity, presenteeEmail + message);
                    }
                }
            }
        }

        // 1.2 手机
        if (this.containsMsgChannel(msgChannels, "shortMsg")) {
            // Mirrors the email branch, using the phone lookup and its own message key.
            String presenteeWithoutPhone = resumeFilterHelper.getPresenteeWithoutPhone(presenteeList);
            if (HRStringUtils.isNotEmpty(presenteeWithoutPhone)) {
                String message = ResManager.loadKDString("的手机号为空", "RecommendBatchValidator_2", "tsc-tsirm-opplugin");
                // 多个中间使用空格分隔，split切割
                String[] presenteePhoneArr = presenteeWithoutPhone.split(" ");
                for (String presenteePhone : presenteePhoneArr) {
                    if (HRStringUtils.isNotEmpty(presenteePhone)) {
                        this.addWarningMessage(dataEntity, presenteePhone + message);
                    }
                }
            }
        }
    }

    /**
     * Scans the multi-select rows, where each row's "fbasedataid" holds the referenced channel,
     * and returns true on the first whose "category" equals the given value. A null or empty
     * collection returns false, which turns off the matching check entirely. Rows with no
     * referenced base data are skipped.
     */
    private boolean containsMsgChannel(DynamicObjectCollection msgChannels, String channelCategory) {
        if (msgChannels == null || msgChannels.isEmpty()) {
            return false;
        }
        for (DynamicObject msgChannel : msgChannels) {
            DynamicObject basedata = msgChannel.getDynamicObject("fbasedataid");
            if (basedata != null && channelCategory.equals(basedata.getString("category"))) {
                return true;
            }
        }
        return false;
    }
}
