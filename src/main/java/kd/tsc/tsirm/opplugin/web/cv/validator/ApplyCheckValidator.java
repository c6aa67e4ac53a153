/*
 * Checks a single job application before it goes ahead. The CV, position and advert ids come from
 * operation option variables. The position must exist with OPEN or STOP status. A second
 * application to the same advert is refused unless the first app file found has a status that
 * allows reapplying. The CV's employee must also pass a certification check. Every error is
 * attached to the first data entity only.
 */
package kd.tsc.tsirm.opplugin.web.cv.validator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.application.service.IEmpCVApplicationService;
import kd.tsc.tsirm.business.license.TSIRMCertCommonHelper;
import kd.tsc.tsirm.common.enums.AppFileStatusEnum;
import kd.tsc.tsirm.common.enums.PositionStatusEnum;
import kd.tsc.tsrbd.business.domain.CommonDomain;

/*
 * @Description: 招聘管理云-校验逻辑
 */
public class ApplyCheckValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // Base validation runs first, and the checks below still run whatever it reported.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no entities nothing is checked; otherwise the cvid, positionId and advertId option
        // variables must hold numeric text, because Long.parseLong throws on a missing or
        // non-numeric value.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //校验重复应聘
        OperateOption option = getOption();
        //求职ID
        long empCvId = Long.parseLong(option.getVariableValue("cvid"));
        // The CV's employee.id is reused for the app file lookup and for the certification check.
        DynamicObject empCVDy = IEmpCVApplicationService.getInstance().getEmpCVDyById(empCvId);
        long empId = empCVDy.getLong("employee.id");
        //职位ID
        long positionId = Long.parseLong(option.getVariableValue("positionId"));
        //发布广告ID
        long advertId = Long.parseLong(option.getVariableValue("advertId"));
        CommonDomain commonDomain=new CommonDomain("tsirm_position");
        QFilter idFilter = new QFilter("id", "=", positionId);
        QFilter statusFilter = new QFilter("positionstatus", "in", Arrays.asList(PositionStatusEnum.OPEN.getValue(),PositionStatusEnum.STOP.getValue()));
        // Rows come back only when the id matches and the status is OPEN or STOP, so an unknown id
        // and any other status both give an empty result.
        DynamicObject[] query = commonDomain.query("id",new QFilter[]{idFilter,statusFilter});
        if (query == null || query.length == 0){
            //如果为空，则职位已经变更状态，不是开启或者暂停，系统提示：职位暂时无法应聘，看看其他机会吧！
            String message = ResManager.loadKDString("当前职位暂时无法应聘，看看其他机会吧！", "ApplyCheckValidator_0", "tsc-tsirm-opplugin");
            this.addFatalErrorMessage(dataEntities[0], message);
            // Returning here skips the duplicate and certification checks.
            return;
        }
        DynamicObject[] recordArr =  IEmpCVApplicationService.getInstance().getDeliveryRecordByCvIdAndAdvertId(empCvId,advertId);
        // A delivery record for this CV and advert marks an earlier application; with none, the
        // duplicate check is skipped.
        if(recordArr != null && recordArr.length > 0) {
            DynamicObject[] appfileDyArr =  IEmpCVApplicationService.getInstance().getDeliveryAppfileByEmpIdAndAdvertId(empId,advertId);
            // Which file counts as first depends on the order the service returns them in.
            List<String> canApplyAgainAppFileList = Arrays.asList(
                    AppFileStatusEnum.OUT.getValue(),
                    AppFileStatusEnum.ENDEMP.getValue(),
                    AppFileStatusEnum.EXPIRED.getValue());
            //如果没有应聘档案，说明投递时候报错了，可以再次应聘
            //如果第一条招聘档案的状态为可再次应聘的状态，则可以再次应聘
            if (appfileDyArr == null || appfileDyArr.length == 0
                    || !canApplyAgainAppFileList.contains(appfileDyArr[0].getString("filestatus"))) {
                //不可重复应聘，直接报错，系统提示：该职位已应聘，请勿重复应聘。
                String message = ResManager.loadKDString("该职位已应聘，请勿重复应聘。", "ApplyCheckValidator_1", "tsc-tsirm-opplugin");
                // No return follows, so the certification check still runs and can add a second
                // fatal message.
                this.addFatalErrorMessage(dataEntities[0], message);
            }
        }
        // 劳务认证
        Map<String,Object> certRstMap=TSIRMCertCommonHelper.verifyCertByEmployeeIds("2+TXFE9NU13A","tsirm_employeersm",
                Lists.newArrayList(empId));
        // Only the STATE values FORBID and FAIL block the operation, using the MSG text from the
        // same map; any other state, including a missing one, passes.
        String state=(String)certRstMap.get("STATE");
        if("FORBID".equals(state) || "FAIL".equals(state)){
            String message=(String)certRstMap.get("MSG");
            this.addFatalErrorMessage(dataEntities[0],message);
        }
    }
}
