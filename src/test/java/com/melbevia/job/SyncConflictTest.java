/*
 * Checks that sync conflicts can be resolved from the list's sync marks and that a clock error is
 * reported. After a story and a progress are synced, elsewhere() sends newer copies as another
 * phone would. Local edits a second later then end in error -3 on both. The story's conflict keeps
 * the local copy and the progress's conflict keeps the server's, each checked on the server.
 * Finally a story with its cv two days ahead is queued and sent, and the server refuses it with
 * -2. Tapping the row's mark then shows a toast.
 */
package com.melbevia.job;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melbevia.AppTest;
import com.melbevia.act.App;
import com.melbevia.act.ProgressConflictAct;
import com.melbevia.act.StoryConflictAct;
import com.melbevia.business.ProgressAction;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.frag.ProgressViewHolder;
import com.melbevia.frag.StoryHolder;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.model.SyncableObj;
import com.melbevia.net.NetEngine;
import com.melbevia.net.NetReq;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 15 (conflicts and errors): a newer server copy is resolved from the sync marks; a wrong clock's time error. */
public class SyncConflictTest extends AppTest {
    @Test
    public void conflictsAreResolvedFromTheSyncMarksAndTimeErrorIsShown() throws Exception {
        register("13900000015", "twice");
        final Story story = StorySteps.syncedStory("Read");
        Progress first = new Progress();
        first.getImageText().text = "page 10";
        ProgressAction.getInstance().createOrUpdateProgress(story, first);
        // p is taken from ProgressAction once it has a server id, and the later wait reads p.error
        // on that same object.
        await(() -> ProgressAction.getInstance().getProgress(story, first.getKey()) != null
                && ProgressAction.getInstance().getProgress(story, first.getKey()).sid > 0);
        final Progress p = ProgressAction.getInstance().getProgress(story, first.getKey());

        // another phone of the same account updates both on the server first
        elsewhere("story.cu", story, "Read (phone)");
        elsewhere("progress.cu", p, "page 10 (phone)");
        await(() -> StorySteps.onServer("stories", "Read (phone)") != null && StorySteps.onServer("progresses", "page 10 (phone)") != null);
        Thread.sleep(1000); // this phone's edits come a moment later (cv counts seconds)
        story.getImageText().text = "Read (mine)";
        StoryAction.getInstance().createOrUpdateStory(story);
        p.getImageText().text = "page 12 (mine)";
        ProgressAction.getInstance().createOrUpdateProgress(story, p);
        await(() -> StoryAction.getInstance().queryByKey(story.getKey()).error == -3 && p.error == -3);

        // the story's sync mark opens its conflict; keep mine
        Activity main = launch();
        RecyclerView stories = (RecyclerView) main.findViewById(R.id.story_list);
        StoryHolder row = (StoryHolder) stories.findViewHolderForAdapterPosition(0);
        // The row's mark is visible because the story is in conflict, and tapping it opens
        // StoryConflictAct.
        assertEquals(View.VISIBLE, row.no_sync_indi.getVisibility());
        row.no_sync_indi.performClick();
        Activity conflict = next(main);
        assertEquals(StoryConflictAct.class, conflict.getClass());
        assertEquals("Read (phone)", brief(conflict.findViewById(R.id.server_frame)));
        click(conflict, R.id.useLocal);
        await(() -> StorySteps.onServer("stories", "Read (mine)") != null);

        // the progress's sync mark opens its conflict; keep the server's
        await(() -> stories.findViewHolderForAdapterPosition(0) != null);
        stories.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity detail = next(main);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.progress_list);
        await(() -> list.findViewHolderForAdapterPosition(1) != null);
        ((ProgressViewHolder) list.findViewHolderForAdapterPosition(1)).syncIndi.performClick();
        Activity pconflict = next(detail);
        assertEquals(ProgressConflictAct.class, pconflict.getClass());
        click(pconflict, R.id.useServer);
        await(() -> list.findViewHolderForAdapterPosition(1) != null
                && "page 10 (phone)".equals(brief(list.findViewHolderForAdapterPosition(1).itemView)));
        // Keeping the server's copy clears the mark and puts the phone's text back in the row.
        assertEquals(View.GONE, ((ProgressViewHolder) list.findViewHolderForAdapterPosition(1)).syncIndi.getVisibility());
        assertNotNull(StorySteps.onServer("progresses", "page 10 (phone)"));

        // an edit made while the phone's clock ran two days ahead: the server refuses it (-2)
        Story mine = StoryAction.getInstance().queryByKey(story.getKey());
        // cv counts seconds, so this is now plus 172800 seconds; the cmd of story.cu and state 1
        // put the story back in the queue for tryDoPendingOperations.
        mine.cv = System.currentTimeMillis() / 1000 + 2 * 24 * 3600;
        mine.cmd = "story.cu";
        mine.state = 1;
        StoryAction.getInstance().tryDoPendingOperations();
        await(() -> StoryAction.getInstance().queryByKey(story.getKey()).error == -2 && stories.findViewHolderForAdapterPosition(0) != null);
        ((StoryHolder) stories.findViewHolderForAdapterPosition(0)).no_sync_indi.performClick();
        assertEquals("时间设置错误", toast());
    }

    /** The same object as another phone of this account sends it, with another text. */
    static void elsewhere(String cmd, SyncableObj mine, String text) {
        SyncableObj copy = App.sGson.fromJson(App.sGson.toJson(mine), mine.getClass());
        copy.fromServer();
        copy.getImageText().text = text;
        copy.saveBody(true);
        NetReq req = new NetReq();
        req.cmdId = cmd;
        req.busiProto = copy;
        NetEngine.getInstance().sendReq(req);
    }

    /**
     * Reads the text of the brief view inside a row or frame.
     */
    static String brief(View row) {
        return ((TextView) row.findViewById(R.id.brief)).getText().toString();
    }
}
