/*
 * Schedules one wake-up alarm per repeating story and turns each alarm into a notification.
 * updateAlarm walks the user's stories and calls registerAlarm, which parses the story's repeat
 * JSON, asks it for the next trigger time and gives AlarmManager a broadcast aimed at
 * AlarmReceiver. The receiver calls triggerAlarm, which shows the notification for that story and
 * then reschedules every story. Both notification methods post under id 1, so only the latest is
 * visible and cancelNotification clears it.
 */
package com.melbevia.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melbevia.act.App;
import com.melbevia.act.MainActivity;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Repeat;
import com.melbevia.model.Story;
import com.melbevia.util.SLog;
import com.melbevia.util.TimeUtil;

import java.util.Calendar;
import java.util.List;

public class AlarmMgr {
    static AlarmMgr sIns;
    public static final String Tag = "AlarmMgr";
    /**
     * Lazily creates the single instance, taking the lock only while it is still null.
     */
    public static AlarmMgr getInstance() {
        if(sIns == null) {
            synchronized (AlarmMgr.class) {
                if(sIns == null) {
                    sIns = new AlarmMgr();
                }
            }
        }
        return sIns;
    }
    Context mContext;
    Gson mGson;
    private AlarmMgr() {
        mContext = App.getApp();
        mGson = new Gson();
    }

    public void updateAlarm() {
        List<Story> stories = StoryAction.getInstance().getMyStories();
        for(Story story : stories) {
            registerAlarm(story);
        }
    }

    public void registerAlarm(Story story) {
        // Stories without repeat data are skipped and get no alarm.
        if(!TextUtils.isEmpty(story.repeat)) {
            Repeat repeat = mGson.fromJson(story.repeat, Repeat.class);
            long nt = repeat.getNextTriggerTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nt);
            SLog.logd(Tag, "getNextTriggerTime.uuid:"+ story.uuid +" time:" + TimeUtil.getStringFromCal(cal));
            // A next trigger time of Long.MAX_VALUE counts as no upcoming time, and nothing is
            // scheduled.
            if(nt < Long.MAX_VALUE) {
                AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(mContext, AlarmReceiver.class);
                intent.putExtra("story_id", story.getKey());
                // The request code is the story's sid cut to an int, and the Intent always has the
                // same target. Registering a story again therefore yields the same PendingIntent
                // and replaces its earlier alarm instead of adding one. With flags 0, an existing
                // PendingIntent keeps its old extras. Two sids that differ only above the low 32
                // bits share one alarm.
                PendingIntent pi = PendingIntent.getBroadcast(mContext, (int)story.sid, intent, 0);
                //不能保证精确
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    am.set(AlarmManager.RTC_WAKEUP, nt, pi);
                }else {
                    am.setExact(AlarmManager.RTC_WAKEUP, nt, pi);
                }
            }
        }
    }
    

    public void triggerAlarm(Intent intent) {
        // Rescheduling after the notification sets every story's alarm again from its next trigger
        // time.
        displayNotification(intent);
        updateAlarm();
    }

    protected void displayNotification(Intent intent) {
        LocalKey key = (LocalKey)intent.getSerializableExtra("story_id");
        Story story = StoryAction.getInstance().queryByKey(key);
        // When the key no longer matches a story, no notification is shown.
        if(story != null) {
            Intent i = new Intent(mContext, MainActivity.class);
            i.putExtra("notificationID", 1);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int)story.uuid,
                    i, 0);
            NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
            nb.setSmallIcon(R.drawable.ic_notify);
            nb.setLargeIcon(BitmapFactory.decodeResource(App.getApp().getResources(), R.drawable.ic_notify_large));
            nb.setContentTitle(App.getApp().getResources().getString(R.string.app_name));
            // Prefixing an empty string turns a null text into the word "null" instead of passing
            // null.
            nb.setContentText("" + story.getImageText().text);
            nb.setContentIntent(pendingIntent);
            nb.setAutoCancel(true);
            nb.setDefaults(Notification.DEFAULT_ALL);
            Notification notification = nb.build();
            nm.notify(1, notification);
        }
    }

    /**
     * Shows a notification with fixed text and request code 0 under the same id 1 as the story
     * notifications, so each replaces the other.
     */
    public void displayNotification() {
        Intent i = new Intent(mContext, MainActivity.class);
        i.putExtra("notificationID", 1);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                i, 0);
        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
        nb.setSmallIcon(R.drawable.ic_notify);
        nb.setLargeIcon(BitmapFactory.decodeResource(App.getApp().getResources(), R.drawable.ic_notify_large));
        nb.setContentTitle(App.getApp().getResources().getString(R.string.app_name));
        nb.setContentText("helelo");
        nb.setContentIntent(pendingIntent);
        nb.setAutoCancel(true);
        nb.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = nb.build();
        nm.notify(1, notification);
    }

    public void cancelNotification() {
        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }
}
