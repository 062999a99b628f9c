package com.meltario.freeway.android.ui;

import com.meltario.smb.BackgroundTestSupport;
import android.Manifest;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import com.d.core.util.Injector;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * What the start-up tests share: the stand-in server, a device on Wi-Fi with the roaming brand's
 * home SIM, and the steps a user takes. Each job is its own test class, as the app binds its
 * components once per process (a fresh JVM per test class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public abstract class StartTestBase {

    static final String PHONE = "9171234567";
    static final String HOME = "com.meltario.freeway.android.ui.FreewayCategoryActivity";

    final StartDriver driver = new StartDriver();

    @Before
    public void setUp() throws Exception {
        Brand.brand = Brand.BrandType.ROAMFREE;
        BackgroundTestSupport.startServer();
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

    // ---------------------------------------------------------------- steps

    void typeNumberAndConfirm(String number) {
        ((EditText) driver.current.findViewById(R.id.phone_number_edit_text)).setText(number);
        driver.current.findViewById(R.id.ok_btn).performClick();
        Dialog confirm = StartDriver.latestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.ok_btn).performClick();
    }

    void typeCode(String code) {
        int[] fields = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
        assertTrue(driver.describe(), driver.current instanceof VerificationActivity);
        for (int i = 0; i < fields.length; i++) {
            ((EditText) driver.current.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        driver.current.findViewById(R.id.btn_submit).performClick();
    }

    String text(int id) {
        return ((android.widget.TextView) driver.current.findViewById(id)).getText().toString();
    }

    static PreferenceStore prefs() {
        return Injector.get(PreferenceStore.class);
    }
}
