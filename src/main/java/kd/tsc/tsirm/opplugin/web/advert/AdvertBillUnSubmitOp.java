/*
 * Handles unsubmit for advert bills on the generic HR base operation. It adds no validators and
 * changes no fields of its own. Its only effect comes after the transaction, when it passes the
 * bill ids to the same detail-helper call the submit operation uses, but with "A" for both status
 * codes.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * @Description: 职位发布单反提交
 */
public final class AdvertBillUnSubmitOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AdvertBillUnSubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        // Only the parent's validators apply here, unlike submit, which adds two of its own.
        super.onAddValidators(evt);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        // Ids are taken from each entity's "id" field in array order. The helper receives the
        // whole list in one call rather than one call per bill.
        List<Long> advertBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toList());
        AdvertDetailExDataHelper.getInstance().updateApproveStatusByApprovalIdsWhenAgain(advertBillIds, "A", "A");
    }
}
