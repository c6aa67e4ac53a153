/*
 * Refreshes an employee CV from person information inside the operation transaction. The CV id
 * comes from the first data entity and the assignment id comes from the "assignment" option
 * variable. An unsuccessful result is logged and cancels the operation rather than throwing.
 */
package kd.tsc.tsirm.opplugin.web.cv;

import com.google.common.collect.Lists;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.application.service.IEmpCVApplicationService;
import kd.tsc.tsirm.common.constants.PositionConstants;

public final class Emp2EmpCVDataSynOp extends HRDataBaseOp implements PositionConstants, HRBaseConstants {

    private static final Log logger = LogFactory.getLog(Emp2EmpCVDataSynOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(Lists.newArrayList("vid"));
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first entity is used, so any others in the batch are ignored, and an empty
        // batch throws ArrayIndexOutOfBoundsException.
        final long cvId = e.getDataEntities()[0].getLong("id");
        // The assignment variable must parse as a long, or NumberFormatException aborts the
        // operation.
        final long assignmentId = Long.parseLong(getOption().getVariableValue("assignment"));
        OperationResult result = IEmpCVApplicationService.getInstance().updateCVFormPersonInfo(cvId, assignmentId);
        if (!result.isSuccess()) {
            logger.error(result.getMessage());
            e.setCancelOperation(true);
        }

    }

}
