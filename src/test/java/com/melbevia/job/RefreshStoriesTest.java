/*
 * Checks pull-to-refresh on "my stories". A guest's pull must stop the spinner. For a registered
 * user, a story sent straight through NetEngine as a "story.cu" request plays the other device's
 * story. It must be absent from the screen until a pull, and shown once the pull's refresh
 * finishes. pull fakes the drag with touch events and then calls the layout's private listener by
 * reflection; shows searches the whole window for the text.
 */
package com.melbevia.job;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import com.melbevia.AppTest;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Story;
import com.melbevia.net.NetEngine;
import com.melbevia.net.NetReq;
import com.melbevia.stub.StubServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: pulling "my stories" down brings the stories that another device of the same account
 * put on the server.
 */
public class RefreshStoriesTest extends AppTest {
    @Test
    public void pullShowsStoriesOfAnotherDevice() throws Exception {
        UserAction.getInstance().useLocalUser();       // the harmless mistake: a guest pulls, the
        Activity guest = launch();                      // server isn't asked and the spinner stops
        pull(guest);
        await(() -> !spinner(guest).isRefreshing());

        register("13800000008", "reader");
        Activity main = launch();
        // settle lets the first load finish, so a later change on screen can't come from that
        // load.
        settle();
        Story other = new Story();                      // the other device sends its new story
        other.cuid = UserAction.getInstance().getUserId();
        // The uuid is fixed by hand, as another device would choose its own.
        other.uuid = 4242;
        other.name = "Hike";
        other.perm = "pri";
        other.style = "logic";
        other.tags = "[\"trip\"]";
        other.getImageText().text = "hike on sunday";
        other.saveBody(true);
        NetReq req = new NetReq();
        req.cmdId = "story.cu";
        req.busiProto = other;
        // The story goes out as a raw request rather than through StoryAction, so this device's
        // stored stories never hear of it.
        NetEngine.getInstance().sendReq(req);
        await(() -> StubServer.state().contains("hike on sunday"));
        settle();
        // Even after settling, the new story doesn't show without a pull.
        assertFalse(shows(main, "hike on sunday"));

        pull(main);
        await(() -> shows(main, "hike on sunday") && !spinner(main).isRefreshing());
    }

    private static SwipeRefreshLayout spinner(Activity a) {
        return (SwipeRefreshLayout) a.findViewById(R.id.swipeRefreshLayout);
    }

    /**
     * A finger drags the list down from its top and lets go: the layout starts spinning, and the
     * end of its spinner animation (which Robolectric doesn't play) calls the refresh listener.
     */
    private static void pull(Activity a) throws Exception {
        SwipeRefreshLayout v = spinner(a);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y=10, moves from 30 to 390 in steps of 20 (19 moves) and lifts
        // at 390, a 380-pixel drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 390; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 390, 0));
        // Refreshing must already be true here, which proves the drag went far enough to trigger a
        // refresh.
        assertTrue(v.isRefreshing());
        // The listener is read from the private mListener field; renaming it in the support
        // library breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
    }

    private static boolean shows(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects every view under the decor view whose text contains the
        // text, so any match counts as shown.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
