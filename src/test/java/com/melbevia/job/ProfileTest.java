/*
 * Writes a blue 400x300 PNG into the MediaStoreStub folder and notifies the media store, then
 * registers and opens the profile from the drawer. It changes the nick, trying an empty one first.
 * It then picks the photo, crops it and uploads it, and the head's md5 must be among the server's
 * images. Finally it views the head full screen and logs out, which must clear the login user.
 * state and serverUser read the StubServer JSON, matching the user by PHONE.
 */
package com.melbevia.job;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.AppTest;
import com.melbevia.act.ImageHeadCropActivity;
import com.melbevia.act.ImagePagerActivity;
import com.melbevia.act.ImageSelectActivity;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.act.act.setting.EditNickAct;
import com.melbevia.act.act.setting.ProfileEditActivity;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.stub.MediaStoreStub;
import com.melbevia.stub.StubServer;
import com.melbevia.widget.LineLabel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: profile: change the nick, change the head picture (pick, crop, upload), view it, log out. */
public class ProfileTest extends AppTest {
    static final String PHONE = "13800000014";

    @Test
    public void nickHeadPictureAndLogout() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(MediaStoreStub.folder(), "photo.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Notifying the external images URI tells observers of that URI that the media content
        // changed.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        register(PHONE, "amy");
        Activity main = launch();
        click(main, R.id.my_info_frame);             // the head in the drawer opens the profile
        Activity profile = next(main);
        assertEquals(ProfileEditActivity.class, profile.getClass());
        LineLabel nick = (LineLabel) profile.findViewById(R.id.nick);
        // LineLabel shows the value in its right-hand TextView.
        assertEquals("amy", nick.getTvRight().getText().toString());

        click(profile, R.id.nick);
        Activity edit = next(profile);
        assertEquals(EditNickAct.class, edit.getClass());
        click(edit, R.id.confirm);                   // harmless mistake: an empty nick sends nothing
        // The edit screen must stay open after a confirm with an empty nick.
        assertFalse(edit.isFinishing());
        type(edit, R.id.nick, "amy2");
        click(edit, R.id.confirm);
        await(edit::isFinishing);
        // The same label object read before the edit now shows the new nick, so the profile
        // updated in place.
        assertEquals("amy2", nick.getTvRight().getText().toString());
        assertEquals("amy2", serverUser().get("nick").getAsString());

        click(profile, R.id.my_info_frame);          // pick the photo, crop it, upload it
        // The pick intent is taken from the profile and opened by hand to get the picker activity.
        Intent pick = shadowOf(profile).getNextStartedActivity();
        Activity picker = open(pick);
        assertEquals(ImageSelectActivity.class, picker.getClass());
        GridView grid = (GridView) picker.findViewById(R.id.image_grid);
        // The grid cell at position 1 is built with getView and clicked directly; no layout pass
        // is needed.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code is delivered to the profile by hand, with no data intent.
        shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        Activity crop = next(profile);
        assertEquals(ImageHeadCropActivity.class, crop.getClass());
        click(crop, R.id.confirm);
        await(crop::isFinishing);
        assertEquals("success", toast());
        // The server stores head as a JSON string that holds an array; the first element's md5 is
        // used.
        JsonObject head = JsonParser.parseString(serverUser().get("head").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        String md5 = head.get("md5").getAsString();
        // The md5 is wrapped in quotes and parsed as a JSON string, so contains compares it with
        // the string elements of images.
        assertTrue(state().getAsJsonArray("images").contains(JsonParser.parseString('"' + md5 + '"')));

        click(profile, R.id.head_image);             // view it full screen
        Activity pager = next(profile);
        assertEquals(ImagePagerActivity.class, pager.getClass());
        assertFalse(pager.isFinishing());
        // The pager must hold exactly one page, the head picture.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());

        click(profile, R.id.logout);
        Activity login = next(profile);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(profile.isFinishing());
        assertNull(UserAction.getInstance().getLoginUser());
    }

    /**
     * Each call parses a fresh snapshot of the server state.
     */
    private static JsonObject state() {
        return JsonParser.parseString(StubServer.state()).getAsJsonObject();
    }

    private static JsonObject serverUser() {
        for (JsonElement u : state().getAsJsonArray("users"))
            if (PHONE.equals(u.getAsJsonObject().get("phone").getAsString())) return u.getAsJsonObject();
        return null;
    }
}
