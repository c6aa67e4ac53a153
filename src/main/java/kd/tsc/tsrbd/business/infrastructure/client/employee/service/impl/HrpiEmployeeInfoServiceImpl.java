/*
 * Implements the employee lookup as a singleton: getEmpentrel asks hrpi_empentrel for one row
 * whose employee equals the given id and loads only its id, employee and laborreltype fields.
 */
package kd.tsc.tsrbd.business.infrastructure.client.employee.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrbd.business.infrastructure.client.employee.service.IHrpiEmployeeInfoService;

/**
 * @Description 人员信息服务
 */
public final class HrpiEmployeeInfoServiceImpl implements IHrpiEmployeeInfoService {

    public static final HrpiEmployeeInfoServiceImpl INSTANCE = new HrpiEmployeeInfoServiceImpl();

    /**
     * The constructor is private, so INSTANCE stays the only instance.
     */
    private HrpiEmployeeInfoServiceImpl() {
    }

    @Override
    public DynamicObject getEmpentrel(Long empId) {
        return new HRBaseServiceHelper("hrpi_empentrel").loadOne("id,employee,laborreltype",
                new QFilter("employee", "=", empId).toArray());
    }
}
