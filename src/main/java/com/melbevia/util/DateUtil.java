/*
 * Counts calendar days, weeks, months and years between two Calendars. getDaysBetween clones its
 * inputs and clears the time of day, so only dates count; getDaysGap orders its arguments first,
 * so the result is not negative. getWeeksBetween builds on getDaysGap. getMonthsBetween combines
 * month fields with getYearGap. clearTime and copyTime change the Calendar passed in, while the
 * gap methods touch only clones.
 */
package com.melbevia.util;

import java.util.Calendar;

public class DateUtil {
    /**
     * Swaps the arguments so the earlier date goes first. Equal dates take the else branch and
     * give 0.
     */
    public static int getDaysGap(Calendar bigger, Calendar smaller){
        Calendar big = null;
        Calendar small = null;
        if (bigger.after(smaller)) {
            big = bigger; small = smaller;
        } else {
            big = smaller; small = bigger;
        }
        return getDaysBetween(small, big);
    }

    /**
     * Gives a negative count if smallDay is actually later, since no reordering happens here.
     */
    public static int getDaysBetween(Calendar smallDay, Calendar bigDay){
        Calendar sday = (Calendar) smallDay.clone();
        Calendar bday = (Calendar) bigDay.clone();
        clearTime(sday);
        clearTime(bday);
        long span = bday.getTimeInMillis() - sday.getTimeInMillis();
        // Rounded, as a day with a clock change lasts 23 or 25 hours.
        return (int) Math.round(span / (1000.0 * 24 * 60 * 60));
    }

    public static void clearTime(Calendar time) {
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Overwrites t1's time of day with t2's, leaving t1's date unchanged.
     */
    public static void copyTime(Calendar t1, Calendar t2) {
        t1.set(Calendar.HOUR_OF_DAY, t2.get(Calendar.HOUR_OF_DAY));
        t1.set(Calendar.MINUTE, t2.get(Calendar.MINUTE));
        t1.set(Calendar.SECOND, t2.get(Calendar.SECOND));
        t1.set(Calendar.MILLISECOND, t2.get(Calendar.MILLISECOND));
    }

    public static int getWeeksBetween(Calendar c1, Calendar c2) {
        Calendar cc1 = (Calendar)c1.clone();
        Calendar cc2 = (Calendar)c2.clone();
        DateUtil.clearTime(cc1);
        DateUtil.clearTime(cc2);
        // Moves both dates to Sunday of their week, so the result counts week boundaries
        // crossed.
        cc1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        cc2.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Both dates are now the same weekday, so the day gap is a multiple of 7 and the division
        // is exact.
        return DateUtil.getDaysGap(cc1, cc2) / 7;
    }

    public static int getYearGap(Calendar c1, Calendar c2) {
        Calendar cc1 = (Calendar)c1.clone();
        Calendar cc2 = (Calendar)c2.clone();
        if (!cc1.after(cc2)) {
            Calendar c = cc2;
            cc2 = cc1;
            cc1 = c;
        }
        DateUtil.clearTime(cc1);
        DateUtil.clearTime(cc2);
        // Compares year fields only. For example, Dec 31 2023 and Jan 1 2024 give 1.
        return cc1.get(Calendar.YEAR) - cc2.get(Calendar.YEAR);
    }

    public static int getMonthsBetween(Calendar c1, Calendar c2) {
        Calendar cc1 = (Calendar)c1.clone();
        Calendar cc2 = (Calendar)c2.clone();
        if (!cc1.after(cc2)) {
            Calendar c = cc2; cc2 = cc1; cc1 = c;
        }
        DateUtil.clearTime(cc1); DateUtil.clearTime(cc2);
        // Counts months left in the earlier year plus months into the later year. Nov 2023 (MONTH
        // 10) to Feb 2024 (MONTH 1) gives 1 + 2 = 3, with no adjustment for a year gap of 1.
        int gap = 0;
        gap += 11 - cc2.get(Calendar.MONTH);
        gap += cc1.get(Calendar.MONTH) + 1;
        int yearGap = DateUtil.getYearGap(cc1, cc2);
        if (yearGap > 1) {
            // Each full year in between adds 12. Jan 2021 to Jan 2024 gives 11 + 1 + 2*12 = 36.
            gap += (yearGap - 1) * 12;
        } else if (yearGap == 0) {
            // 同一年内，上面多算了一整年
            gap -= 12;
        }
        return gap;
    }
}
