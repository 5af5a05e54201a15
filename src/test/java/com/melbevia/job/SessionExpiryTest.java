/*
 * Checks that a session replaced on the server sends this device back to the login screen. After
 * registering and opening the main screen, the test logs the same account in again with a raw
 * user.login request. Tapping the drawer's archive then makes this device's next request fail,
 * which must finish the main screen and clear the login user.
 */
package com.melbevia.job;

import android.app.Activity;

import com.melbevia.AppTest;
import com.melbevia.act.App;
import com.melbevia.act.MainActivity;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Model;
import com.melbevia.net.NetEngine;
import com.melbevia.net.NetReq;
import com.melbevia.util.Aes;
import com.melbevia.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15, its last part: an expired session (-1000) logs out to the login screen. */
public class SessionExpiryTest extends AppTest {
    static final String PHONE = "13800000015";

    @Test
    public void replacedSessionLogsOutToLogin() throws Exception {
        register(PHONE, "eve");
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        settle();

        // the same account logs in on another device, which replaces the session key on the server
        Model.UserIdenty iden = new Model.UserIdenty();
        iden.phone = PHONE;
        iden.passmd5 = Util.MD5(PASS);
        Model.LoginReq lr = new Model.LoginReq();
        lr.phone = PHONE;
        // enc is the identity JSON encrypted with Aes using the password's MD5 as key. A separate
        // NetEngine sends it, and the callback only records whether it succeeded.
        lr.enc = Aes.encrypt(App.sGson.toJson(iden), iden.passmd5);
        NetReq req = new NetReq();
        req.cmdId = "user.login";
        req.busiProto = lr;
        AtomicBoolean other = new AtomicBoolean();
        req.callback = (r, resp) -> other.set(resp.isSuccess());
        new NetEngine().sendReq(req);
        await(other::get);

        // this device's next request (the drawer's archived stories asks for my stories) gets -1000
        click(main, R.id.archive);
        // The archive request is answered later, so the test polls until an activity start is
        // queued before next() takes it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity login = next(main);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(main.isFinishing());
        assertNull(UserAction.getInstance().getLoginUser());
        assertTrue(login.findViewById(R.id.account).isShown());
    }
}
