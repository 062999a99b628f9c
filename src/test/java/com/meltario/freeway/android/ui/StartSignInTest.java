package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in with the one-time code the server sent: a wrong code is refused, the right one stores
 * the token, then intro and home.
 */
public class StartSignInTest extends StartTestBase {

    @Test
    public void signInWithTheCodeTheServerSent() {
        driver.launch();
        driver.follow(5000);

        typeNumberAndConfirm(PHONE);
        assertTrue(driver.follow(30000) instanceof VerificationActivity);
        String code = StubServer.lastCode("63" + PHONE);
        assertEquals(4, code.length());

        // A wrong code is refused with the server's message and stores no token.
        typeCode(code.equals("0000") ? "1111" : "0000");
        StartDriver.waitFor(() -> ((BaseActivity) driver.current).dialogManager.isDialogShowing(538), 20000);
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        StartDriver.latestDialog().dismiss();

        typeCode(code);
        Activity next = driver.follow(30000);
        assertFalse(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));

        // A new user sees the intro, then home.
        assertTrue(next instanceof IntroActivity);
        IntroActivity intro = (IntroActivity) next;
        for (int page = 0; page < intro.indicatorCount; page++) {
            intro.nextButton.performClick();
        }
        assertEquals(HOME, StartDriver.target(driver.nextStarted()));
        assertFalse(prefs().getBoolean(PreferenceKey.SHOW_INTRO, true));
    }
}
