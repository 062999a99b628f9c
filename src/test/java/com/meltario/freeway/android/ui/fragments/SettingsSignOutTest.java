package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;
import com.meltario.freeway.android.ui.ScreenTest;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings row "sign out": the session is dropped and the phone-number screen opens. */
public class SettingsSignOutTest extends ScreenTest {

    @Test
    public void signOutGoesBackToThePhoneNumberScreen() throws Exception {
        Activity home = open(FreewayCategoryActivity.class);

        click(home, R.id.btn_sign_out);

        assertEquals(AuthenticateActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.PHONE_NUMBER, true)));

        // The closed screen's settings no longer hear of sponsorship changes.
        controller.pause().stop().destroy();
        controller = null;
        Field listeners = CatalogManager.class.getDeclaredField("statusListeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(Injector.get(CatalogManager.class))).isEmpty());
    }
}
