/*
 * Removes the top mark from published adverts. After AdvertUnTopValidator has run, the transaction
 * hook reloads the full detail records for the selected ids. Each record is flagged not top, with
 * its top user and start time cleared and its end time set to one shared timestamp, and the
 * records are then saved. These fields mirror the ones AdvertTopOp sets.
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
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertUnTopValidator;

/**
 * 取消置顶
 */
public final class AdvertUnTopOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AdvertUnTopOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdvertUnTopValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 入参
        DynamicObject[] dataEntities = args.getDataEntities();
        Long[] ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).toArray(Long[]::new);
        // 查询完整的单据
        DynamicObject[] dbDataEntities = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
        // Taken once, so all records in a batch share the same top end time.
        Date operationTime = new Date();
        // 处理结果
        for (DynamicObject dataEntity : dbDataEntities) {
            // 处理置顶数据
            dataEntity.set("istop", false);
            // User and start time are both cleared, not kept as history. For example, a record
            // topped at 10:00 and untopped at 12:00 ends with start null and end 12:00.
            dataEntity.set("topuser", null);
            dataEntity.set("topstarttime", null);
            // Set for every reloaded record, including any that were not top before, because this
            // loop applies no istop check, unlike the one in AdvertStopOp.
            dataEntity.set("topendtime", operationTime);
        }
        // 保存结果
        AdvertDetailExDataHelper.getInstance().saveAdvertDetail(Lists.newArrayList(dbDataEntities));
    }
}
