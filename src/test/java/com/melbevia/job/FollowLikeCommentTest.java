/*
 * Exercises another user's story against the StubServer. One user makes a synced story with 21
 * comments. A second user then likes and un-likes it from the popular list, follows and un-follows
 * it through the row's overflow menu, and opens its comments. Every UI action is followed by an
 * await on the row's counters or on the stub's likes, follows and comments JSON. The second test
 * binds one CommentDialog row twice to check that a row rebound for an unknown author shows
 * nothing left over from the previous one. text, state, count and menu are shared readers and
 * drivers.
 */
package com.melbevia.job;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.AppTest;
import com.melbevia.act.CommentActivity;
import com.melbevia.business.CommentAction;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.dialog.CommentDialog;
import com.melbevia.model.Comment;
import com.melbevia.model.Story;
import com.melbevia.util.TimeUtil;
import com.melbevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.melbevia.job.OtherStoriesTest.shown;
import static com.melbevia.job.OtherStoriesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: from the popular list, like and un-like another user's story, follow it and un-follow it
 * from the followed list, and comment on it: an empty comment sends nothing, a comment is listed
 * and stored, and the older comments beyond the first page load when the list reaches its end.
 */
@Config(qualifiers = "h2000dp")
public class FollowLikeCommentTest extends AppTest {
    static final String STORY = "Bee's diary";

    @Test
    public void likeFollowAndComment() throws Exception {
        register("13900000011", "Bee");
        Story s = StorySteps.syncedStory(STORY);
        for (int i = 1; i <= 21; i++) { // one more than a page of comments
            Comment c = new Comment();
            c.sid = s.sid;
            // The %02d format yields "comment 01" to "comment 21", which the list checks below
            // look up by text.
            c.content = String.format("comment %02d", i);
            CommentAction.getInstance().createComment(c);
        }
        // The second user is registered only after all 21 comments have reached the server.
        await(() -> state().getAsJsonArray("comments").size() == 21);

        // Registering logs in as the second user; that user's id is what the server records for
        // likes, follows and comments.
        long ann = register("13900000012", "Ann").id;
        Activity main = launch();
        View content = main.findViewById(R.id.content_frame);
        click(main, R.id.pop);
        await(() -> shown(content).contains(STORY));
        // The row's counter shows all 21 comments, not only one page.
        assertEquals("21", count(content, R.id.commentTv));

        // Like, then un-like: the row's count follows and the server keeps who liked it.
        tap(content, STORY).findViewById(R.id.likesBt).performClick();
        await(() -> "1".equals(count(content, R.id.likesTv)));
        // Likes are keyed by the story's sid and hold the ids of the users who liked it.
        assertEquals("[" + ann + "]", state().getAsJsonObject("likes").get("" + s.sid).toString());
        tap(content, STORY).findViewById(R.id.likesBt).performClick();
        await(() -> "0".equals(count(content, R.id.likesTv)));
        assertEquals("[]", state().getAsJsonObject("likes").get("" + s.sid).toString());

        // Follow from the row's menu; the followed list shows it; un-follow there.
        menu(content, STORY, R.id.action_follow);
        await(() -> "success".equals(toast()));
        // Follows are keyed by the follower's id and hold the followed story sids.
        assertEquals("[" + s.sid + "]", state().getAsJsonObject("follows").get("" + ann).toString());
        click(main, R.id.follow);
        await(() -> shown(content).contains(STORY));
        menu(content, STORY, R.id.action_undo_follow);
        await(() -> !shown(content).contains(STORY));
        assertEquals("[]", state().getAsJsonObject("follows").get("" + ann).toString());

        // Comments: the row's comment button opens them, newest page first.
        click(main, R.id.pop);
        await(() -> shown(content).contains(STORY));
        tap(content, STORY).findViewById(R.id.commentBt).performClick();
        Activity comments = next(main);
        assertEquals(CommentActivity.class, comments.getClass());
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.comment_list);
        // Newest first: the first page reaches from "comment 21" down to "comment 02", leaving
        // "comment 01" for the next page.
        await(() -> shown(list).contains("comment 21") && shown(list).contains("comment 02"));
        int rows = list.getAdapter().getItemCount();
        click(comments, R.id.send); // an empty comment is not added nor sent
        assertEquals(rows, list.getAdapter().getItemCount());
        type(comments, R.id.ed_comment, "nice story");
        click(comments, R.id.send);
        await(() -> state().getAsJsonArray("comments").size() == 22 && shown(list).contains("nice story"));
        // Index 21 is the 22nd entry, the comment just sent, stored with the second user as its
        // author.
        assertEquals(ann, state().getAsJsonArray("comments").get(21).getAsJsonObject().get("cuid").getAsLong());
        // Reaching the last row loads the older page, which brings in "comment 01".
        list.scrollToPosition(list.getAdapter().getItemCount() - 1); // the oldest end
        await(() -> shown(list).contains("comment 01"));

        // a comment whose author isn't loaded: its recycled row keeps nothing of the author before
        Comment stranger = new Comment();
        stranger.cuid = 424242;
        stranger.content = "by a stranger";
        // The comment is put at the top of the story's list held by StoryAction, and the adapter
        // is told to rebind.
        StoryAction.getInstance().queryById(s.sid).comments.add(0, stranger);
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null
                && "by a stranger".equals(text(list.findViewHolderForAdapterPosition(0), R.id.comment)));
        // The row shows "nick" rather than the name of the author bound before in that row.
        assertEquals("nick", text(list.findViewHolderForAdapterPosition(0), R.id.nick));
    }

    @Test
    public void aRowRecycledForAnUnknownAuthorShowsNothingOfTheLast() throws Exception {
        UserAction.getInstance().useLocalUser();       // "guest", known; 424242 is not
        Story s = new Story();
        for (long cuid : new long[]{UserAction.getInstance().getUserId(), 424242}) {
            Comment c = new Comment();
            c.cuid = cuid;
            c.content = "by " + cuid;
            // ts is in seconds; the unknown author's comment gets 424242 × 1000 = 424242000.
            c.ts = cuid * 1000;
            s.comments.add(c);
        }
        RecyclerView list = (RecyclerView) new CommentDialog(launch(), s).findViewById(R.id.comment_list);
        // A single ViewHolder is bound to position 0 and then position 1, as recycling would do.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("guest", text(row, R.id.nick));
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("nick", text(row, R.id.nick));
        // The time shown comes from the rebound comment's own ts, not from the guest's comment.
        assertEquals(TimeUtil.getTimeStrFromSecs(424242000), text(row, R.id.time));
    }

    static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    static JsonObject state() {
        return JsonParser.parseString(StubServer.state()).getAsJsonObject();
    }

    static String count(View content, int id) {
        // Reads a counter of the story's row, found through tap by the story's title.
        return ((TextView) tap(content, STORY).findViewById(id)).getText().toString();
    }

    /** Picks an item of the overflow menu of the row showing text. */
    static void menu(View content, String text, int item) {
        tap(content, text).findViewById(R.id.overFlow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly, with the item found by id in the popup's
        // menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }
}
