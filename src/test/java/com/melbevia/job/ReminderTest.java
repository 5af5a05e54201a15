/*
 * Checks that a daily repeat rule arms an alarm, and that firing it shows a reminder and arms the
 * next day. The test saves two private stories as the local user: one whose rule has already ended
 * and one that starts 2.5 seconds from now. Only the second should appear in Robolectric's shadow
 * AlarmManager. After the trigger time has passed on the device clock, the test fires that alarm
 * and idles the main looper. It then reads the shown notification and the newly armed alarm.
 */
package com.melbevia.job;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.melbevia.AppTest;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.model.Repeat;
import com.melbevia.model.Story;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: a story's repeat rule arms an alarm; when it fires a reminder shows and the next is armed. */
public class ReminderTest extends AppTest {
    static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void repeatArmsAlarmThatNotifiesAndRearms() throws Exception {
        UserAction.getInstance().useLocalUser();
        long now = Calendar.getInstance().getTimeInMillis();   // the rule's clock: the device's
        save("ended", repeat(now - 2 * DAY, "date", now - DAY)); // the harmless mistake: a rule
        Thread.sleep(1000);                                      // that has ended arms nothing
        save("drink water", repeat(now + 2500, "forever", 0));   // (a second apart: new uuids)

        assertEquals(2, StoryAction.getInstance().getMyStories().size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // Only one alarm is expected because the rule that ended yesterday arms nothing.
        assertEquals(1, armed.size());
        ShadowAlarmManager.ScheduledAlarm first = armed.get(0);
        assertEquals(now + 2500, first.triggerAtTime);

        while (Calendar.getInstance().getTimeInMillis() <= first.triggerAtTime) Thread.sleep(50);
        alarms.fireAlarm(first);                       // AlarmReceiver gets the alarm's intent
        // Work posted by the receiver runs only when the main looper idles, so notifications and
        // alarms are read after that.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("drink water", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Calendar.add on DAY_OF_YEAR keeps the same wall-clock time, so the expected trigger can
        // differ from a plain now + 2500 + DAY across a daylight-saving change.
        Calendar next = Calendar.getInstance();        // the same time on the next day
        next.setTimeInMillis(now + 2500);
        next.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(next.getTimeInMillis(), alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    /** Every day from start, until endDay for the "date" end. */
    private static Repeat repeat(long start, String endType, long endDay) {
        Repeat r = new Repeat();
        r.type = "day";
        r.gap = 1;
        r.tipsTime1 = start;
        r.endType = endType;
        r.endDay = endDay;
        return r;
    }

    /**
     * Saves a private "logic" story tagged health. The rule is stored as Gson JSON in repeat, and
     * brief becomes the text the notification must show.
     */
    private static void save(String brief, Repeat r) {
        Story s = new Story();
        s.cuid = UserAction.getInstance().getUserId();
        s.perm = "pri";
        s.style = "logic";
        s.tags = "[\"health\"]";
        s.getImageText().text = brief;
        s.repeat = new Gson().toJson(r);
        StoryAction.getInstance().createOrUpdateStory(s);
    }
}
