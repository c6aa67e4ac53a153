/*
 * Declares the lookup of an employee's labour-relation record and gives callers the single shared
 * implementation through getInstance, so they depend only on this interface.
 */
package kd.tsc.tsrbd.business.infrastructure.client.employee.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsrbd.business.infrastructure.client.employee.service.impl.HrpiEmployeeInfoServiceImpl;

/**
 * @Description 人员信息服务
 */
public interface IHrpiEmployeeInfoService {

    static IHrpiEmployeeInfoService getInstance() {
        return HrpiEmployeeInfoServiceImpl.INSTANCE;
    }

    /**
     * 员工的劳动关系（hrpi_empentrel），没有时返回 null
     *
     * @param empId 员工id
     */
    DynamicObject getEmpentrel(Long empId);
}
