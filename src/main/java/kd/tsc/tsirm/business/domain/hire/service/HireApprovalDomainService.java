/*
 * Loads and saves tsirm_hireapproval bills and copies regularization data from hr_regularbill onto
 * them. batchSyncTransferStatus collects the employees of the given bills, loads all their
 * regularization bills in one query, keeps the newest per employee, and saves only the hire
 * approvals it changed through saveHireApproval, which skips empty input.
 */
package kd.tsc.tsirm.business.domain.hire.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tsc.tsrbd.business.domain.common.service.ServiceHelperCache;

/**
 * @Description 录用审批单数据：查询、保存、同步转正状态
 */
public final class HireApprovalDomainService {

    private static final String HIRE_APPROVAL = "tsirm_hireapproval";

    /** 员工的转正单 */
    private static final String REGULAR_BILL = "hr_regularbill";

    /** 同一员工的转正单按创建时间、id 排序，最后一张为最新 */
    private static final Comparator<DynamicObject> REGULAR_BILL_ORDER = Comparator
        .comparing((DynamicObject bill) -> bill.getDate("createtime"), Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
        .thenComparingLong(bill -> bill.getLong("id"));

    private HireApprovalDomainService() {
    }

    /**
     * 查询录用审批单，无数据时返回空数组
     */
    public static DynamicObject[] loadHireApproval(String selectProps, QFilter[] filters) {
        return ServiceHelperCache.getHrBaseServiceHelper(HIRE_APPROVAL).load(selectProps, filters);
    }

    public static void saveHireApproval(DynamicObject[] hireApprovals) {
        if (HRArrayUtils.isEmpty(hireApprovals)) {
            return;
        }
        ServiceHelperCache.getHrBaseServiceHelper(HIRE_APPROVAL).save(hireApprovals);
    }

    /**
     * 按员工最新的转正单同步录用审批单的转正状态、转正操作单号、转正办理方式并保存；
     * 没有员工或员工没有转正单的录用审批单不变
     */
    public static void batchSyncTransferStatus(DynamicObject[] hireApprovals) {
        if (HRArrayUtils.isEmpty(hireApprovals)) {
            return;
        }
        // Bills without an employee (id 0) are left out; if none remain, no regularization query
        // runs at all.
        Set<Long> employeeIds = Arrays.stream(hireApprovals).map(hireDy -> hireDy.getLong("employee.id"))
            .filter(employeeId -> employeeId != 0L).collect(Collectors.toSet());
        if (employeeIds.isEmpty()) {
            return;
        }
        DynamicObject[] regularBills = ServiceHelperCache.getHrBaseServiceHelper(REGULAR_BILL).load(
            "id,billno,employee,chgstatus,chgcategory,createtime",
            new QFilter[] {new QFilter("employee.id", "in", employeeIds)});
        // 员工id -> 最新转正单
        Map<Long, DynamicObject> latestMap = new HashMap<>(regularBills.length);
        for (DynamicObject regularBill : regularBills) {
            // The merge keeps the existing bill when it orders at or after the other; e.g. two
            // bills with equal createtime and ids 5 and 8 leave 8, and a bill with null createtime
            // loses to any dated bill.
            latestMap.merge(regularBill.getLong("employee.id"), regularBill,
                (existing, other) -> REGULAR_BILL_ORDER.compare(existing, other) >= 0 ? existing : other);
        }
        List<DynamicObject> changed = new ArrayList<>(hireApprovals.length);
        for (DynamicObject hireDy : hireApprovals) {
            DynamicObject regularBill = latestMap.get(hireDy.getLong("employee.id"));
            // Hire approvals whose employee has no regularization bill are neither changed nor
            // saved.
            if (regularBill == null) {
                continue;
            }
            hireDy.set("cbochgstatus", regularBill.getString("chgstatus"));
            hireDy.set("txtchgbillno", regularBill.getString("billno"));
            hireDy.set("cbochgcategory", regularBill.getString("chgcategory"));
            changed.add(hireDy);
        }
        // Only changed bills are saved; an empty list makes saveHireApproval return early.
        saveHireApproval(changed.toArray(new DynamicObject[0]));
    }
}
