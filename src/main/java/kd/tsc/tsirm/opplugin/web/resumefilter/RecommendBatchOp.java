/*
 * Runs the batch talent recommendation operation. It registers RecommendBatchValidator so
 * missing-contact warnings are raised before the transaction starts. Inside the transaction it
 * reads a JSON list of application file ids from the operation variable "appFileIds" and saves
 * recommendation records for them through ResumefilterBusinessHelper.save. The ids of the saved
 * records are then written back as JSON into the variable "filterRecommendIds" for whoever reads
 * the operation result.
 */
package kd.tsc.tsirm.opplugin.web.resumefilter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.resumefilter.ResumefilterBusinessHelper;
import kd.tsc.tsirm.opplugin.web.resumefilter.validator.RecommendBatchValidator;

/**
 * 人才推荐-批量推荐
 */
public final class RecommendBatchOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the validators added by the base class before adding the batch-recommendation one.
        super.onAddValidators(e);
        e.addValidator(new RecommendBatchValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only the first data entity is used; any further entities in the same call are ignored.
        DynamicObject dataEntity = dataEntities[0];
        String appFileIdsJson = this.getOption().getVariableValue("appFileIds");
        // With a missing or empty variable nothing is saved and "filterRecommendIds" is never set.
        if (appFileIdsJson == null || appFileIdsJson.isEmpty()) {
            return;
        }
        // For example "[101,102]" becomes the list 101, 102.
        List<Long> appFileIds = JSON.parseArray(appFileIdsJson, Long.class);
        DynamicObject[] filterRecommend = ResumefilterBusinessHelper.save(dataEntity, appFileIds);
        // When save returns null or an empty array the output variable stays unset, so readers
        // must handle its absence.
        if (filterRecommend != null && filterRecommend.length > 0) {
            List<Long> filterRecommendIds = new ArrayList<>(filterRecommend.length);
            for (DynamicObject recommend : filterRecommend) {
                filterRecommendIds.add(recommend.getLong("id"));
            }
            // For example saved ids 7 and 8 become the string "[7,8]".
            this.getOption().setVariableValue("filterRecommendIds", JSON.toJSONString(filterRecommendIds));
        }
    }
}
