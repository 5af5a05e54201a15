/*
 * Checks the password reset from the login screen and the e-mail reset screen. The test registers
 * bob and logs out. The phone typed on the login screen must carry into InputPhone. A phone with
 * no account gets the server's refusal. The right phone leads to ResetPassAct, where a wrong code
 * is refused before the code recorded by StubServer logs the user in. A fresh login with the new
 * password's MD5 then proves the server stored it.
 */
package com.melbevia.job;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.melbevia.AppTest;
import com.melbevia.act.MainActivity;
import com.melbevia.act.account.InputPhone;
import com.melbevia.act.account.ResetPassAct;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.stub.StubServer;
import com.melbevia.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** Job 5: reset the password: InputPhone in reset mode -> code -> ResetPassAct -> logged in. */
public class ResetPassTest extends AppTest {
    static final String PHONE = "13800000005";

    @Test
    public void resetPasswordThenLogIn() throws Exception {
        // register() returns the created user; its id is compared after both logins, and the
        // logout makes launch() land on the login screen.
        long id = register(PHONE, "bob").id;
        UserAction.getInstance().logout();
        Activity login = launch();
        type(login, R.id.account, PHONE);
        click(login, R.id.bt_get_pass);
        Activity input = next(login);
        assertEquals(InputPhone.class, input.getClass());
        assertEquals(PHONE, ((TextView) input.findViewById(R.id.account)).getText().toString());

        // harmless mistake: no account has that phone, the server refuses to send a code
        type(input, R.id.account, "13900000000");
        click(input, R.id.bt_get_code);
        // The refusal comes from the server, so the test waits for a toast before reading it.
        await(() -> toast() != null);
        assertEquals("该账号不存在", toast());

        type(input, R.id.account, PHONE);
        click(input, R.id.bt_get_code);
        Activity reset = nextStarted(input);
        assertEquals(ResetPassAct.class, reset.getClass());
        type(reset, R.id.code, "12345");                // harmless mistake: a wrong code
        type(reset, R.id.pass, "newpass2");
        click(reset, R.id.bt_reset_pass);
        // The wait dialog is captured right after the click, and the test polls until it closes,
        // so the server's answer has been handled before the toast is read.
        Dialog wait = ShadowDialog.getLatestDialog();
        await(() -> !wait.isShowing());
        assertEquals("验证码错误", toast());
        // The same ResetPassAct is used again, with the code StubServer recorded replacing the
        // wrong one.
        type(reset, R.id.code, StubServer.lastCode(PHONE));
        click(reset, R.id.bt_reset_pass);
        Activity main = nextStarted(reset);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(id, UserAction.getInstance().getUserId());
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // back doesn't return to the reset
        assertEquals(clear, main.getIntent().getFlags() & clear);

        // the server now takes the new password
        UserAction.getInstance().logout();
        // login() takes the password's MD5 digest, not the plain text.
        UserAction.getInstance().login(PHONE, Util.MD5("newpass2"));
        await(() -> UserAction.getInstance().isReallyLogin());
        assertEquals(id, UserAction.getInstance().getUserId());

        // the e-mail reset screen reports the server's answer and closes its wait
        Activity mail = open(new Intent(RuntimeEnvironment.getApplication(), com.melbevia.act.ResetPassAct.class));
        type(mail, R.id.refer, "bob@example.com");
        click(mail, R.id.drawerLeft);
        Dialog mailWait = ShadowDialog.getLatestDialog();
        await(() -> !mailWait.isShowing());
        assertEquals("该账号不存在", toast());
    }
}
