/*
 * Writes debug logs that start with the current thread's name and id, tagged with the caller's
 * simple class name or a given tag.
 */
package com.melbevia.util;

import android.util.Log;

public class SLog {
    public static void logd(Object so, String s) {
        logd(so.getClass().getSimpleName(), s);
    }

    public static void logd(String tag, String s) {
        Log.d(tag, "t " + Thread.currentThread().getName()
                + " id:" + Thread.currentThread().getId() + " " + s);
    }
}
