/*
 * Checks that a start with no saved user ends on the login screen, with its account and password
 * fields present.
 */
package com.melbevia.job;

import android.app.Activity;

import com.melbevia.AppTest;
import com.melbevia.act.MainActivity;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.demo.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 1: the launcher opens the splash screen, which goes on to the login screen. */
public class StartTest extends AppTest {
    @Test
    public void startWithoutSavedUserShowsLogin() throws Exception {
        // launch() returns the screen reached after the splash screen.
        Activity shown = launch();
        assertEquals(LoginActivity.class, shown.getClass());
        assertNotNull(shown.findViewById(R.id.account));
        assertNotNull(shown.findViewById(R.id.pass));
    }
}
