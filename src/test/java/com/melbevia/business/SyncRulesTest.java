/*
 * Drives StoryAction and ProgressAction directly with hand-built server deltas. A newer server
 * copy replaces an object with no local changes. A locally edited object keeps its own text and
 * stores the server copy as its conflict. Listed deletions set rm and drop the object from the
 * lists. The merge tests run after the @Before step has made the local guest current, while the
 * tests that register a user go through StubServer. workerDone and await keep each assertion
 * behind the work posted to the app's worker thread, and obj, pobj, delta and pdelta build the
 * synced fixtures.
 */
package com.melbevia.business;

import com.melbevia.AppTest;
import com.melbevia.act.App;
import com.melbevia.db.orm.DBContext;
import com.melbevia.model.Model;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.model.SyncableObj;
import com.melbevia.model.User;
import com.melbevia.module.ThreadManager;
import com.melbevia.stub.StubServer;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sync of StoryAction and ProgressAction (merges, acks, image uploads); the merges run as the guest, whom nothing is sent for. */
public class SyncRulesTest extends AppTest {
    @Before
    public void guest() throws Exception {
        // Switches to the local user in two cases: when nobody is logged in, or when a real
        // account is. When the guest is already current, nothing is reset.
        if (!UserAction.getInstance().isLogin() || UserAction.getInstance().isReallyLogin()) UserAction.getInstance().useLocalUser();
        StoryAction.getInstance(); // loads the user's stories on the worker
        // Blocks until the load queued by getInstance has run, so each test starts from the loaded
        // story list instead of racing it.
        workerDone();
    }

    @Test
    public void storiesDeltaReplacesUpdatedMarksDeletedAndFlagsAConflict() throws Exception {
        StoryAction sa = StoryAction.getInstance();
        // All start as server copies at ts 100; through obj, ids 11 to 14 become sids 11 to 14 and
        // uuids 1011 to 1014.
        Story kept = obj(new Story(), 11, 100, "kept"), edited = obj(new Story(), 12, 100, "edited"), gone = obj(new Story(), 13, 100, "gone");
        Story shelved = obj(new Story(), 14, 100, "archived, then gone");
        // The last assertion expects this story to be gone from the archived list, so the flag set
        // here is what places it there.
        shelved.flag = 1;
        sa.onRecvStory(delta(new Story[]{kept, edited, gone, shelved}, null));
        edited.getImageText().text = "edited here";
        sa.createOrUpdateStory(edited);
        // The local edit must be stored before the next delta arrives; otherwise the merge would
        // see an unedited story and simply replace it.
        workerDone();

        // Stories 11 and 12 come back at ts 200, newer than the 100 held, and stories 13 and 14
        // are deleted by sid.
        sa.onRecvStory(delta(new Story[]{obj(new Story(), 11, 200, "kept, changed there"), obj(new Story(), 12, 200, "edited there")},
                new long[]{gone.sid, shelved.sid}));
        Story k = sa.queryByKey(kept.getKey()), e = sa.queryByKey(edited.getKey());
        assertEquals("kept, changed there", k.getImageText().text);
        assertTrue(k.isSynced());
        assertEquals("edited here", e.getImageText().text);
        // The pending local edit wins over the newer server copy. The expected error and state
        // values mark the conflict, and the server's version is kept as the conflict object.
        assertEquals(-3, e.error);
        assertEquals(4, e.state);
        assertEquals("edited there", ((Story) e.getConflictObj()).getImageText().text);
        // A deleted story can still be found by key, with rm set to 1, but it no longer appears in
        // my stories.
        assertEquals(1, sa.queryByKey(gone.getKey()).rm);
        assertFalse(sa.getMyStories().contains(sa.queryByKey(gone.getKey())));
        assertFalse(sa.getArchivedStories().contains(sa.queryByKey(shelved.getKey())));
    }

    @Test
    public void progressesDeltaReplacesUpdatedMarksDeletedAndFlagsAConflict() throws Exception {
        final Story story = obj(new Story(), 20, 100, "story");
        // Receiving the story first makes StoryAction hold it, so the progress merges below go
        // into the held copy.
        StoryAction.getInstance().onRecvStory(delta(new Story[]{story}, null));
        workerDone(); // its progresses are loaded
        ProgressAction pa = ProgressAction.getInstance();
        Progress kept = pobj(story, 21, 100, "kept"), edited = pobj(story, 22, 100, "edited"), gone = pobj(story, 23, 100, "gone");
        pa.onRecvProgresses(story, pdelta(new Progress[]{kept, edited, gone}, null));
        edited.getImageText().text = "edited here";
        pa.createOrUpdateProgress(story, edited);
        workerDone();

        pa.onRecvProgresses(story, pdelta(new Progress[]{pobj(story, 21, 200, "kept, changed there"), pobj(story, 22, 200, "edited there")},
                new long[]{gone.sid}));
        List<Progress> shown = pa.getProgress(story);
        // Only progresses 21 and 22 remain listed, because 23 is in the second delta's deletions.
        assertEquals(2, shown.size());
        Progress k = pa.getProgress(story, kept.getKey()), e = pa.getProgress(story, edited.getKey());
        assertEquals("kept, changed there", k.getImageText().text);
        assertTrue(k.isSynced());
        assertEquals("edited here", e.getImageText().text);
        assertEquals(-3, e.error);
        assertEquals("edited there", ((Progress) e.getConflictObj()).getImageText().text);
        // gone is the very object merged by the first delta, so its rm being 1 shows the deletion
        // was applied to that held instance.
        assertEquals(1, gone.rm);
    }

