/*
 * Converts interview times, held as a date plus seconds after midnight, into full date-times for
 * storage and into display text. getIntvDateTime does the arithmetic. switchDateTime and
 * formatIntvTime read intvdate, intvstarttime and intvendtime from an arrangement and call it.
 */
package kd.tsc.tsirm.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 面试日期时间工具：面试日期 intvdate 为日期，开始/结束时间 intvstarttime/intvendtime 为当天零点起的秒数
 */
public final class IntvDateUtil {

    private IntvDateUtil() {
    }

    /**
     * 面试日期 + 当天的秒数 -> 面试日期时间
     */
    public static Date getIntvDateTime(Date intvDate, long timeValue) {
        // Calendar.getInstance uses the default time zone, so midnight here is that zone's start
        // of the day. The fields below clear the time part.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(intvDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Seconds become milliseconds, so 32400 gives 09:00 and 36000 gives 10:00. A value of
        // 86400 or more rolls into the following day.
        return new Date(calendar.getTimeInMillis() + timeValue * 1000L);
    }

    /**
     * 由面试日期与开始时间回写面试开始日期时间 intvdatetime，无面试日期时置空
     */
    public static void switchDateTime(DynamicObject argIntv) {
        Date intvDate = argIntv.getDate("intvdate");
        // Only the start time is used; intvendtime has no effect on intvdatetime.
        argIntv.set("intvdatetime", intvDate == null ? null : getIntvDateTime(intvDate, argIntv.getLong("intvstarttime")));
    }

    /**
     * 面试时间的展示文本，如 2030-05-06 09:00-10:00；无面试日期时为空串
     */
    public static String formatIntvTime(DynamicObject argIntv) {
        Date intvDate = argIntv.getDate("intvdate");
        if (intvDate == null) {
            return "";
        }
        Date start = getIntvDateTime(intvDate, argIntv.getLong("intvstarttime"));
        Date end = getIntvDateTime(intvDate, argIntv.getLong("intvendtime"));
        // New formatters are made on each call because SimpleDateFormat is not thread-safe. The
        // end part keeps only the time, so an end past midnight shows without its date.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start) + "-" + new SimpleDateFormat("HH:mm").format(end);
    }
}
