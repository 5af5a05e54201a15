/*
 * Drives the login screen against the server: it registers an account, logs it out and launches
 * the app, which must open on LoginActivity. A wrong password must leave the user logged out on
 * the same screen with the server's error text in a toast. The right password must then open
 * MainActivity with the same account and nick. The inherited AppTest helpers (register, launch,
 * type, click, await, toast, next) carry every step.
 */
package com.melbevia.job;

import android.app.Activity;
import android.widget.TextView;

import com.melbevia.AppTest;
import com.melbevia.act.MainActivity;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: log in with phone and password; a wrong password shows the server's error. */
public class LoginTest extends AppTest {
    static final String PHONE = "13800000004";

    @Test
    public void loginWithPhoneAndPassword() throws Exception {
        // The registered id is kept so that the test can compare it with the logged-in user id
        // after the real login.
        long id = register(PHONE, "ann").id;   // an account on the server, then logged out
        // Logging out first is what makes launch land on LoginActivity, which the next assertion
        // checks.
        UserAction.getInstance().logout();
        Activity login = launch();
        assertEquals(LoginActivity.class, login.getClass());

        // harmless mistake: a wrong password gets the server's Err text, and the screen stays
        type(login, R.id.account, PHONE);
        type(login, R.id.pass, "wrong");
        click(login, R.id.bt_login);
        // The reply comes back asynchronously, so the test polls until a toast appears before
        // reading its text.
        await(() -> toast() != null);
        assertEquals("密码错误", toast());
        assertFalse(UserAction.getInstance().isLogin());
        // No started activity proves the login screen stayed where it was after the failed
        // attempt.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The pass field still holds "wrong", so typing here replaces it with the inherited PASS
        // constant.
        type(login, R.id.pass, PASS);
        click(login, R.id.bt_login);
        // Success is detected by a pending start intent, not by a toast.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity main = next(login);
        assertEquals(MainActivity.class, main.getClass());
        // The login screen must finish, so that going back doesn't return to it.
        assertTrue(login.isFinishing());
        assertTrue(UserAction.getInstance().isReallyLogin());
        // The logged-in id must equal the id register returned, so the session belongs to the
        // account created above.
        assertEquals(id, UserAction.getInstance().getUserId());
        assertEquals("ann", ((TextView) main.findViewById(R.id.nick)).getText().toString());
    }
}
