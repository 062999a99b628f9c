package com.meltario.freeway.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.LauncherFragment;
import com.meltario.freeway.android.ui.fragments.ManualAuthenticateFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeErrorFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeNoInternetRoamingFragment;
import com.meltario.freeway.android.ui.fragments.SubscriptionIntroFirstFragment;
import com.meltario.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, from its launcher intent, against the stand-in server: sign-in with a
 * one-time code, the catalog gate, intro and home, and the notices on the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class StartFlowTest {

    static final String PHONE = "9171234567";
    static final String HOME = "com.meltario.freeway.android.ui.FreewayCategoryActivity";

    private final StartDriver driver = new StartDriver();

    @Before
    public void setUp() throws Exception {
        Brand.brand = Brand.BrandType.ROAMFREE;
        StartDriver.startServer();
        StartDriver.network(ConnectivityManager.TYPE_WIFI, true);
        StartDriver.sim("51503");
        StartDriver.androidId("5f1c0e2a9b7d4c31");
        StartDriver.settings(Settings.Global.DATA_ROAMING, 1);
        StartDriver.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
    }

    @After
    public void tearDown() {
        driver.close();
        Brand.brand = Brand.BrandType.ROAMFREE;
    }

    @Test
    public void freshStartReachesThePhoneNumberScreen() {
        assertTrue(driver.launch() instanceof FreewayLauncherActivity);

        assertTrue(driver.follow(5000) instanceof AuthenticateActivity);
        ManualAuthenticateFragment manual = driver.fragment(ManualAuthenticateFragment.class);
        assertNotNull(manual);
        // The roaming brand's number is Philippine: the country is set, only the number is asked.
        assertEquals("63", text(R.id.country_code_edit_text));
        assertTrue(driver.current.findViewById(R.id.phone_number_edit_text).isFocusable());
    }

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

    @Test
    public void restartWithATokenGoesThroughTheCatalogGateToHome() {
        driver.launch();
        driver.follow(5000);
        typeNumberAndConfirm(PHONE);
        driver.follow(30000);
        typeCode(StubServer.lastCode("63" + PHONE));
        driver.follow(30000);
        ((IntroActivity) driver.current).openDashboard();
        driver.nextStarted();

        driver.launch();
        Intent[] next = new Intent[1];
        StartDriver.waitFor(() -> (next[0] = driver.nextStarted()) != null, 30000);
        assertEquals(HOME, StartDriver.target(next[0]));
        assertTrue(next[0].getBooleanExtra("from_launcher", false));
    }

    @Test
    public void offlineWithATokenShowsTheNoInternetDialogWithRetry() {
        Brand.brand = Brand.BrandType.MELTARIO;
        prefs().putString(PreferenceKey.APP_AUTH_TOKEN, "a-token", true);
        StartDriver.network(ConnectivityManager.TYPE_WIFI, false);

        BaseActivity launcher = (BaseActivity) driver.launch();
        assertTrue(launcher.dialogManager.isDialogShowing(503));
        Dialog dialog = StartDriver.latestDialog();
        assertTrue(StartDriver.texts(dialog.getWindow().getDecorView()).contains(launcher.getString(R.string.retry)));

        // Retry while still offline asks again; once online, Retry goes on to load the catalog.
        dialog.findViewById(R.id.btn_ok).performClick();
        StartDriver.settle(java.time.Duration.ofMillis(100));
        assertTrue(launcher.dialogManager.isDialogShowing(503));

        StartDriver.network(ConnectivityManager.TYPE_WIFI, true);
        StartDriver.latestDialog().findViewById(R.id.btn_ok).performClick();
        StartDriver.settle(java.time.Duration.ofMillis(100));
        assertFalse(launcher.dialogManager.isDialogShowing(503));
        assertTrue(launcher.dialogManager.isDialogShowing(502));
    }

    @Test
    public void roamingNotices() {
        // Another operator's SIM: the unsupported-operator notice; its button lets the start go on.
        StartDriver.sim("310410");
        StartDriver.network(ConnectivityManager.TYPE_MOBILE, true);
        Activity launcher = driver.launch();
        ShadowActivity.IntentForResult notice = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(NoSmartOperatorActivity.class.getName(), StartDriver.target(notice.intent));
        Activity operator = driver.open(notice.intent);
        operator.findViewById(R.id.without_data_btn).performClick();
        shadowOf(launcher).receiveResult(notice.intent, shadowOf(operator).getResultCode(), null);
        driver.current = launcher;
        assertEquals(AuthenticateActivity.class.getName(), StartDriver.target(driver.nextStarted()));

        // Airplane mode on the home SIM: after the splash, the airplane notice.
        StartDriver.sim("51503");
        StartDriver.network(ConnectivityManager.TYPE_MOBILE, false);
        StartDriver.settings(Settings.Global.AIRPLANE_MODE_ON, 1);
        driver.launch();
        assertTrue(driver.follow(5000) instanceof RoamfreeMessageActivity);
        assertNotNull(driver.fragment(RoamfreeErrorFragment.class));
        assertEquals(View.VISIBLE, driver.current.findViewById(R.id.airplane_box).getVisibility());

        // Data roaming off: the notice that opens the roaming settings.
        StartDriver.settings(Settings.Global.AIRPLANE_MODE_ON, 0);
        StartDriver.settings(Settings.Global.DATA_ROAMING, 0);
        StartDriver.network(ConnectivityManager.TYPE_MOBILE, true);
        driver.launch();
        assertTrue(driver.follow(5000) instanceof RoamfreeMessageActivity);
        assertNotNull(driver.fragment(RoamfreeNoInternetRoamingFragment.class));
        driver.current.findViewById(R.id.roaming_btn).performClick();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(driver.current).getNextStartedActivity().getAction());
    }

    @Test
    public void otherBrandDeveloperDrawerCountryListAndSubscriptionIntro() {
        Brand.brand = Brand.BrandType.MELTARIO;
        Activity launcher = driver.launch();
        assertNotNull(driver.fragment(LauncherFragment.class));
        // Ten taps on the settings row unlock the drawer; its host field saves the API host.
        for (int i = 0; i < 10; i++) {
            launcher.findViewById(R.id.setting_text_container).performClick();
        }
        assertTrue(prefs().getBoolean(PreferenceKey.DRAWER_AREA_UNLOCKED, true));
        ((EditText) launcher.findViewById(R.id.edit_freeway_host)).setText(StubServer.hostPort());
        launcher.findViewById(R.id.btn_save_freeway_details).performClick();
        assertEquals(StubServer.hostPort(), prefs().getString(PreferenceKey.FREEWAY_API_ENDPOINT, true));

        driver.follow(5000);
        // No default country for this brand: it is picked from the list.
        Activity auth = driver.current;
        auth.findViewById(R.id.country_name).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
        Activity list = driver.open(pick.intent);
        ((EditText) list.findViewById(R.id.search_text)).setText("Spa");
        ListView countries = list.findViewById(R.id.country_code_list_view);
        countries.performItemClick(countries.getChildAt(0), 0, 0);
        shadowOf(auth).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        driver.current = auth;
        assertEquals("Spain", text(R.id.country_name));

        typeNumberAndConfirm("612345678");
        driver.follow(30000);
        typeCode(StubServer.lastCode("34612345678"));
        Activity intro = driver.follow(30000);
        // The server supports subscriptions: the subscription intro pages.
        assertTrue(intro instanceof IntroActivity);
        assertNotNull(driver.fragment(SubscriptionIntroFirstFragment.class));
        ((IntroActivity) intro).viewPager.setCurrentItem(2);
        StartDriver.settle(java.time.Duration.ofMillis(100));
        intro.findViewById(R.id.get_statrted_btn).performClick();
        assertEquals(HOME, StartDriver.target(driver.nextStarted()));
    }

    // ---------------------------------------------------------------- steps

    private void typeNumberAndConfirm(String number) {
        ((EditText) driver.current.findViewById(R.id.phone_number_edit_text)).setText(number);
        driver.current.findViewById(R.id.ok_btn).performClick();
        Dialog confirm = StartDriver.latestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.ok_btn).performClick();
    }

    private void typeCode(String code) {
        int[] fields = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) driver.current.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        driver.current.findViewById(R.id.btn_submit).performClick();
    }

    private String text(int id) {
        return ((android.widget.TextView) driver.current.findViewById(id)).getText().toString();
    }

    private static PreferenceStore prefs() {
        return Injector.get(PreferenceStore.class);
    }
}
