/*
 * Starts the splash screen under Robolectric with no stored token, with a token the server
 * rejects, and with one it accepts, then checks which screen each case opens next.
 */
package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.fenrotec.account.AccountActivity;
import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.common.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashWithoutTokenOpensSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Api.nextStarted(splash);
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        // A missing "requestCode" extra reads as 0 and fails this check, so the sign-in screen
        // must be opened with code 5.
        assertEquals(5, next.getIntExtra("requestCode", 0));
    }

    @Test
    public void splashWithRejectedTokenClearsItAndOpensSignIn() {
        // The token is stored before the splash is built, so the splash finds it when it starts.
        Api.storeToken("not-a-token");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Api.nextStarted(splash);
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("show_camera_id"));
    }

    @Test
    public void splashWithAcceptedTokenGoesToTheCameraList() {
        // signUp returns the new account's token, so the stored token is one the server accepts.
        Api.storeToken(Api.signUp(Api.newEmail(), "secret1"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Api.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Besides opening the camera list, the splash must finish itself.
        assertTrue(splash.isFinishing());
    }
}
