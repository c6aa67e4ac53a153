/*
 * Warns before a message push when a selected email or short message channel cannot reach a
 * person. For each data entity with channels chosen, it reads app file ids from the appfileIds
 * JSON option and loads those files. It then looks up each person's contact record by the file's
 * stdrsm id and adds a warning for a blank email or phone. Only warnings are raised, never fatal
 * errors.
 */
package kd.tsc.tsirm.opplugin.web.exam.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class MessagePushValidator extends HRDataBaseValidator {
    private static final Log logger = LogFactory.getLog(MessagePushValidator.class);
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.entityKey = "tsirm_messagepush";
    }

    public String getEntityKey() {
        return this.entityKey;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Null or empty input adds no messages.
        if (dataEntities != null && dataEntities.length != 0) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                doValidate(dataEntity);
            }

        }
    }

    private void doValidate(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObjectCollection msgChannels = entity.getDynamicObjectCollection("msgchannel");

        // Entities with no channel selected are not checked.
        if (msgChannels != null && !msgChannels.isEmpty()){

            String appfileIdsJson = getOption().getVariableValue("appfileIds");

            if (HRStringUtils.isBlank(appfileIdsJson)) {
                return;
            }

            // The option holds a JSON array of longs, e.g. "[101,102]" gives [101, 102]; it is
            // operation-wide, so every entity re-parses it and checks the same files.
            List<Long> appfileIds = JSON.parseObject(appfileIdsJson, new TypeReference<List<Long>>(){});

            if (appfileIds != null && !appfileIds.isEmpty()) {

                boolean checkEmail = containsChannel(msgChannels, "email");
                boolean checkSms = containsChannel(msgChannels, "shortMsg");

                // Only the email and shortMsg categories need contact data; any other channels
                // alone end the check.
                if (!checkEmail && !checkSms) {
                    return;
                }

                HRBaseServiceHelper appfileHelper = new HRBaseServiceHelper("tsirm_appfile");
                DynamicObject[] appfileDyc = appfileHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", appfileIds)});
                for (DynamicObject appfileDy : appfileDyc) {
                    String name = appfileDy.getString("stdrsm.name");

                    // One contact query runs per app file, and a missing contact record counts as
                    // both a missing email and a missing phone.
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("tsirm_percontact");
                    QFilter stdrsmQfilter = new QFilter("tsirmemployee", "=", appfileDy.getLong("stdrsm.id"));
                    DynamicObject percontactDy = helper.loadOne("id, phone, peremail", new QFilter[]{stdrsmQfilter});

                    if (checkEmail && (percontactDy == null || HRStringUtils.isBlank(percontactDy.getString("peremail")))) {
                        addWarningMessage(dataEntity, name + "的邮箱为空");
                    }

                    // Both warnings can be added for the same person when both channels are
                    // selected.
                    if (checkSms && (percontactDy == null || HRStringUtils.isBlank(percontactDy.getString("phone")))) {
                        addWarningMessage(dataEntity, name + "的手机号为空");
                    }
                }
            }
        }
    }

    /**
     * True when any channel's fbasedataid base data has exactly the given category; entries
     * without base data are skipped.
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
