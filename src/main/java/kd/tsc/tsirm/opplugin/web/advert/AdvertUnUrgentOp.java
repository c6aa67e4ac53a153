/*
 * Removes the urgent mark from published adverts. After AdvertUnUrgentValidator has run, the
 * transaction hook reloads the full detail records for the selected ids. Each record is flagged
 * not urgent, with its urgent user and start time cleared and its end time set to one shared
 * timestamp, and the records are then saved. It mirrors AdvertUrgentOp's fields, just as
 * AdvertUnTopOp does for top.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertUnUrgentValidator;

/**
 * 取消紧急
 */
public final class AdvertUnUrgentOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AdvertUnUrgentOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdvertUnUrgentValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 入参
        DynamicObject[] dataEntities = args.getDataEntities();
        Long[] ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).toArray(Long[]::new);
        // 查询完整的单据
        DynamicObject[] dbDataEntities = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
        // One timestamp for the batch, so all records share the same urgent end time.
        Date operationTime = new Date();
        // 处理结果
        for (DynamicObject dataEntity : dbDataEntities) {
            // 处理紧急数据
            dataEntity.set("isurgent", false);
            // User and start time are cleared. For example, a record made urgent at 09:00 and
            // cleared at 11:00 ends with start null and end 11:00.
            dataEntity.set("urgentuser", null);
            dataEntity.set("urgentstarttime", null);
            // Written for every reloaded record, because this loop applies no isurgent check,
            // unlike the one in AdvertStopOp.
            dataEntity.set("urgentendtime", operationTime);
        }
        // 保存结果
        AdvertDetailExDataHelper.getInstance().saveAdvertDetail(Lists.newArrayList(dbDataEntities));
    }
}
