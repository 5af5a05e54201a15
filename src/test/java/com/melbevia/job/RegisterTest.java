/*
 * Walks a guest through registration and checks that the guest's story carries over to the new
 * account. The test starts as a guest, saves a story through StoryAction, and then reaches the
 * login screen from the drawer head's prompt. From there it goes through InputPhone and
 * RegisterActivity. It then checks the new main screen's intent flags, the logged-in user and the
 * shown nick. Last, it checks that the story now carries the new user's id both locally and on the
 * server. Every step depends on the AppTest helpers and on StubServer recording the code it sent.
 */
package com.melbevia.job;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.melbevia.AppTest;
import com.melbevia.act.MainActivity;
import com.melbevia.act.account.InputPhone;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.act.account.RegisterActivity;
import com.melbevia.business.CataManager;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Story;
import com.melbevia.model.User;
import com.melbevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: register (phone -> code -> code, password, nick -> logged in, main screen); a guest who
 * registers keeps the stories made as guest, and they reach the server.
 */
public class RegisterTest extends AppTest {
    static final String PHONE = "13800000003";

    @Test
    public void guestRegistersAndKeepsStories() throws Exception {
        Activity login = launch();
        click(login, R.id.bt_try);
        Activity main = next(login);
        Story s = new Story();
        s.name = "guest story";
        // The story starts with the guest's id, so the later check that cuid equals the new
        // account's id shows that registration reassigned it.
        s.cuid = UserAction.getInstance().getUserId();
        s.style = "logic";
        s.bodyObj.displaySet = CataManager.getInstance().getCataByName("logic").displaySet;
        s.getImageText().text = "made as guest";
        StoryAction.getInstance().createOrUpdateStory(s);
        // Registration should only begin once the guest's story is stored, so this waits until the
        // database holds exactly one Story.
        await(() -> UserAction.getInstance().getDBContext().getDbInterface().listAll("", Story.class).size() == 1);

        // the guest asks to log in from the drawer's head, then registers from the login screen
        click(main, R.id.my_info_frame);
        // The guest's tap on the head raises a log-in prompt, and its positive button starts the
        // login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity login2 = nextStarted(main);
        assertEquals(LoginActivity.class, login2.getClass());
        click(login2, R.id.bt_register);
        Activity input = next(login2);
        assertEquals(InputPhone.class, input.getClass());

        // harmless mistake: a phone number that isn't 11 digits
        type(input, R.id.account, "1380000");
        // The seven-digit number is refused with a toast and no screen is started; the next type()
        // overwrites the field.
        click(input, R.id.bt_get_code);
        assertEquals("电话不正确", toast());

        type(input, R.id.account, PHONE);
        click(input, R.id.bt_get_code);
        Activity reg = nextStarted(input);
        assertEquals(RegisterActivity.class, reg.getClass());
        // StubServer returns the code it recorded for this phone, so this read has to come after
        // the click that asked for a code.
        type(reg, R.id.code, StubServer.lastCode(PHONE));
        type(reg, R.id.pass, PASS);
        type(reg, R.id.nick, "newbie");
        click(reg, R.id.bt_register);
        Activity main2 = nextStarted(reg);
        assertEquals(MainActivity.class, main2.getClass());
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // back doesn't return to the register
        // Masking with clear keeps only those two flags, so any other flags on the intent cannot
        // change the result.
        assertEquals(clear, main2.getIntent().getFlags() & clear);
        User u = UserAction.getInstance().getLoginUser();
        assertTrue(UserAction.getInstance().isReallyLogin() && u.id >= 100000);
        assertEquals("newbie", ((TextView) main2.findViewById(R.id.nick)).getText().toString());

        // the guest's story now belongs to the new account, and the main screen's refresh syncs it
        List<Story> mine = StoryAction.getInstance().getMyStories();
        assertEquals(1, mine.size());
        assertEquals("guest story", mine.get(0).name);
        assertEquals(u.id, mine.get(0).cuid);
        // Syncing to the server happens after the screen appears, so this polls until the server
        // holds the story before reading its cuid.
        await(() -> serverStory("guest story") != null);
        assertEquals(u.id, serverStory("guest story").get("cuid").getAsLong());
    }
}
