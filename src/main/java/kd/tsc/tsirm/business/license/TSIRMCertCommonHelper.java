package kd.tsc.tsirm.business.license;

import java.util.List;
import java.util.Map;

import kd.bos.stub.LicenceServer;

/**
 * @Description 招聘许可校验，由许可服务判定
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
        return LicenceServer.verify(certType, bizTypeNumber, employeeIds);
    }
}
