package kd.tsc.tsirm.business.license;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.bussiness.cert.HRCertService;

/**
 * @Description 招聘许可的预校验、占用与释放，由许可服务判定
 */
public final class TSIRMCertCommonHelper {

    private TSIRMCertCommonHelper() {
    }

    /**
     * 按员工校验许可
     *
     * @param certType 许可类型
     * @param bizTypeNumber 业务对象编码
     * @param employeeIds 员工id
     * @return STATE：FORBID 禁止（DATA.message 为提示）、FAIL 部分人员异常（NEXISTID、EXCEPTID）、其他为通过
     */
    public static Map<String, Object> verifyCertByEmployeeIds(String certType, String bizTypeNumber, List<Long> employeeIds) {
        return HRCertService.verify(certType, bizTypeNumber, employeeIds);
    }

    /**
     * 开通前预校验员工能否占用许可
     *
     * @param certType 许可类型
     * @param bizTypeNumber 业务对象编码
     * @param employeeIds 员工id
     * @return DATA：infoType 提示类型（FORBIDDEN 禁止）、message 提示；EXCEPTID：校验异常的员工id
     */
    public static Map<String, Object> prepareVerifyCertCount(String certType, String bizTypeNumber, List<Long> employeeIds) {
        return HRCertService.prepareVerify(certType, bizTypeNumber, employeeIds);
    }

    /**
     * 为员工占用许可（更新已用许可数）
     *
     * @return STATE：TRUE 成功，其他为失败，失败原因在 DATA.message
     */
    public static Map<String, Object> updateUsedCertCount(String certType, String bizTypeNumber, List<Long> employeeIds) {
        return HRCertService.updateUsedCount(certType, bizTypeNumber, employeeIds);
    }

    /**
     * 释放员工占用的许可
     */
    public static Map<String, Object> releaseCertByEmployeeIds(String certType, String bizTypeNumber, List<Long> employeeIds) {
        return HRCertService.release(certType, bizTypeNumber, employeeIds);
    }
}
