/*
 * Works through the detail screen of a synced story: adding, editing, cropping, inserting, moving,
 * dragging, re-dating and deleting progresses. After each step it waits until the list's order and
 * the StubServer's order by sorder agree. Activities started by another are picked up with next,
 * and back returns their results to the caller. menu and drag drive a row's overflow menu and a
 * long-press drag. Later steps cover a progress with several pictures, the picker keeping a camera
 * photo across a recreate, and rebuilding ImageInfoMgr's index without duplicates.
 */
package com.melbevia.job;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.AppTest;
import com.melbevia.act.AppState;
import com.melbevia.act.CreateProgressActivity;
import com.melbevia.act.ImageCropActivity;
import com.melbevia.act.ImageSelectActivity;
import com.melbevia.act.StoryDetailActivity;
import com.melbevia.demo.R;
import com.melbevia.frag.ProgressViewHolder;
import com.melbevia.images.ImageInfoMgr;
import com.melbevia.model.ImageTextBody;
import com.melbevia.model.Story;
import com.melbevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: add a progress with a picture from the detail; edit, crop, insert, move, drag, re-date and delete it. */
@Config(qualifiers = "h2000dp") // room for every row of the list
public class AddProgressTest extends AppTest {
    /**
     * Static so that serverOrder can keep only this story's progresses by its uuid.
     */
    static Story story;

    @Test
    public void addEditReorderAndDeleteProgresses() throws Exception {
        register("13900000010", "adder");
        story = StorySteps.syncedStory("Swim");
        StorySteps.picture("pool.png");
        Activity detail = open(new Intent(RuntimeEnvironment.getApplication(), StoryDetailActivity.class)
                .putExtra(Story.class.getCanonicalName(), story.getKey()).putExtra(StoryDetailActivity.Param_Menu, R.menu.story_mine));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.progress_list);

        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        Activity create = form(detail);
        click(create, R.id.send);
        // The form refuses to send without a brief and shows a toast instead.
        assertEquals("描述不能为空", toast());
        create.findViewById(R.id.add_pic).performClick();
        Activity picker = next(create);
        assertEquals(ImageSelectActivity.class, picker.getClass());
        ((GridView) picker.findViewById(R.id.image_grid)).getChildAt(1).performClick();
        click(picker, R.id.confirm);
        back(create, picker);
        send(create, "lap one"); // the picked picture is uploaded with it
        shows(list, "lap one");
        // uploaded checks every picture md5 in the server's progress against the stub's image
        // store.
        assertTrue(uploaded(StorySteps.onServer("progresses", "lap one")));

        // edit: the text, and a picture picked by long press and cropped
        Activity edit = form(menu(list, 1, R.id.action_edit));
        // A long press rather than a click leads on to the crop screen once a picture is picked.
        edit.findViewById(R.id.add_pic).performLongClick();
        picker = next(edit);
        ((GridView) picker.findViewById(R.id.image_grid)).getChildAt(1).performClick();
        back(edit, picker);
        Activity crop = next(edit);
        assertEquals(ImageCropActivity.class, crop.getClass());
        click(crop, R.id.confirm);
        // The crop screen finishes on its own time, so the test waits before handing its result
        // back.
        await(crop::isFinishing);
        back(edit, crop);
        // After cropping, the selected image carries the cropped picture's md5, which the server's
        // imgs must then contain.
        String cropped = AppState.selectedImages.get(0).md5;
        send(edit, "lap 1");
        shows(list, "lap 1");
        JsonObject lap = StorySteps.onServer("progresses", "lap 1");
        assertTrue(uploaded(lap));
        assertTrue(StorySteps.body(lap).get("imgs").getAsString().contains(cropped));

