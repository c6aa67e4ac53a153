/*
 * Save plugin for written exam scores: inside the operation transaction it passes the saved
 * entities to ExamDomainService.updateLatestExam, adding no validators beyond the base class's.
 */
package kd.tsc.tsirm.opplugin.web.exam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.intv.service.ExamDomainService;

/**
 * note：笔试成绩提交保存插件
 *
 */
public final class ExamWrittenSaveOp extends HRDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		super.onAddValidators(evt);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		String operationKey = args.getOperationKey();
		// Any other operation key bound to this plugin changes nothing in the transaction.
		if ("save".equals(operationKey)) {
			DynamicObject[] dataEntities = args.getDataEntities();
			ExamDomainService.updateLatestExam(dataEntities);
		}
	}
}
