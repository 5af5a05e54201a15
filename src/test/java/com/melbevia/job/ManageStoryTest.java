/*
 * Creates a private story through StoryAction and waits for the server copy. It then works the
 * story row's overflow menu on the main screen: edit, copy address, archive, un-archive, a
 * cancelled delete and a confirmed delete. After each step it checks the server record (its body,
 * flag and rm fields) and whether the row is in the list shown. The menu helper fires popup items
 * directly. The row helper finds the one list child that has an overflow button.
 */
package com.melbevia.job;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

import com.melbevia.AppTest;
import com.melbevia.act.CreateStoryActivity;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Story;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: edit, copy the address of, archive, un-archive and delete a story from the story menus. */
public class ManageStoryTest extends AppTest {
    @Test
    public void editCopyArchiveUnarchiveDelete() throws Exception {
        register("13800000007", "keeper");
        Story story = new Story();
        story.name = "Swim";
        story.perm = "pri";
        story.style = "logic";
        story.cuid = UserAction.getInstance().getUserId();
        story.getImageText().text = "swim daily";
        story.tags = "[\"sport\"]";
        StoryAction.getInstance().createOrUpdateStory(story);
        // The story must be on the server before launch, so that the list shows its row.
        await(() -> serverStory("Swim") != null);
        Activity main = launch();
        await(() -> row(main) != null);

        menu(main, R.id.action_edit);                  // edit: a new brief reaches the server
        Activity edit = next(main);
        assertEquals(CreateStoryActivity.class, edit.getClass());
        type(edit, R.id.brief, "swim 1 km");
        click(edit, R.id.send);
        // The brief typed on the edit screen must end up in the server story's body.
        await(() -> serverStory("Swim").get("body").getAsString().contains("swim 1 km"));

        menu(main, R.id.action_copy_address);          // the address, "@@story/<encrypted key>"
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String addr = cb.getPrimaryClip().getItemAt(0).getText().toString();
        // The first 8 characters are exactly "@@story/", and the rest is the encrypted key.
        assertEquals("@@story/", addr.substring(0, 8));
        // Decoding the key must give "cuid:uuid" of the same story object.
        assertEquals(story.cuid + ":" + story.uuid, Story.parseAddr(addr.substring(8)));

        menu(main, R.id.action_archive);               // archived: gone from my stories
        // Archiving sets the server flag to 1 and takes the row out of "my stories" together.
        await(() -> serverStory("Swim").get("flag").getAsInt() == 1 && row(main) == null);
        click(main, R.id.archive);                     // ... and in the archived list
        await(() -> row(main) != null);
        menu(main, R.id.action_undo_archive);
        // Un-archiving restores flag 0, and the story leaves the archived list, so the test
        // switches back to my_story to see it again.
        await(() -> serverStory("Swim").get("flag").getAsInt() == 0 && row(main) == null);
        click(main, R.id.my_story);
        await(() -> row(main) != null);

        menu(main, R.id.action_del);                   // the harmless mistake: delete, then cancel
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // settle gives any delete a chance to run, so the checks that follow prove the cancel
        // really sent nothing.
        settle();
        assertNotNull(row(main));
        assertEquals(0, serverStory("Swim").get("rm").getAsInt());
        menu(main, R.id.action_del);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the delete confirmation and not some
        // other one.
        assertEquals("确认删除?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> serverStory("Swim").get("rm").getAsInt() == 1 && row(main) == null);
    }

    /** Opens the row's overflow menu and taps the item. */
    static void menu(Activity a, int item) {
        // Clicking the row's overflow view creates the popup, and getLatestPopupMenu retrieves it.
        row(a).findViewById(R.id.overFlow).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // The item's click listener is called directly with the MenuItem found by id, so no drawn
        // popup is needed.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        // Idling the main looper runs whatever the menu action posted before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The story's row in the list shown (the only story row: the other is the footer), or null. */
    static View row(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.story_list);
        // A null list, as on a screen without story_list, gives null instead of an exception.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Only story rows contain an overFlow view, so the first child that has one is
            // returned.
            if (list.getChildAt(i).findViewById(R.id.overFlow) != null) return list.getChildAt(i);
        }
        return null;
    }
}
