/*
 * Stops published adverts. The "position" field is added to the loaded keys and
 * AdvertStopValidator is registered. Inside the transaction, the full detail records are reloaded
 * by id; each gets status "D" and a stop time, and any active top or urgent flag is switched off
 * with its period closed. The records are then saved. After the transaction, the operation's own
 * entities, which carry position, go to calculatePosAdvNum.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;
import kd.tsc.tsirm.business.domain.advert.service.AdvertTplExDataHelper;
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertStopValidator;

/**
 * 停止发布
 */
public final class AdvertStopOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AdvertStopOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads position onto the operation's entities. Those entities, not the reloaded detail
        // records, are what afterExecuteOperationTransaction passes to calculatePosAdvNum.
        e.getFieldKeys().add("position");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdvertStopValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 入参
        DynamicObject[] dataEntities = args.getDataEntities();
        Long[] ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).toArray(Long[]::new);
        // 查询完整的单据
        DynamicObject[] dbDataEntities = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
        // One timestamp shared by the top and urgent end times of every record in the batch.
        Date now = new Date();
        // 处理结果
        for (DynamicObject dataEntity : dbDataEntities) {
            // The status code "D" is written as given. The stop time comes from its own new Date
            // rather than from now.
            dataEntity.set("advertstatus", "D");
            dataEntity.set("stoptime", new Date());
            // 取消置顶
            if (dataEntity.getBoolean("istop")) {
                dataEntity.set("istop", false);
                dataEntity.set("topstarttime", null);
                dataEntity.set("topendtime", now);
            }
            // 取消紧急
            if (dataEntity.getBoolean("isurgent")) {
                dataEntity.set("isurgent", false);
                dataEntity.set("urgentstarttime", null);
                dataEntity.set("urgentendtime", now);
            }
        }
        // 保存
        AdvertDetailExDataHelper.getInstance().saveAdvertDetail(Lists.newArrayList(dbDataEntities));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] advertEntities = args.getDataEntities();
        // Runs after the transaction, by which point the stopped detail records have already been
        // saved.
        AdvertTplExDataHelper.getInstance().calculatePosAdvNum(advertEntities);
    }
}
