/*
 * Turns second or millisecond timestamps into date strings, each with a fresh SimpleDateFormat in
 * the default locale and time zone. It also builds an elapsed-time label from a seconds timestamp.
 */
package com.melbevia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
    static long SecondsInDay = 86400;
    /**
     * Every year counts as 365 days, so leap days are ignored in the elapsed label.
     */
    static long DaysInYear = 365;

    //firstTime 为秒级时间戳
    public static String getStoryDisplayTime(long firstTime) {
        // The clock is read in seconds to match firstTime.
        long t = System.currentTimeMillis() / 1000;
        long delta = t - firstTime;
        long day = delta / SecondsInDay;
        long year = day / DaysInYear;
        // Keeps only the days beyond whole years. For example, 400 elapsed days give year 1 and
        // day 35, so the label reads "已持续1 years 35 days".
        day -= year * DaysInYear;
        StringBuilder ss = new StringBuilder();
        ss.append("已持续");
        if (year > 0) {
            ss.append(year).append(" years ");
        }

        if (day > 0) {
            ss.append(day).append(" days");
        }

        // Less than one full day elapsed gives the "created today" label instead of the bare
        // prefix.
        if (year == 0 && day == 0) {
            ss = new StringBuilder();
            ss.append("今天创建");
        }

        return ss.toString();
    }

    public static String getTimeStrFromSecs(long time) {
        // Seconds are scaled to milliseconds for Date. This pattern uses spaces, unlike the dashes
        // used elsewhere.
        Date date = new Date(time * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd");
        return dateFormat.format(date);
    }

    public static String getTimeStrFromMillSecs(long time) {
        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    public static String getTimeDetailStrFromSecs(long time) {
        Date date = new Date(time * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(date);
    }

    public static String getTimeDetailStrFromMillSecs(long time) {
        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(date);
    }

    /**
     * Uses the same pattern as the detail methods, taking the instant from the Calendar's
     * milliseconds.
     */
    public static String getStringFromCal(Calendar time) {
        Date date = new Date(time.getTimeInMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(date);
    }
}