    @Test
    public void progressesOfAStoryNoLongerHeldAreMergedWithoutIt() throws Exception {
        Story dropped = obj(new Story(), 30, 100, "not held");
        // The story was never received by StoryAction, yet the progress still lands in that
        // story's own progresses list rather than being dropped.
        ProgressAction.getInstance().onRecvProgresses(dropped, pdelta(new Progress[]{pobj(dropped, 31, 100, "late")}, null));
        assertEquals(1, dropped.progresses.size());
    }

    @Test
    public void anUploadWithNoLocalPictureReportsAtOnce() throws Exception {
        Story s = obj(new Story(), 32, 100, "cover");
        Model.DisplayImageInfo cover = new Model.DisplayImageInfo();
        cover.md5 = "c0ffee"; // known by md5 only, no file to send
        s.getImageText().imgInfos = Collections.singletonList(cover);
        // A one-element array lets the callback lambda record success; null means the callback has
        // not run yet, which await polls for.
        final Boolean[] ok = {null};
        new ImageUploader(s.getImageText(), (up, success, ret, u) -> ok[0] = success).uploadImages();
        await(() -> ok[0] != null);
        // Having nothing to send still counts as a successful upload.
        assertTrue(ok[0]);
    }

    @Test
    public void editsAcknowledgedLaterKeepTheirLocalState() throws Exception {
        // Registering makes a real login, so unlike the guest merges, these edits are sent to
        // StubServer.
        User u = register("13900000017", "editor");
        final StoryAction sa = StoryAction.getInstance();
        final Story s = new Story();
        s.cuid = u.id;
        s.name = "Run";
        s.getImageText().text = "Run";
        sa.createOrUpdateStory(s);
        // The progress below is added only once its story is acknowledged and has loaded its
        // progresses.
        await(() -> sa.queryByKey(s.getKey()).isSynced() && sa.queryByKey(s.getKey()).hasLoadProgress);

        // a progress edited again while its create is in flight (a second later): the edit follows the ack
        final Progress p = new Progress();
        p.getImageText().text = "lap one";
        ProgressAction.getInstance().createOrUpdateProgress(sa.queryByKey(s.getKey()), p);
        // The text changes on the worker thread only after a sleep past a one-second boundary, so
        // the second save is a later edit than the create still in flight.
        ThreadManager.getInstance().runOnWorkerThread(() -> {
            try {
                Thread.sleep(1100); // cv counts seconds
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            p.getImageText().text = "lap two";
        }, 0);
        ProgressAction.getInstance().createOrUpdateProgress(sa.queryByKey(s.getKey()), p);
        // The test passes only when the server holds "lap two" and the local copy is synced,
        // meaning the edit was sent after the create's ack rather than overwritten by it.
        await(() -> StubServer.state().contains("lap two")
                && ProgressAction.getInstance().getProgress(sa.queryByKey(s.getKey()), p.getKey()).isSynced());

        // the story's ack replaces it with the server copy, which keeps what only the client holds
        Story mine = sa.queryByKey(s.getKey());
        long maxProgressTs = mine.maxProgressTs;
        // maxProgressTs is set once the story has progresses, and the ack for the rename below
        // must not reset it.
        assertTrue(maxProgressTs > 0);
        mine.name = "Run far";
        sa.createOrUpdateStory(mine);
        await(() -> serverStory("Run far") != null && sa.queryByKey(s.getKey()).isSynced());
        assertEquals(maxProgressTs, sa.queryByKey(s.getKey()).maxProgressTs);
    }

    @Test
    public void expiredSessionLogsOutAndLeavesTheEditPending() throws Exception {
        User u = register("13900000016", "expiry");
        // Wiping the stub's state makes the server forget the registered user's session, so the
        // next send fails as an expired session.
        StubServer.reset(); // the server no longer knows the session
        Story s = new Story();
        s.cuid = u.id;
        s.getImageText().text = "sent late";
        StoryAction.getInstance().createOrUpdateStory(s);
        await(() -> !UserAction.getInstance().isLogin()); // logged out (the login screen is job 15's test)
        // Opens that user's own database directly and reads the saved row by uuid.
        Story saved = new DBContext(App.getApp(), u.id).getDbInterface()
                .find("", Story.class, "uuid=?", new String[]{"" + s.uuid}).get(0);
        // The row still carries its create command and no error, so the edit stays pending rather
        // than being marked failed.
        assertEquals("story.cu", saved.cmd);
        assertEquals(0, saved.error);
    }

    /** Waits until the app's worker thread has run what was posted to it so far. */
    static <T extends SyncableObj> T obj(T o, long id, long ts, String text) {
        // Fills in what a synced object carries. The owner is the current user, sid is id and uuid
        // is 1000 + id, so id 12 gives sid 12 and uuid 1012. saveBody(true) comes last so the body
        // it saves includes the text set just before.
        o.cuid = UserAction.getInstance().getUserId();
        o.uuid = 1000 + id;
        o.sid = id;
        o.ts = ts;
        o.cv = 50;
        o.getImageText().text = text;
        o.saveBody(true);
        return o;
    }

    static Progress pobj(Story s, long id, long ts, String text) {
        Progress p = obj(new Progress(), id, ts, text);
        // Links the progress to its story through the story's owner and uuid, not through its sid.
        p.scuid = s.cuid;
        p.suuid = s.uuid;
        return p;
    }

    /**
     * Either array may be null; the tests pass null when a delta has no deletions.
     */
    static Model.StoriesDelta delta(Story[] updated, long[] deleted) {
        Model.StoriesDelta d = new Model.StoriesDelta();
        d.updatedStories = updated;
        d.deletedStories = deleted;
        return d;
    }

    static Model.ProgressesDelta pdelta(Progress[] updated, long[] deleted) {
        Model.ProgressesDelta d = new Model.ProgressesDelta();
        d.updatedPros = updated;
        d.deletedPros = deleted;
        return d;
    }
}
