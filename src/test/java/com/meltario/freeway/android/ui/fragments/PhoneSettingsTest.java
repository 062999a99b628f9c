package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.d.core.util.Injector;
import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.ScreensSupport;
import com.meltario.freeway.android.ui.settings.SettingsHost;
import com.meltario.vpn.eligibility.VpnSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings pane's rows, signed in against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class PhoneSettingsTest {

    private ActivityController<SettingsHost> controller;
    private SettingsHost host;
    private JSONObject session;

    @Before
    public void setUp() throws Exception {
        ScreensSupport.startServer();
        session = ScreensSupport.signIn();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ScreensSupport.stopServer();
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsHost.class).setup();
        host = controller.get();
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resetDataResetsTheAccountOnTheServerAndClearsLocalState() throws Exception {
        ScreensSupport.call("contentRequest", ScreensSupport.withToken(new JSONObject().put("contentName", "Maps")));
        prefs().putInt(PreferenceKey.PENDING_TOPUP_ID, 7, true);
        prefs().putString(PreferenceKey.TOPUP_PIN_CODE, "4321", true);
        prefs().putString(PreferenceKey.APP_USER_ID, "stale", true);
        open();

        click(R.id.btn_reset);
        waitFor(() -> prefs().getBoolean(PreferenceKey.IS_RESET_DONE, true));

        assertEquals(0, prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.TOPUP_PIN_CODE, true)));
        assertEquals(session.getString("userId"), prefs().getString(PreferenceKey.APP_USER_ID, true));
        // The server forgot the earlier request.
        JSONObject after = ScreensSupport.call("contentRequest", ScreensSupport.withToken(new JSONObject().put("contentName", "Chat")));
        assertEquals("[\"Chat\"]", after.getJSONArray("requestedContents").toString());
    }

    @Test
    public void signOutGoesBackToThePhoneNumberScreen() {
        open();

        click(R.id.btn_sign_out);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.PHONE_NUMBER, true)));
    }

    @Test
    public void languageChangeSwitchesTheAppsStrings() {
        open();
        assertEquals("Log out", host.getString(R.string.log_out));

        ((RadioGroup) host.findViewById(R.id.locale_language_rg)).check(R.id.espanol_rb);
        click(R.id.btn_locale_change);

        assertEquals("es", prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true));
        assertEquals("es-ES", prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, true));
        assertFalse(prefs().getBoolean(PreferenceKey.IS_DEVICE_LOCALE_ACTIVE, true));
        assertEquals("Cerrar sesión", host.getString(R.string.log_out));
    }

    @Test
    public void perAppSwitchIsStoredAndHandedToTheVpnWhenEligible() {
        prefs().putBoolean(PreferenceKey.IS_PER_APP_META_DATA, false, true);
        open();
        CheckBox perApp = (CheckBox) host.findViewById(R.id.per_app_stats);

        // Not eligible for sponsored data: the switch snaps back and nothing is stored.
        perApp.performClick();
        assertFalse(perApp.isChecked());
        assertFalse(prefs().getBoolean(PreferenceKey.IS_PER_APP_META_DATA, true));
        assertTrue(((BaseActivity) host).dialogManager.isDialogShowing(2020));

        prefs().putBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE, true, true);
        prefs().putBoolean(PreferenceKey.IS_ELIGIBILE, true, true);
        prefs().putBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true, true);
        perApp.performClick();

        assertTrue(perApp.isChecked());
        assertTrue(prefs().getBoolean(PreferenceKey.IS_PER_APP_META_DATA, true));
        assertTrue(VpnSettings.isActive());
    }

    private static PreferenceStore prefs() {
        return Injector.get(PreferenceStore.class);
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
