/*
 * Turns loosely typed parameter values into boolean or int, accepting Boolean, Number or text and
 * treating null as false or 0.
 */
package kd.tsc.tsrbd.common.util;

import java.math.BigDecimal;

/**
 * @Description 对象取值工具：参数值转布尔、整数
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * 布尔值；数字非 0、文本 true/1 为真，null 为假
     */
    public static boolean getBooleanValOfObject(Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            // Fractions are truncated before the test, so 0.5 counts as false.
            return ((Number) obj).intValue() != 0;
        }
        return obj != null && ("true".equalsIgnoreCase(obj.toString().trim()) || "1".equals(obj.toString().trim()));
    }

    /**
     * 整数值；null 或空文本为 0
     */
    public static int getIntValOfObject(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj == null || obj.toString().trim().isEmpty()) {
            return 0;
        }
        // The text is parsed through BigDecimal, so "3.7" gives 3; text that is not numeric throws
        // NumberFormatException.
        return new BigDecimal(obj.toString().trim()).intValue();
    }
}
