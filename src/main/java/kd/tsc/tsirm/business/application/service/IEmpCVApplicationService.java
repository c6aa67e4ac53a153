/*
 * Declares employee CV operations and hands out the shared implementation through getInstance. The
 * delivery record made by deliveryCV is the input of saveCandidateCV, which turns it into a
 * candidate CV, a contact record and an application file. The query methods look up CVs, delivery
 * records and the application files that deliveries produced.
 */
package kd.tsc.tsirm.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tsc.tsirm.business.application.service.impl.EmpCVApplicationServiceImpl;

/**
 * @Description 员工简历应用服务：应聘投递、保存候选人数据、从人员信息同步简历
 */
public interface IEmpCVApplicationService {

    static IEmpCVApplicationService getInstance() {
        return EmpCVApplicationServiceImpl.getInstance();
    }

    /**
     * 员工简历投递到职位的招聘广告，返回投递记录；简历、职位或广告不存在时返回 null
     */
    DynamicObject deliveryCV(long empCvId, long positionId, long advertId);

    /**
     * 按投递记录保存候选人数据（候选人简历、联系方式、申请档案），返回申请档案；投递记录为空时返回 null
     */
    DynamicObject saveCandidateCV(DynamicObject deliveryRecord);

    /**
     * 按任职经历从人员信息刷新员工简历
     */
    OperationResult updateCVFormPersonInfo(long cvId, long assignmentId);

    /**
     * 员工简历，不存在时返回 null
     */
    DynamicObject getEmpCVDyById(long empCvId);

    /**
     * 该简历投递该广告的投递记录
     */
    DynamicObject[] getDeliveryRecordByCvIdAndAdvertId(long empCvId, long advertId);

    /**
     * 该员工投递该广告生成的申请档案，最新的在前
     */
    DynamicObject[] getDeliveryAppfileByEmpIdAndAdvertId(long empId, long advertId);
}
