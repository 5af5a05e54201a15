/*
 * Checks the guest path from "try" on the login screen. The test checks that the main screen
 * replaces the login screen with the local user as the guest who is not really logged in. The
 * drawer rows change the list fragment and the title. The drawer head asks a guest to log in
 * instead of opening the profile. Archiving a guest's story still closes its wait dialog.
 */
package com.melbevia.job;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.melbevia.AppTest;
import com.melbevia.act.MainActivity;
import com.melbevia.business.CataManager;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.frag.MyStoryFrag;
import com.melbevia.frag.PopStoryFrag;
import com.melbevia.model.Story;
import com.melbevia.widget.LineLabel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: "try" on the login screen opens the main screen, with its drawer and my stories, as the local guest. */
public class TryGuestTest extends AppTest {
    @Test
    public void tryOpensMainAsGuest() throws Exception {
        Activity login = launch();
        click(login, R.id.bt_try);
        Activity main = next(login);

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(login.isFinishing());
        // A guest uses the local user's id, and isReallyLogin stays false.
        assertEquals(UserAction.getInstance().getLocalUserId(), UserAction.getInstance().getUserId());
        assertFalse(UserAction.getInstance().isReallyLogin());
        assertEquals("guest", ((TextView) main.findViewById(R.id.nick)).getText().toString());
        assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof MyStoryFrag);
        assertNotNull(main.findViewById(R.id.story_list));

        // a drawer row switches the list and names it in the title
        LineLabel pop = (LineLabel) main.findViewById(R.id.pop);
        click(main, R.id.pop);
        // The toolbar title must equal the left label of the drawer row that was tapped.
        assertEquals(pop.getTvLeft().getText().toString(), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PopStoryFrag);

        // harmless mistake: a guest's tap on the head asks to log in instead of opening the profile
        click(main, R.id.my_info_frame);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals("该功能需要登录", shadowOf(dlg).getTitle().toString());
        // No activity is started, so the profile does not open for a guest.
        assertNull(shadowOf(main).getNextStartedActivity());

        // a guest's story can't be archived (no account): the wait for the server still closes
        Story s = new Story();
        s.name = "guest story";
        s.cuid = UserAction.getInstance().getUserId();
        s.style = "logic";
        // The story's display settings are taken from the "logic" catalogue entry, as RegisterTest
        // does.
        s.bodyObj.displaySet = CataManager.getInstance().getCataByName("logic").displaySet;
        StoryAction.getInstance().createOrUpdateStory(s);
        await(() -> StoryAction.getInstance().getMyStories().size() == 1);
        click(main, R.id.my_story);
        // The test switches back to my stories and waits for the story row before using its menu.
        await(() -> ManageStoryTest.row(main) != null);
        ManageStoryTest.menu(main, R.id.action_archive);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The test ends once the wait dialog closes, even though the server cannot archive a
        // guest's story.
        await(() -> !wait.isShowing());
    }
}
