/*
 * Refreshes published adverts. After AdvertRefreshValidator has run, the transaction hook reloads
 * the full detail records for the selected ids, stamps each with one shared refresh time and saves
 * them through the detail helper. Only the reloaded records are changed and saved. The operation's
 * own entities serve just as a source of ids.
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
import kd.tsc.tsirm.opplugin.web.advert.validator.AdvertRefreshValidator;

/**
 * 发布刷新
 */
public final class AdvertRefreshOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AdvertRefreshOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdvertRefreshValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 入参
        DynamicObject[] dataEntities = args.getDataEntities();
        // Only the ids are taken from the operation's entities. The complete records come from
        // queryAdvertDetail on the next line.
        Long[] ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).toArray(Long[]::new);
        // 查询完整的单据
        DynamicObject[] dbDataEntities = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
        // Taken once before the loop, so every record in one batch gets the same refresh time.
        Date refreshTime = new Date();
        // 处理结果
        for (DynamicObject dataEntity : dbDataEntities) {
            // Only records returned by the query are stamped. An id with no matching record is
            // simply not refreshed or saved.
            dataEntity.set("refreshtime", refreshTime);
        }
        // 保存
        AdvertDetailExDataHelper.getInstance().saveAdvertDetail(Lists.newArrayList(dbDataEntities));
    }
}
