/*
 * Checks Repeat.getNextTriggerTime by building rules whose first trigger, tipsTime1, sits a set
 * calendar distance from the current clock. Each answer is compared with an instant worked out by
 * the same Calendar arithmetic in the default time zone. Each test changes only the fields it is
 * about on top of rule(), which always gives a rule with no end. DateUtil's day and week counts
 * are checked across a clock change, with the default zone swapped for that test and put back
 * after it.
 */
package com.melbevia.model;

import com.melbevia.util.DateUtil;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** Repeat.getNextTriggerTime: the next reminder of a rule, measured from the device's clock; and
 * the day and week counts it rests on. */
public class RepeatRulesTest {
    /**
     * getNextTriggerTime answers Long.MAX_VALUE when a rule has no further trigger, as every
     * assert against NONE expects.
     */
    static final long NONE = Long.MAX_VALUE;

    @Test
    public void firstTriggerStillAheadIsTheNext() {
        long start = at(Calendar.HOUR_OF_DAY, 2);
        // Two hours ahead, the first trigger has not been reached, so it is itself the answer.
        assertEquals(start, rule("day", 1, start).getNextTriggerTime());
    }

    @Test
    public void dayRuleGoesToTheNextWholeGap() {
        long start = at(Calendar.DAY_OF_YEAR, -3);     // 3 days ago, every 2 days: in 1 day
        // Triggers fall at start, start + 2 days (yesterday) and start + 4 days (tomorrow), so the
        // expected answer is four calendar days after start.
        assertEquals(plus(start, Calendar.DAY_OF_YEAR, 4), rule("day", 2, start).getNextTriggerTime());
        // A gap of 0 gives no trigger at all, not the first one again.
        assertEquals(NONE, rule("day", 0, start).getNextTriggerTime());
    }

    @Test
    public void weekRuleTakesAChosenDayOfTheNextWholeGap() {
        long start = at(Calendar.WEEK_OF_YEAR, -3);    // 3 weeks ago, every 2 weeks on this day
        Repeat r = rule("week", 2, start);
        // Bit DAY_OF_WEEK - 1 picks a weekday, Sunday bit 0 through Saturday bit 6; start is
        // exactly three weeks back, so this is today's weekday.
        r.weekDetail = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        // Gap weeks are start, start + 2 and start + 4 weeks; this week is start + 3, not a gap
        // week, so four weeks after start is expected.
        assertEquals(plus(start, Calendar.WEEK_OF_YEAR, 4), r.getNextTriggerTime());
    }

    @Test
    public void weekRuleWithThisWeeksDayPassedGoesToTheNextGap() {
        long start = at(Calendar.DAY_OF_YEAR, -15);    // 2 weeks and a day ago, every week on that day
        Repeat r = rule("week", 1, start);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        // The chosen weekday is start's, which is yesterday's.
        r.weekDetail = 1 << (c.get(Calendar.DAY_OF_WEEK) - 1);
        // The weekly trigger at start + 14 days was yesterday, so the next is start + 21 days, six
        // days from now.
        assertEquals(plus(start, Calendar.WEEK_OF_YEAR, 3), r.getNextTriggerTime());
    }

    @Test
    public void weekRuleDaysAfterPassedOnesKeepTheirTime() {
        for (int hours : new int[]{-1, 1}) {           // today's time an hour ago, or in an hour
            // The long literal keeps hours * 3600000 in long arithmetic.
            long start = at(Calendar.WEEK_OF_YEAR, -3) + hours * 3600000L;
            Repeat r = rule("week", 1, start);
            r.weekDetail = 127;                        // every day, each counting for half an hour
            r.tipsTime2 = 1800000;
            // An hour ago, today's trigger and its half-hour window are both over, so tomorrow
            // (start + 22 days) at the same clock time; an hour ahead, today's (start + 21 days)
            // is still to come.
            assertEquals(plus(start, Calendar.DAY_OF_YEAR, hours < 0 ? 22 : 21), r.getNextTriggerTime());
        }
    }

    @Test
    public void monthRuleByWeekdayGoesToThatWeekdayOfTheMonthAfterTheGap() {
        Calendar first = Calendar.getInstance();       // this month's first of today's weekday, passed
        // One minute back makes this month's occurrence already passed, even when today is that
        // first weekday.
        first.add(Calendar.MINUTE, -1);
        // DAY_OF_WEEK_IN_MONTH counts today's weekday within the month; on the third such weekday,
        // 14 days are taken off to reach the first.
        first.add(Calendar.DAY_OF_YEAR, -7 * (first.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1));
        Repeat r = rule("month", 2, firstWeekday(first, -2));
        r.reType = 1;
        // Gap months are two back, this one and two ahead; this month's first weekday has passed,
        // so the first such weekday two months on is expected.
        assertEquals(firstWeekday(first, 2), r.getNextTriggerTime());
    }

