/*
 * Builds the candidate labels and operation names used in application-file operation messages.
 * getNoName formats one candidate, getErrorMulTipHead joins several, and getOpName maps a
 * validator's operation key to a display name.
 */
package kd.tsc.tsirm.business.domain.appfile.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.common.enums.AppFileOperateEnum;

/**
 * @Description 申请档案操作的提示信息
 */
public final class AppFileOpHelper {

    /** 操作前校验的操作编码后缀，如 eliminateright 为淘汰的校验 */
    private static final String RIGHT_SUFFIX = "right";

    private AppFileOpHelper() {
    }

    /**
     * 提示信息的抬头：各档案的候选人（编号），以顿号分隔
     */
    public static String getErrorMulTipHead(List<DynamicObject> appFiles) {
        // e.g. files labelled "A（001）" and "B" give "A（001）、B"; an empty list gives an empty
        // string.
        return appFiles.stream().map(AppFileOpHelper::getNoName).collect(Collectors.joining("、"));
    }

    /**
     * 档案的候选人姓名，档案有编号时后跟（编号）
     */
    public static String getNoName(DynamicObject appFile) {
        String name = appFile.getString("stdrsm.name");
        String number = appFile.getString("number");
        // With name "A" and number "001" the result is "A（001）"; with an empty number it is just
        // "A".
        return HRStringUtils.isEmpty(number) ? name : name + "（" + number + "）";
    }

    /**
     * 操作的显示名称：操作前校验（xxxright）取所校验的操作，没有对应的档案操作时取操作自身的名称
     *
     * @param option 操作参数（未使用）
     */
    public static String getOpName(OperateOption option, HRDataBaseValidator validator) {
        String opKey = validator.getOperateKey();
        // e.g. "eliminateright" (14 characters) loses its 5-character suffix and becomes
        // "eliminate"; keys without the suffix are looked up unchanged.
        if (opKey != null && opKey.endsWith(RIGHT_SUFFIX)) {
            opKey = opKey.substring(0, opKey.length() - RIGHT_SUFFIX.length());
        }
        AppFileOperateEnum operate = AppFileOperateEnum.getByOpKey(opKey);
        return operate != null ? operate.getOpName() : validator.getOperationName();
    }
}
