/*
 * Checks that a create, an update and a delete made while offline are resent once connectivity
 * returns. The test saves two stories and waits until both are synced, then cuts the network by
 * pointing NetEngine's private serverIp at an unresolvable name and reporting no active network.
 * After the three changes it waits until the engine's private failure counter passes 5. A
 * broadcast that reports no wifi must send nothing, and one that reports wifi must deliver all
 * three changes. network and set reach the engine's private fields by reflection; server and
 * synced read the StubServer JSON state.
 */
package com.melbevia.job;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.AppTest;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.model.Story;
import com.melbevia.net.NetEngine;
import com.melbevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: changes made while the network was gone reach the server when it comes back. */
public class NetworkBackTest extends AppTest {
    @Test
    public void pendingCreateUpdateDeleteAreSentAgain() throws Exception {
        register("13800000017", "traveller");
        Story kept = save("edit me");
        Story gone = save("delete me");
        // Both stories must be on the server first, so that only the offline changes are pending
        // afterwards.
        await(() -> synced(kept) && synced(gone));

        network(false, false);
        save("added offline");
        // The edit works on the stored copy, read back by key, and not on the object that was
        // saved.
        Story edited = StoryAction.getInstance().queryByKey(kept.getKey());
        edited.getImageText().text = "edited offline";
        StoryAction.getInstance().createOrUpdateStory(edited);
        StoryAction.getInstance().deleteStory(StoryAction.getInstance().queryByKey(gone.getKey()));
        // The counter is read by its private name; renaming that field breaks this test at
        // runtime.
        Field failures = NetEngine.class.getDeclaredField("mContinueFail");
        failures.setAccessible(true);                  // offline until the engine gives up retrying
        // More than 5 consecutive failures is the point this test treats as the engine having
        // given up retrying.
        await(() -> failures.getInt(NetEngine.getInstance()) > 5);
        network(true, false);                          // the harmless mistake: the same network type
        settle();                                      // again is no news, nothing is sent
        // Nothing reached the server yet: no new story, and rm is still 0 on the story deleted
        // offline.
        assertNull(server("added offline"));
        assertEquals(0, server("delete me").get("rm").getAsInt());

        network(true, true);                           // wifi is back
        // All three pending operations must arrive: the create, the edit (found by its new body)
        // and the delete (rm 1).
        await(() -> server("added offline") != null && server("edited offline") != null
                && server("delete me").get("rm").getAsInt() == 1);
    }

    /** The device's network: the app server reachable or not, the connectivity it reports, the broadcast. */
    private static void network(boolean reachable, boolean wifi) throws Exception {
        // Both fields are changed while holding the engine's monitor, so any code that
        // synchronizes on the engine sees them change together.
        NetEngine engine = NetEngine.getInstance();
        synchronized (engine) {                        // unreachable: the name doesn't resolve
            set(engine, "serverIp", reachable ? "app-server.example" : "offline.invalid");
            set(engine, "duTransfer", null);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With wifi true the shadow reports a connected wifi NetworkInfo; with false it reports no
        // active network at all, even when reachable is true.
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The CONNECTIVITY_ACTION broadcast is what tells the app the network changed; idling the
        // main looper delivers it before returning.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Object o, String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the object's own runtime class, not
        // inherited ones.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** A new story with that brief, saved as the create screen saves it; a second apart (uuids). */
    private static Story save(String brief) throws Exception {
        Story s = new Story();
        s.cuid = UserAction.getInstance().getUserId();
        s.perm = "pri";
        s.style = "logic";
        s.tags = "[\"trip\"]";
        s.getImageText().text = brief;
        StoryAction.getInstance().createOrUpdateStory(s);
        Thread.sleep(1000);
        return s;
    }

    /**
     * A story counts as synced only when the local row says so and the server also has a story
     * whose body holds its text.
     */
    private static boolean synced(Story s) {
        Story mine = StoryAction.getInstance().queryByKey(s.getKey());
        return mine.isSynced() && server(mine.getImageText().text) != null;
    }

    /** The server's story whose body holds that text, or null. */
    private static JsonObject server(String text) {
        // The whole server state is parsed on each call, and the stories array is scanned in
        // order.
        for (JsonElement e : JsonParser.parseString(StubServer.state()).getAsJsonObject().getAsJsonArray("stories")) {
            JsonObject s = e.getAsJsonObject();
            // Stories without a body are skipped, and matching is by substring, so the first story
            // whose body contains the text wins.
            if (s.has("body") && s.get("body").getAsString().contains(text)) return s;
        }
        return null;
    }
}