    @Test
    public void dayAndWeekCountsHoldAcrossTheSpringClockChange() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // clocks went forward on 31 March 2024
        try {
            // GregorianCalendar uses the default zone, so these midnights are 47 hours apart;
            // dividing raw milliseconds by a day and truncating would give 1, while 2 is expected.
            assertEquals(2, DateUtil.getDaysBetween(new GregorianCalendar(2024, Calendar.MARCH, 30),
                    new GregorianCalendar(2024, Calendar.APRIL, 1)));
            // These two weeks are 335 hours, an hour short of 336, and must still count as 2.
            assertEquals(2, DateUtil.getWeeksBetween(new GregorianCalendar(2024, Calendar.MARCH, 24),
                    new GregorianCalendar(2024, Calendar.APRIL, 7)));
        } finally {
            // Restoring the zone keeps the Berlin setting out of the other tests in the same run.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void monthRuleKeepsTheDayOfMonth() {
        long start = at(Calendar.MONTH, -3);           // 3 months ago, every 2 months: 4 after it
        // Gap months fall at start, start + 2 (last month) and start + 4 (next month);
        // Calendar.add keeps start's day of month.
        assertEquals(plus(start, Calendar.MONTH, 4), rule("month", 2, start).getNextTriggerTime());
    }

    @Test
    public void yearRuleStillInsideTodaysWindowGivesTheWindowEnd() {
        long start = at(Calendar.YEAR, -1) - 60000;    // a year ago, a minute earlier in the day
        Repeat r = rule("year", 1, start);
        r.tipsTime2 = 3600000;                         // and it counts for an hour after
        // This year's trigger, start + 1 year, was a minute ago and its hour lasts 59 minutes
        // more, so the window's end is expected, not next year's trigger.
        assertEquals(plus(start, Calendar.YEAR, 1) + 3600000, r.getNextTriggerTime());
    }

    @Test
    public void ruleEndedOrEndingBeforeTheNextGivesNone() {
        Repeat ended = rule("day", 1, at(Calendar.DAY_OF_YEAR, -3));
        ended.endType = "date";
        // With the end date yesterday, no trigger is left.
        ended.endDay = at(Calendar.DAY_OF_YEAR, -1);
        assertEquals(NONE, ended.getNextTriggerTime());
        ended.endDay = at(Calendar.HOUR_OF_DAY, 1);    // the next would be tomorrow
        // An end an hour from now lies before that trigger, so the rule counts as ended.
        assertEquals(NONE, ended.getNextTriggerTime());
        // A type the rule doesn't know gives none.
        assertEquals(NONE, rule("fortnight", 1, at(Calendar.DAY_OF_YEAR, -3)).getNextTriggerTime());
    }

    /**
     * Sets only type, gap and first trigger; endType forever means no end, and weekDetail, reType
     * and tipsTime2 keep Repeat's defaults until a test sets them.
     */
    private static Repeat rule(String type, int gap, long start) {
        Repeat r = new Repeat();
        r.type = type;
        r.gap = gap;
        r.tipsTime1 = start;
        r.endType = "forever";
        return r;
    }

    /** Now moved by amount of the calendar field. */
    private static long at(int field, int amount) {
        // Each call reads the clock anew, so two calls in one test differ by the milliseconds
        // between them.
        return plus(System.currentTimeMillis(), field, amount);
    }

    /** The first day in the month months after c's that has c's weekday, at c's time. */
    private static long firstWeekday(Calendar c, int months) {
        // The clone leaves c unchanged for the weekday comparison below.
        Calendar d = (Calendar) c.clone();
        // Starting from the 1st, the loop walks at most six days forward to c's weekday, giving
        // the first such day of the target month.
        d.set(Calendar.DAY_OF_MONTH, 1);
        d.add(Calendar.MONTH, months);
        while (d.get(Calendar.DAY_OF_WEEK) != c.get(Calendar.DAY_OF_WEEK)) d.add(Calendar.DAY_OF_YEAR, 1);
        return d.getTimeInMillis();
    }

    private static long plus(long time, int field, int amount) {
        // Calendar.add works in the default zone, so adding days keeps the clock time across a
        // daylight-saving change instead of adding fixed 24-hour blocks.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }
}
