/*
 * Handles an employee applying to a position with a stored CV. deliveryCV checks that the CV,
 * position and advert exist and saves a delivery record; saveCandidateCV then reuses or creates
 * the employee's candidate CV, refreshes its contact record and creates a new in-process
 * application file tied to the delivery. updateCVFormPersonInfo refreshes the CV from the person
 * behind an assignment, and the query methods read CVs, deliveries and the files they produced.
 */
package kd.tsc.tsirm.business.application.service.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.business.application.service.IEmpCVApplicationService;
import kd.tsc.tsirm.common.enums.AppFileStatusEnum;

/**
 * @Description 员工简历应用服务的实现
 */
public final class EmpCVApplicationServiceImpl implements IEmpCVApplicationService {

    /** 人员信息同步到员工简历、员工简历带到候选人简历的字段 */
    private static final List<String> PERSON_FIELDS = Arrays.asList("name", "gender", "birthday", "phone");

    private static final EmpCVApplicationServiceImpl INSTANCE = new EmpCVApplicationServiceImpl();

    /**
     * One helper per entity, fixed for the life of the singleton; entities used once per call are
     * reached through new helpers inside the methods.
     */
    private final HRBaseServiceHelper empCvHelper = new HRBaseServiceHelper("tsirm_employeersm");
    private final HRBaseServiceHelper deliveryHelper = new HRBaseServiceHelper("tsirm_deliveryrecord");
    private final HRBaseServiceHelper stdRsmHelper = new HRBaseServiceHelper("tsirm_stdrsm");
    private final HRBaseServiceHelper perContactHelper = new HRBaseServiceHelper("tsirm_percontact");
    private final HRBaseServiceHelper appFileHelper = new HRBaseServiceHelper("tsirm_appfile");

    private EmpCVApplicationServiceImpl() {
    }

    public static EmpCVApplicationServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public DynamicObject deliveryCV(long empCvId, long positionId, long advertId) {
        DynamicObject empCv = getEmpCVDyById(empCvId);
        DynamicObject position = new HRBaseServiceHelper("tsirm_position").loadOne("id", byId(positionId));
        DynamicObject advert = new HRBaseServiceHelper("tsirm_advertdetail").loadOne("id", byId(advertId));
        // Any of the three ids not found yields null and nothing is saved.
        if (empCv == null || position == null || advert == null) {
            return null;
        }
        DynamicObject record = deliveryHelper.generateEmptyDynamicObject();
        record.set("name", empCv.getString("name"));
        record.set("empcv", empCvId);
        // The employee is taken from the CV, not passed in, so the delivery names the CV's owner.
        record.set("employee", empCv.getLong("employee_id"));
        record.set("position", positionId);
        record.set("advert", advertId);
        record.set("deliverytime", new Date());
        deliveryHelper.save(record);
        return record;
    }

    @Override
    public DynamicObject saveCandidateCV(DynamicObject deliveryRecord) {
        if (deliveryRecord == null) {
            return null;
        }
        DynamicObject empCv = getEmpCVDyById(deliveryRecord.getLong("empcv_id"));
        if (empCv == null) {
            return null;
        }
        long employeeId = empCv.getLong("employee_id");
        // 候选人简历：同一员工沿用已有的候选人，内容按员工简历刷新
        DynamicObject stdRsm = stdRsmHelper.loadOne("id", new QFilter[]{new QFilter("employee", "=", employeeId)});
        if (stdRsm == null) {
            stdRsm = stdRsmHelper.generateEmptyDynamicObject();
        }
        // Existing candidate CVs are matched by employee, so an employee's candidate CV is reused
        // and its name, gender, birthday, phone and email are overwritten by each call.
        for (String field : PERSON_FIELDS) {
            stdRsm.set(field, empCv.get(field));
        }
        stdRsm.set("email", empCv.getString("email"));
        stdRsm.set("employee", employeeId);
        stdRsm.set("empcv", empCv.getLong("id"));
        stdRsmHelper.save(stdRsm);
        // The id is read after the save and links both the contact record and the application file
        // to this candidate.
        long stdRsmId = stdRsm.getLong("id");

        // 候选人联系方式
        DynamicObject contact = perContactHelper.loadOne("id", new QFilter[]{new QFilter("tsirmemployee", "=", stdRsmId)});
        // A missing contact is created and linked to the candidate; an existing one keeps its link
        // and only gets phone and email refreshed.
        if (contact == null) {
            contact = perContactHelper.generateEmptyDynamicObject();
            contact.set("tsirmemployee", stdRsmId);
        }
        contact.set("phone", empCv.getString("phone"));
        contact.set("peremail", empCv.getString("email"));
        perContactHelper.save(contact);

        // 申请档案
        DynamicObject appFile = appFileHelper.generateEmptyDynamicObject();
        // Unlike the candidate CV, a new application file is created on every call, so two
        // deliveries for one employee give two files.
        appFile.set("name", empCv.getString("name"));
        appFile.set("stdrsm", stdRsmId);
        appFile.set("employee", employeeId);
        appFile.set("position", deliveryRecord.getLong("position_id"));
        appFile.set("delivery", deliveryRecord.getLong("id"));
        appFile.set("isbinddelyrec", Boolean.TRUE);
        appFile.set("filestatus", AppFileStatusEnum.IN_PROCESS.getValue());
        // createtime is what getDeliveryAppfileByEmpIdAndAdvertId sorts by to put the newest file
        // first.
        appFile.set("createtime", new Date());
        appFileHelper.save(appFile);
        return appFile;
    }

