/*
 * Receives the alarm broadcast set up in AlarmMgr.registerAlarm and passes its Intent, which
 * carries the story key, on to AlarmMgr.triggerAlarm.
 */
package com.melbevia.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbevia.util.SLog;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.logd(this, "onReceive");
        AlarmMgr.getInstance().triggerAlarm(intent);
    }
}
