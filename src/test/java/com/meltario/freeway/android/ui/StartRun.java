package com.meltario.freeway.android.ui;

import com.meltario.smb.BackgroundTestSupport;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.R;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the program under Robolectric from its launcher intent, with the stand-in server, and
 * prints each screen it reaches and what that screen shows. Not part of the test suite (no "Test"
 * in its name); README:
 *   mvn -B -ntp test -Dtest=StartRun                      the start, up to the first screen
 *   mvn -B -ntp test -Dtest=StartRun -Dphone=9171234567   then the number typed, the code the
 *                                                         server issued typed, on to home
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        StartDriver driver = new StartDriver();
        BackgroundTestSupport.startServer();
        StartDriver.network(ConnectivityManager.TYPE_WIFI, true);
        StartDriver.sim("51503");
        StartDriver.androidId("5f1c0e2a9b7d4c31");
        StartDriver.settings(Settings.Global.DATA_ROAMING, 1);
        StartDriver.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        try {
            System.out.println("[start] server " + StubServer.baseUrl());
            show(driver, driver.launch());
            show(driver, driver.follow(10000));
            String phone = System.getProperty("phone");
            if (phone == null || phone.isEmpty()) {
                return;
            }
            ((EditText) driver.current.findViewById(R.id.phone_number_edit_text)).setText(phone);
            driver.current.findViewById(R.id.ok_btn).performClick();
            Dialog confirm = StartDriver.latestDialog();
            System.out.println("[start] confirm: " + StartDriver.texts(confirm.getWindow().getDecorView()));
            confirm.findViewById(R.id.ok_btn).performClick();
            show(driver, driver.follow(30000));

            String code = StubServer.lastCode(phone);
            System.out.println("[start] the server issued " + code + "; typed");
            int[] fields = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
            for (int i = 0; i < fields.length; i++) {
                ((EditText) driver.current.findViewById(fields[i])).setText(code.substring(i, i + 1));
            }
            driver.current.findViewById(R.id.btn_submit).performClick();
            Activity next = driver.follow(30000);
            show(driver, next);
            if (next instanceof IntroActivity) {
                IntroActivity intro = (IntroActivity) next;
                for (int page = 0; page < intro.indicatorCount; page++) {
                    intro.nextButton.performClick();
                    StartDriver.settle(java.time.Duration.ofMillis(100));
                }
                Intent home = driver.nextStarted();
                System.out.println("[start] -> " + StartDriver.target(home));
                try {
                    show(driver, driver.open(home));
                } catch (AssertionError notBuilt) {
                    System.out.println("[start] " + notBuilt.getMessage());
                }
            }
        } finally {
            driver.close();
        }
    }

    private static void show(StartDriver driver, Activity activity) {
        System.out.println("[start] screen " + driver.describe());
    }
}
