/*
 * Marks published adverts as urgent. After AdvertUrgentValidator has run, the transaction hook
 * reloads the full detail records for the selected ids. Each record is flagged urgent, with the
 * current user and a shared start time recorded and the end time cleared, and the records are then
 * saved. AdvertUnUrgentOp and AdvertStopOp later close this period by clearing the start time and
 * setting the end time.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertUrgentValidator;

/**
 * 发布紧急
 */
public final class AdvertUrgentOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AdvertUrgentOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdvertUrgentValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 入参
        DynamicObject[] dataEntities = args.getDataEntities();
        Long[] ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).toArray(Long[]::new);
        // 查询完整的单据
        DynamicObject[] dbDataEntities = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
        // Read once from the request context, so every record in the batch records the same acting
        // user.
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        // One timestamp for the whole batch, used as the urgent start time.
        Date operationTime = new Date();
        // 处理结果
        for (DynamicObject dataEntity : dbDataEntities) {
            // 发布紧急
            dataEntity.set("isurgent", true);
            dataEntity.set("urgentuser", currUserId);
            dataEntity.set("urgentstarttime", operationTime);
            // Clearing the end time leaves the period open. For example, a record made urgent at
            // 09:00 holds start 09:00 and end null until an un-urgent or stop sets the end.
            dataEntity.set("urgentendtime", null);
        }
        // 保存结果
        AdvertDetailExDataHelper.getInstance().saveAdvertDetail(Lists.newArrayList(dbDataEntities));
    }
}
