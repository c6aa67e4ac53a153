/*
 * Spells an int from 0 to 9999 in Chinese numerals. It walks the decimal digits from the highest
 * place, writes each non-zero digit with its place unit, and collapses each run of zeros into a
 * single 零.
 */
package kd.tsc.tsrbd.common.utils;

/**
 * @Description 阿拉伯数字转中文数字，如 1 -> 一，12 -> 十二，105 -> 一百零五
 */
public final class Num2ChUtils {

    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] UNITS = {"", "十", "百", "千"};

    private Num2ChUtils() {
    }

    /**
     * 转换 0 ~ 9999 的整数，其他值按原样返回
     */
    public static String toCH(int num) {
        // Values out of range come back as plain decimal text.
        if (num < 0 || num > 9999) {
            return String.valueOf(num);
        }
        if (num == 0) {
            return DIGITS[0];
        }
        String text = String.valueOf(num);
        StringBuilder result = new StringBuilder();
        boolean zero = false;
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            // The unit is the place index: for 105 the digits 1, 0, 5 get units 2, 1, 0, which
            // gives 一百, then a pending zero, then 零五.
            int unit = text.length() - 1 - i;
            // Trailing zeros set the flag but nothing follows to flush it, so 100 gives 一百 with no
            // 零.
            if (digit == 0) {
                zero = true;
                continue;
            }
            if (zero) {
                // 中间的零只读一次
                result.append(DIGITS[0]);
                zero = false;
            }
            // 十几读作“十几”而非“一十几”
            if (!(digit == 1 && unit == 1 && i == 0)) {
                result.append(DIGITS[digit]);
            }
            result.append(UNITS[unit]);
        }
        return result.toString();
    }
}
