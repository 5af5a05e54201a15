/*
 * Goes through the story detail screen for one synced story with one pictured progress. The test
 * opens the detail from the first row of the main list. It saves a display setting and waits until
 * the server's story body holds it. It then opens a progress picture in ImagePagerActivity and the
 * slide play. Last, it adds StoryKeyDetailFrag for the same story key. The body() helper reads the
 * progress row at adapter position 1.
 */
package com.melbevia.job;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melbevia.AppTest;
import com.melbevia.act.ImagePagerActivity;
import com.melbevia.act.StoryDetailActivity;
import com.melbevia.act.StoryPlayActivity;
import com.melbevia.business.ProgressAction;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.frag.ProgressViewHolder;
import com.melbevia.frag.StoryKeyDetailFrag;
import com.melbevia.model.ImageTextBody;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 9: a story row opens the detail; display settings are saved with the story; slides; full-screen images. */
public class StoryDetailTest extends AppTest {
    @Test
    public void detailShowsProgressesSavesDisplaySetPlaysAndShowsImages() throws Exception {
        register("13900000009", "detail");
        final Story story = StorySteps.syncedStory("Run daily");
        Progress p = new Progress();
        p.getImageText().text = "day one";
        // localImgs is a JSON array of one entry whose url is the picture's file path.
        p.getImageText().localImgs = "[{\"url\":\"" + StorySteps.picture("day1.png") + "\"}]";
        ProgressAction.getInstance().createOrUpdateProgress(story, p);
        await(() -> StorySteps.onServer("progresses", "day one") != null);

        Activity main = launch();
        RecyclerView stories = (RecyclerView) main.findViewById(R.id.story_list);
        // The first row of the story list is the only story, the one just synced.
        stories.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity detail = next(main);
        assertEquals(StoryDetailActivity.class, detail.getClass());
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.progress_list);
        // The detail list has three rows and the single progress sits at position 1, so the test
        // waits for that holder to exist before reading it.
        await(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);
        ImageTextBody.ImageTextHolder row = body(list);
        assertEquals("day one", row.brief.getText().toString());

        // display settings: pick the left time line, then close the panel to save
        Toolbar bar = (Toolbar) detail.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_display_set, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.display_set).getVisibility());
        detail.findViewById(R.id.timeDisplay).performClick();
        // Item 1 of the time-display list is the choice the server check below expects to read
        // back as "timeline".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // A second call to the same menu action closes the panel, which saves the setting; the
        // test checks both the server body and the local copy.
        bar.getMenu().performIdentifierAction(R.id.action_display_set, 0);
        await(() -> "timeline".equals(StorySteps.body(StorySteps.onServer("stories", "Run daily"))
                .getAsJsonObject("displaySet").get("tm").getAsString()));
        assertEquals("timeline", StoryAction.getInstance().queryByKey(story.getKey()).bodyObj.getDisplaySet().tm);

        // a progress picture opens full screen
        body(list).images.getChildAt(0).performClick();
        Activity pager = next(detail);
        assertEquals(ImagePagerActivity.class, pager.getClass());
        assertFalse(pager.isFinishing());

        // play as slides
        bar.getMenu().performIdentifierAction(R.id.action_ppt, 0);
        Activity play = next(detail);
        assertEquals(StoryPlayActivity.class, play.getClass());
        assertFalse(play.isFinishing());

        // the progress list of a story given by its key alone
        StoryKeyDetailFrag byKey = new StoryKeyDetailFrag();
        byKey.setStory(story.getKey());
        ((AppCompatActivity) detail).getSupportFragmentManager().beginTransaction().add(android.R.id.content, byKey).commitNow();
        // A fragment given only the key shows the story's one progress, and commitNow has already
        // created its view.
        assertEquals(1, ((RecyclerView) byKey.getView().findViewById(R.id.progress_list)).getAdapter().getItemCount());
    }

    /**
     * Casts the holder at position 1 and its bodyViewHolder; if nothing is bound there the cast
     * call throws.
     */
    static ImageTextBody.ImageTextHolder body(RecyclerView list) {
        return (ImageTextBody.ImageTextHolder) ((ProgressViewHolder) list.findViewHolderForAdapterPosition(1)).bodyViewHolder;
    }
}
