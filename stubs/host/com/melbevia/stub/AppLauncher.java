/*
 * Stand-in for the Android launcher and host (not a test; the normal test run leaves it out):
 * starts the stub server, takes the launcher intent from the PackageManager, builds that activity,
 * lets the clock pass the splash delay, follows the activities it starts and prints the screen
 * shown with its visible texts. Run: mvn -q test -Dtest=AppLauncher
 */
package com.melbevia.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        activity = follow(activity);
        System.out.println("[launcher] shown activity: " + activity.getClass().getName());
        dump(activity.getWindow().getDecorView(), 0);
    }

    /** Lets the main looper run for a while and opens each activity that the shown one starts. */
    public static Activity follow(Activity activity) {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) {
                if (i >= 3) return activity;
                continue;
            }
            try {
                // Unlike a device, the activity being left is not paused or stopped first: only
                // the new one is built and resumed here, so the old one stays resumed.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return activity;
    }

    static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder("[launcher] ");
        for (int i = 0; i < depth; i++) sb.append("  ");
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            System.out.println(sb + v.getClass().getSimpleName() + ": " + (s == null ? "" : s));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