        // Adding above "lap 1" at position 1 puts "warm up" first.
        send(form(menu(list, 1, R.id.action_add_up)), "warm up");
        shows(list, "warm up", "lap 1");
        // Adding below "lap 1" at position 2 puts "cool down" last.
        send(form(menu(list, 2, R.id.action_add_down)), "cool down");
        shows(list, "warm up", "lap 1", "cool down");
        // Moving position 1 down swaps the first two. Moving position 3 up then puts "cool down"
        // before "warm up", and dragging position 3 onto 1 brings "warm up" back to the top.
        menu(list, 1, R.id.action_move_down);
        shows(list, "lap 1", "warm up", "cool down");
        menu(list, 3, R.id.action_move_up);
        shows(list, "lap 1", "cool down", "warm up");
        drag(list, 3, 1);
        shows(list, "warm up", "lap 1", "cool down");

        // The menu item id keeps its own spelling, action_eidt_date.
        menu(list, 2, R.id.action_eidt_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server stores createTime in seconds, so it is multiplied by 1000 before formatting
        // in the default time zone.
        await(() -> "2020-03-14".equals(new SimpleDateFormat("yyyy-MM-dd").format(
                new Date(1000 * StorySteps.onServer("progresses", "lap 1").get("createTime").getAsLong()))));

        // Deleting position 1, "warm up", only takes effect after the alert's positive button is
        // pressed.
        menu(list, 1, R.id.action_del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(list, "lap 1", "cool down");

        // five pictures; in edit, dragging alone reorders them, a sixth may still be added (nine
        // in all), and the brief typed before adding it stays
        for (int i = 1; i <= 5; i++) StorySteps.picture("lane" + i + ".png");
        // Adding below position 2, "cool down", places the new "lanes" progress at the end.
        menu(list, 2, R.id.action_add_down);
        create = form(detail);
        create.findViewById(R.id.add_pic).performClick();
        picker = next(create);
        for (int i = 1; i <= 5; i++) ((GridView) picker.findViewById(R.id.image_grid)).getChildAt(i).performClick();
        click(picker, R.id.confirm);
        back(create, picker);
        send(create, "lanes");
        shows(list, "lap 1", "cool down", "lanes");
        // This is the server's picture order before the drag; swapping its first two entries gives
        // the order expected after dragging picture 1 onto picture 0.
        List<String> order = md5s("lanes");
        edit = form(menu(list, 3, R.id.action_edit));
        drag((RecyclerView) edit.findViewById(R.id.pic_list), 1, 0);
        send(edit, "lanes");
        Collections.swap(order, 0, 1);
        await(() -> order.equals(md5s("lanes")));
        edit = form(menu(list, 3, R.id.action_edit));
        // The brief is typed before leaving for the picker and must still be there on return.
        type(edit, R.id.brief, "six lanes");
        edit.findViewById(R.id.add_pic).performClick();
        picker = next(edit);
        ((GridView) picker.findViewById(R.id.image_grid)).getChildAt(6).performClick();
        click(picker, R.id.confirm);
        back(edit, picker);
        assertEquals(6, AppState.selectedImages.size());
        RecyclerView pics = (RecyclerView) edit.findViewById(R.id.pic_list);
        // One child beyond the six pictures appears, showing that more may still be added.
        await(() -> pics.getChildCount() == 7);
        assertEquals("six lanes", ((TextView) edit.findViewById(R.id.brief)).getText().toString());
        click(edit, R.id.send);
        await(() -> StorySteps.onServer("progresses", "six lanes") != null && md5s("six lanes").size() == 6);

        // the picker is made again while the camera app is open; the photo still comes back
        ActivityController<ImageSelectActivity> camera = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageSelectActivity.class)).setup();
        ((GridView) camera.get().findViewById(R.id.image_grid)).getChildAt(0).performClick();
        Intent shot = shadowOf(camera.get()).getNextStartedActivity();
        // recreate destroys and rebuilds the picker, and the photo must still come back with that
        // output path as the selected image's url.
        camera.recreate();
        shadowOf(camera.get()).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), AppState.selectedImages.get(0).url);

        // the picture index made again (as from another screen) lists each picture once
        int pictures = ImageInfoMgr.getInstance().getAllImages().size();
        ImageInfoMgr.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(pictures, ImageInfoMgr.getInstance().getAllImages().size());
    }

    /** The md5s of the server's progress pictures, in order. */
    static List<String> md5s(String text) {
        List<String> out = new ArrayList<>();
        // imgs is a JSON string inside the progress body, so it is parsed again into an array, and
        // the md5s are kept in array order.
        for (JsonElement img : JsonParser.parseString(StorySteps.body(StorySteps.onServer("progresses", text)).get("imgs").getAsString()).getAsJsonArray())
            out.add(img.getAsJsonObject().get("md5").getAsString());
        return out;
    }

    /** The progress form started last from the activity, with its brief field laid out. */
    static Activity form(Activity from) throws Exception {
        Activity create = next(from);
        assertEquals(CreateProgressActivity.class, create.getClass());
        // The test waits for the brief field because callers type into it next.
        await(() -> create.findViewById(R.id.brief) != null);
        return create;
    }

    static void send(Activity create, String text) {
        type(create, R.id.brief, text);
        click(create, R.id.send);
        // A finishing form shows the brief was accepted; an empty brief keeps the form open with a
        // toast instead.
        assertTrue(create.isFinishing());
    }

    /** Hands the finished activity's result to the one that started it, as Android would. */
    static void back(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        // The intent that started the finished activity is passed along with its result code and
        // data, so the caller can match the result to its request.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Picks an item of a progress row's overflow menu; returns the detail screen. */
    static Activity menu(RecyclerView list, int position, int item) {
        ((ProgressViewHolder) list.findViewHolderForAdapterPosition(position)).overFlow.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Idles the main looper so the item's handler runs, including any dialog it opens, before
        // the next step looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the detail activity itself, so form can find the activity it started.
        return (Activity) list.getContext();
    }

    /** A long press on one row, then a move onto another and a release. */
    static void drag(RecyclerView list, int from, int to) {
        View a = list.findViewHolderForAdapterPosition(from).itemView, b = list.findViewHolderForAdapterPosition(to).itemView;
        // Touches land on row centres in list coordinates: the middle of the row's width and
        // halfway between its top and bottom.
        float x = a.getWidth() / 2f, y = (a.getTop() + a.getBottom()) / 2f, y2 = (b.getTop() + b.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second of main-looper time makes the press count as a long press before
        // the move.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y2, 0));
        // The move and the release both happen at the target row's centre, so the drop lands on
        // that row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y2, 0));
    }

    /** The detail list shows these progresses in this order, and the server holds them in it. */
    static void shows(RecyclerView list, String... texts) throws Exception {
        List<String> want = Arrays.asList(texts);
        // Both sides are polled together because the list and the server update at different
        // times.
        await(() -> want.equals(serverOrder()) && want.equals(shown(list)));
    }

    static List<String> shown(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Skips the first and last adapter items. A row not yet laid out gives null, which keeps
        // the await polling.
        for (int i = 1; i < list.getAdapter().getItemCount() - 1; i++) {
            ProgressViewHolder h = (ProgressViewHolder) list.findViewHolderForAdapterPosition(i);
            out.add(h == null ? null : ((ImageTextBody.ImageTextHolder) h.bodyViewHolder).brief.getText().toString());
        }
        return out;
    }

    static List<String> serverOrder() {
        List<JsonObject> ps = StorySteps.onServer("progresses");
        ps.removeIf(p -> p.get("suuid").getAsLong() != story.uuid);
        // The server's order is by ascending sorder, after dropping the progresses of other
        // stories.
        ps.sort(Comparator.comparingLong(p -> p.get("sorder").getAsLong()));
        return ps.stream().map(StorySteps::text).collect(Collectors.toList());
    }

    /** Every picture of the server's progress is held by the image cloud. */
    static boolean uploaded(JsonObject progress) {
        String held = JsonParser.parseString(StubServer.state()).getAsJsonObject().get("images").toString();
        for (JsonElement img : JsonParser.parseString(StorySteps.body(progress).get("imgs").getAsString()).getAsJsonArray())
            if (!held.contains("\"" + img.getAsJsonObject().get("md5").getAsString().toLowerCase() + "\"")) return false;
        return true;
    }
}
