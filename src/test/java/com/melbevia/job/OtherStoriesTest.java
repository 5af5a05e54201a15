/*
 * Registers Bee with a location and a public story that carries two progresses: one quoting the
 * address of the story with cuid 10000 and uuid 1001, and one with a broken address. It then
 * registers Ann and launches the app as her. Ann switches between the official, nearby and popular
 * lists, opens Bee's story, follows the quote, taps a #topic# span and opens a category from the
 * refer list. Finally a refresh of a tag's list must leave the refer_story table with exactly as
 * many rows as that cached list. shown, tap and textView walk the view tree recursively to find
 * texts and clickable views.
 */
package com.melbevia.job;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevia.AppTest;
import com.melbevia.act.App;
import com.melbevia.act.SameStoryActivity;
import com.melbevia.act.StoryDetailActivity;
import com.melbevia.business.ProgressAction;
import com.melbevia.business.SameStoryAction;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: other users' stories in the popular, official, nearby and same-tag lists opened from
 * the drawer; another user's story with its progresses from the server; a progress quoting
 * {@code @@story/<address>} shows the quoted story (a broken address stays plain text).
 */
@Config(qualifiers = "h2000dp") // a tall screen shows every row
public class OtherStoriesTest extends AppTest {
    /**
     * OFFICIAL is text that must show in the official list, and MINE is Bee's story text, which
     * must not show there.
     */
    static final String OFFICIAL = "一起养成读书的习惯", MINE = "Bee's plan";

    @Test
    public void listsDetailQuoteAndTopic() throws Exception {
        // Another user, Bee, near this device, with a public story whose progress quotes an official one.
        register("13900000001", "Bee");
        App.getApp().requestLocation();
        UserAction.getInstance().sendUserClient();
        Story s = new Story();
        s.cuid = UserAction.getInstance().getUserId();
        s.perm = "pub";
        s.tags = "[\"习惯\"]";
        s.getImageText().text = MINE;
        StoryAction.getInstance().createOrUpdateStory(s);
        Story quoted = new Story();
        // Only cuid and uuid are set, which is all getAddr needs to build the quoted address.
        quoted.cuid = 10000;
        quoted.uuid = 1001;
        progress(s, "see @@story/" + quoted.getAddr());
        // "abcd" is not a valid address, so this progress must render as plain text.
        progress(s, "broken @@story/abcd");

        // From here the logged-in user is Ann, so Bee's story is another user's story.
        register("13900000002", "Ann");
        Activity main = launch();
        View content = main.findViewById(R.id.content_frame);

        click(main, R.id.official);
        await(() -> shown(content).contains(OFFICIAL));
        // The official list must not contain Bee's story.
        assertFalse(shown(content).contains(MINE));

        click(main, R.id.nearby);
        await(() -> shown(content).contains(MINE) && shown(content).contains("Bee"));
        // The nearby list shows Bee's story but not the official one.
        assertFalse(shown(content).contains(OFFICIAL));

        click(main, R.id.pop);
        // The popular list holds both stories.
        await(() -> shown(content).contains(MINE) && shown(content).contains(OFFICIAL));

        // Bee's story, its progresses from the server, the quoted story inside one of them.
        tap(content, MINE).performClick();
        Activity detail = next(main);
        assertEquals(StoryDetailActivity.class, detail.getClass());
        View list = detail.findViewById(R.id.progress_list);
        // OFFICIAL can appear in this list only through the quoted story rendered inside Bee's
        // progress.
        await(() -> shown(list).contains("broken @@story/abcd") && shown(list).contains(OFFICIAL));

        // Tap the quoted story: its own progresses come from the server; a #topic# opens the same-tag list.
        tap(list, OFFICIAL).performClick();
        Activity official = next(detail);
        View olist = official.findViewById(R.id.progress_list);
        await(() -> shown(olist).contains("第一天：选好了第一本书"));
        TextView topic = textView(olist, "第一天：选好了第一本书");
        Spanned text = (Spanned) topic.getText();
        // The test assumes the topic is the first ClickableSpan in the progress text.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(topic);
        // getNextStartedActivity removes the intent it returns, so it is read once and checked.
        Intent same = shadowOf(official).getNextStartedActivity();
        assertEquals("读书", same.getStringExtra(SameStoryActivity.Param_Tag));

        // The "refer" list: a category card opens the stories with its tag.
        click(main, R.id.refer);
        ListView catas = (ListView) main.findViewById(R.id.cata_list);
        await(() -> shown(catas).contains("习惯"));
        tap(catas, "习惯").performClick();
        Activity tagged = next(main);
        assertEquals("习惯", ((SameStoryActivity) tagged).getTag());
        View tlist = tagged.findViewById(R.id.story_list);
        await(() -> shown(tlist).contains(MINE) && shown(tlist).contains(OFFICIAL));

        // The tag's list is stored anew with each reply: a story gone from it is gone from the table.
        final Story ann = new Story();
        ann.cuid = UserAction.getInstance().getUserId();
        ann.perm = "pub";
        ann.tags = "[\"习惯\"]";
        ann.name = "Ann's plan";
        ann.getImageText().text = ann.name;
        StoryAction.getInstance().createOrUpdateStory(ann);
        // Ann's story has to be synced before the refresh, or the server's tag list couldn't
        // include it.
        await(() -> StoryAction.getInstance().queryByKey(ann.getKey()).isSynced());
        final SameStoryAction sameTag = SameStoryAction.getInstance();
        sameTag.refreshSameStory("习惯");
        await(() -> sameTag.getSameStory("习惯").stream().anyMatch(t -> t.uuid == ann.uuid));
        StoryAction.getInstance().deleteStory(StoryAction.getInstance().queryByKey(ann.getKey()));
        await(() -> serverStory(ann.name).get("rm").getAsInt() == 1);
        final List<Story> before = sameTag.getSameStory("习惯");
        sameTag.refreshSameStory("习惯");
        // The check is on reference identity: the test waits for a new list object from the next
        // reply, not for different contents.
        await(() -> sameTag.getSameStory("习惯") != before);
        workerDone(); // the reply's rows are written on the worker
        // If stale rows were kept, the table would have more rows than the list, which no longer
        // holds the deleted story.
        assertEquals(sameTag.getSameStory("习惯").size(),
                UserAction.getInstance().getDBContext().getDbInterface().listAll("refer_story", Story.class).size());
    }

    static void progress(Story s, String text) throws Exception {
        Progress p = new Progress();
        p.getImageText().text = text;
        ProgressAction.getInstance().createOrUpdateProgress(s, p);
        // Waiting for the text in the server state makes sure the progress is on the server before
        // the caller goes on (for example, before switching users).
        await(() -> StubServer.state().contains(text));
    }

    /** The visible texts under v. */
    static String shown(View v) {
        // A view that is not VISIBLE adds nothing, and neither does anything under it.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        // Each TextView's text is followed by '|', so texts from different views are kept apart.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The innermost view with a click listener whose texts hold text. */
    static View tap(View v, String text) {
        // Subtrees whose visible text lacks the text are pruned early.
        if (!shown(v).contains(text)) return null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children are tried first, so the deepest clickable match wins; for example, a
                // clickable row holding a plain TextView returns the row.
                View c = tap(((ViewGroup) v).getChildAt(i), text);
                if (c != null) return c;
            }
        // Returning null when v has no listener lets the search fall back to an enclosing
        // clickable view.
        return v.hasOnClickListeners() ? v : null;
    }

    static TextView textView(View v, String text) {
        // Unlike shown, this ignores visibility and matches a single TextView's own text, the
        // first one found depth-first.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = textView(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }
}
