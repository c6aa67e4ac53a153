/*
 * After the transaction ends, every record of the operation is passed as one list to
 * ArgIntvDomainServiceImpl.updateTotalResult, which updates the interviews' total result.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsirm.business.domain.intv.service.IArgIntvDomainService;
import kd.tsc.tsirm.business.domain.intv.service.impl.ArgIntvDomainServiceImpl;

public final class ArgIntvUpdateTotalResultOp extends HRDataBaseOp{
    /**
     * 更新面试总结果
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs evt) {
        DynamicObject[] dataEntities = evt.getDataEntities();
        // A null or empty batch returns here, so updateTotalResult is never called with an empty
        // list.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        IArgIntvDomainService iArgIntvDomainService = new ArgIntvDomainServiceImpl();
        iArgIntvDomainService.updateTotalResult(Arrays.stream(dataEntities).collect(Collectors.toList()));
    }

}