    @Override
    public OperationResult updateCVFormPersonInfo(long cvId, long assignmentId) {
        OperationResult result = new OperationResult();
        DynamicObject empCv = getEmpCVDyById(cvId);
        DynamicObject assignment = new HRBaseServiceHelper("hrpi_assignment").loadOne("id,employee,adminorg", byId(assignmentId));
        String error = null;
        // Checks run in order and only the first failure is reported: a missing CV, then a missing
        // assignment or one without a person, then a person different from the CV's employee.
        if (empCv == null) {
            error = ResManager.loadKDString("员工简历不存在。", "EmpCVApplicationService_0", "tsc-tsirm-business");
        } else if (assignment == null || assignment.getDynamicObject("employee") == null) {
            error = ResManager.loadKDString("任职经历不存在。", "EmpCVApplicationService_1", "tsc-tsirm-business");
        } else if (empCv.getLong("employee_id") != assignment.getLong("employee_id")) {
            error = ResManager.loadKDString("任职经历不属于该简历的员工。", "EmpCVApplicationService_2", "tsc-tsirm-business");
        }
        if (error != null) {
            result.setSuccess(false);
            result.setMessage(error);
            return result;
        }
        DynamicObject person = assignment.getDynamicObject("employee");
        for (String field : PERSON_FIELDS) {
            empCv.set(field, person.get(field));
        }
        // The person's peremail field is stored as the CV's email; the other four values copy by
        // the same field name.
        empCv.set("email", person.getString("peremail"));
        empCv.set("adminorg", assignment.getLong("adminorg_id"));
        empCv.set("assignment", assignmentId);
        empCv.set("synctime", new Date());
        empCvHelper.save(empCv);
        result.getSuccessPkIds().add(cvId);
        return result;
    }

    @Override
    public DynamicObject getEmpCVDyById(long empCvId) {
        return empCvHelper.loadOne("id,employee,vid", byId(empCvId));
    }

    @Override
    public DynamicObject[] getDeliveryRecordByCvIdAndAdvertId(long empCvId, long advertId) {
        return deliveryHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("empcv", "=", empCvId), new QFilter("advert", "=", advertId)});
    }

    @Override
    public DynamicObject[] getDeliveryAppfileByEmpIdAndAdvertId(long empId, long advertId) {
        // Takes every delivery on the advert first, then narrows to the employee through the
        // file's employee field.
        List<Long> deliveryIds = Arrays.stream(deliveryHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("advert", "=", advertId)}))
            .map(record -> record.getLong("id")).collect(Collectors.toList());
        // The files are then sorted by createtime descending with files lacking a createtime last,
        // and equal times fall back to the larger id first: 10:00 with id 5, 10:00 with id 7 and
        // no time give 7, 5, then the untimed one.
        DynamicObject[] appFiles = appFileHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("employee", "=", empId), new QFilter("delivery", "in", deliveryIds)});
        // 最新的申请档案在前
        Arrays.sort(appFiles, Comparator.comparing((DynamicObject appFile) -> appFile.getDate("createtime"),
            Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(appFile -> appFile.getLong("id")).reversed());
        return appFiles;
    }

    private static QFilter[] byId(long id) {
        return new QFilter[]{new QFilter("id", "=", id)};
    }
}
