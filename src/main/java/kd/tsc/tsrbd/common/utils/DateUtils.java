/*
 * Supplies the current date and time as a new Date on each call.
 */
package kd.tsc.tsrbd.common.utils;

import java.util.Date;

/**
 * @Description 日期工具
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 当前日期时间
     */
    public static Date nowDateTime() {
        return new Date();
    }
}
