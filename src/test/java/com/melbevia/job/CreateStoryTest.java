/*
 * Creates a story from the main screen's add item. It picks the category and permission from list
 * dialogs, types a title and brief, adds a tag and a daily repeat, and chooses a template cover.
 * It then waits until the StubServer holds the story with a sid and checks each stored field. A
 * second test, run as the guest, checks that RepeatDialog rejects an empty gap and stays open,
 * stores an end day at midnight, and shows a saved reminder's end time when opened again. pick and
 * idle run the main looper after dialog actions so their handlers finish first.
 */
package com.melbevia.job;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melbevia.AppTest;
import com.melbevia.act.CreateStoryActivity;
import com.melbevia.act.TmplImageSelectAct;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.dialog.RepeatDialog;
import com.melbevia.model.Repeat;
import com.melbevia.util.DateUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: create a story from the main screen's add item, with every field, and see it synced. */
public class CreateStoryTest extends AppTest {
    @Test
    public void createStoryIsListedAndSynced() throws Exception {
        register("13800000006", "writer");
        Activity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_add);
        Activity create = next(main);
        assertEquals(CreateStoryActivity.class, create.getClass());

        click(create, R.id.send);                      // the harmless mistake: no brief yet
        assertEquals("描述不能为空", toast());

        click(create, R.id.type);                      // category: the second one, "diary"
        // pick(1) chooses the second item of each list dialog; for permission, that is stored on
        // the server as "pub".
        pick(1);
        click(create, R.id.permission);                // public
        pick(1);
        type(create, R.id.title, "Run");
        type(create, R.id.brief, "run 5 km");

        click(create, R.id.addTag);                    // the tag dialog: type one, add it, confirm
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) tags.findViewById(R.id.edit_tag)).setText("sport");
        tags.findViewById(R.id.add).performClick();
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is run so the positive button's handler has added the tag before the
        // repeat dialog opens.
        idle();

        click(create, R.id.repeat);                    // the repeat dialog: every day
        Dialog repeat = ShadowDialog.getLatestDialog();
        ((Spinner) repeat.findViewById(R.id.spin_period)).setSelection(0);
        idle();
        repeat.findViewById(R.id.commit).performClick();
        idle();
        // After commit, the repeat field shows the chosen period.
        assertEquals("每1天重复", ((TextView) create.findViewById(R.id.repeat)).getText().toString());

        click(create, R.id.coverImage);                // the cover: the second template
        pick(1);
        // Picking a cover item starts the template picker; its intent is opened directly here, and
        // the result is returned further down with RESULT_OK.
        Intent toTmpl = shadowOf(create).getNextStartedActivity();
        Activity tmpl = open(toTmpl);
        assertEquals(TmplImageSelectAct.class, tmpl.getClass());
        GridView grid = (GridView) tmpl.findViewById(R.id.image_grid);
        // The second cell is built through the adapter and clicked, and the picker then finishes
        // on its own.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertTrue(tmpl.isFinishing());
        shadowOf(create).receiveResult(toTmpl, Activity.RESULT_OK, null);

        click(create, R.id.send);
        // The test waits for a sid, not just the row, so the story is known to have been accepted
        // by the server.
        await(() -> serverStory("Run") != null && serverStory("Run").has("sid"));
        JsonObject s = serverStory("Run");
        assertEquals("pub", s.get("perm").getAsString());
        assertEquals("diary", s.get("style").getAsString());
        assertEquals("[\"sport\"]", s.get("tags").getAsString());
        assertTrue(s.get("repeat").getAsString().contains("\"type\":\"day\""));
        assertTrue(s.get("body").getAsString().contains("run 5 km"));
        // The body names the chosen template picture by its md5.
        assertTrue(s.get("body").getAsString().contains("d80944084909e70022a86606d41ecbfb"));
        await(() -> shows(main, "run 5 km"));        // listed in my stories
    }

    @Test
    public void repeatDialogKeepsWhatItShows() throws Exception {
        UserAction.getInstance().useLocalUser();       // as a guest ("try")
        Activity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_add);
        Activity create = next(main);

        click(create, R.id.repeat);                    // the harmless mistake: no gap, the dialog stays
        RepeatDialog repeat = (RepeatDialog) ShadowDialog.getLatestDialog();
        ((TextView) repeat.findViewById(R.id.mode_gap)).setText("");
        repeat.findViewById(R.id.commit).performClick();
        assertEquals("请输入数字", toast());
        assertTrue(repeat.isShowing());

        ((TextView) repeat.findViewById(R.id.mode_gap)).setText("2");
        ((Spinner) repeat.findViewById(R.id.spin_end)).setSelection(1); // ends on the date shown, today
        idle();
        repeat.findViewById(R.id.commit).performClick();
        idle();
        Calendar today = Calendar.getInstance();
        DateUtil.clearTime(today);
        // clearTime zeroes the time of day, so the stored end day must equal today at midnight in
        // milliseconds.
        assertEquals(today.getTimeInMillis(), repeat.getRepeat().endDay);

        Repeat r = repeat.getRepeat();                 // the screen's repeat, from in an hour for an
        Calendar from = Calendar.getInstance();        // hour and a half, opened again
        from.add(Calendar.HOUR_OF_DAY, 1);
        r.tipsTime1 = from.getTimeInMillis();
        // tipsTime1 is a point in time, while tipsTime2 is a length of 90 minutes in milliseconds;
        // the dialog shows start plus length, so a start at 14:05 shows 15:35.
        r.tipsTime2 = 90 * 60000;
        from.add(Calendar.MINUTE, 90);
        click(create, R.id.repeat);
        TextView to = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipsTime2);
        // %02d pads both parts, so 9:05 is expected as "09:05".
        assertEquals(String.format("%02d:%02d", from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE)), to.getText().toString());
    }

    /** Whether a view of the activity shows that text. */
    private static boolean shows(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given string, ignoring
        // case.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Clicks an item of the list dialog shown last. */
    private static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
