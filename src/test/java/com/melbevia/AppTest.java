/*
 * Base class and helpers for Robolectric tests that drive the whole app against StubServer. The
 * stub server is started before each test; the helpers then open the activities the app asks for,
 * type into and click views, and read toasts or the server's state. The app works on its own
 * threads while Robolectric's main looper only runs when told to, so every wait goes through
 * await, which keeps advancing the looper and its clock until a condition holds.
 */
package com.melbevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.business.UserAction;
import com.melbevia.model.User;
import com.melbevia.module.ThreadManager;
import com.melbevia.stub.AppLauncher;
import com.melbevia.stub.StubServer;
import com.melbevia.util.Util;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stub server runs, the app is created by Robolectric as the device
 * would (DeviceApp), and each test class runs in a JVM of its own (the app keeps singletons).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every registered account gets this password; register sends only its MD5.
     */
    public static final String PASS = "secret1";

    @Before
    public void startServer() {
        StubServer.start();
    }

    /** Runs the main looper and the clock while the app's threads work, until done holds. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The 20 s bound is wall time, not looper time; done is checked before each step, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round moves the looper clock 100 ms ahead, firing posted and delayed
            // main-thread work, then sleeps briefly to let background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // A last idle runs what was posted just before done became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's worker thread has run what was queued before. */
    public static void workerDone() throws Exception {
        // A one-element array, so the lambda can set it.
        final boolean[] done = {false};
        ThreadManager.getInstance().runOnWorkerThread(() -> done[0] = true, 0);
        await(() -> done[0]);
    }

    /** Lets the app run for a while with nothing to wait for. */
    public static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Starts the app from the manifest's launcher intent and follows it to the screen shown. */
    public static Activity launch() {
        Intent in = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return AppLauncher.follow(open(in));
    }

    public static Activity open(Intent in) {
        try {
            // setup takes the activity through create, start and resume; a missing class ends the
            // test as an error, not as a failed assertion.
            return Robolectric.buildActivity(Class.forName(in.getComponent().getClassName())
                    .asSubclass(Activity.class), in).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that from started last, as Android would. */
    public static Activity next(Activity from) {
        // The activity's own queue is checked first, then the application's, for starts made
        // through the application context.
        Intent in = shadowOf(from).getNextStartedActivity();
        if (in == null) in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (in == null) throw new AssertionError("no activity started from " + from);
        return open(in);
    }

    /** Waits for the app to start an activity, then opens it. */
    public static Activity nextStarted(Activity from) throws Exception {
        // peek leaves the intent queued, so next can still take it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(from);
    }

    /** The server's story with that title, or null. */
    public static JsonObject serverStory(String name) {
        // Parses the server's whole state on every call; stories without a name are skipped and
        // the first exact match wins.
        for (JsonElement e : JsonParser.parseString(StubServer.state()).getAsJsonObject().getAsJsonArray("stories")) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("name") && name.equals(s.get("name").getAsString())) return s;
        }
        return null;
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The click handler runs at once; idling then runs what it posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A new account made through the app's own register path, and logged in. */
    public static User register(final String phone, String nick) throws Exception {
        // The app asks for a code as a user would, and registration waits until the stub server
        // has recorded one for that phone.
        UserAction.getInstance().getCode(phone, "reg");
        await(() -> StubServer.lastCode(phone) != null);
        User u = new User();
        u.phone = phone;
        u.passmd5 = Util.MD5(PASS);
        u.nick = nick;
        UserAction.getInstance().registerUser(u, StubServer.lastCode(phone));
        // Checking the phone as well keeps an earlier logged-in user from passing the wait.
        await(() -> UserAction.getInstance().isReallyLogin() && phone.equals(UserAction.getInstance().getLoginUser().phone));
        return UserAction.getInstance().getLoginUser();
    }
}
