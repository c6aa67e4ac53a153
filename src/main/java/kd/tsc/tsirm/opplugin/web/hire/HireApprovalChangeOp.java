/*
 * Change operation on hire approval bills: it asks for the employee, transfer status, change bill
 * number, change category and app file fields to be loaded, then in the transaction passes all
 * bills in one batch to HireApprovalDomainService.batchSyncTransferStatus.
 */
package kd.tsc.tsirm.opplugin.web.hire;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsirm.business.domain.hire.service.HireApprovalDomainService;

public final class HireApprovalChangeOp extends HRCoreBaseBillOp {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {

		args.getFieldKeys().add("employee");
		args.getFieldKeys().add("cbochgstatus");
		args.getFieldKeys().add("txtchgbillno");
		args.getFieldKeys().add("cbochgcategory");
		args.getFieldKeys().add("appfile");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		//同步转正相关状态
		HireApprovalDomainService.batchSyncTransferStatus(dataEntities);
	}
}
