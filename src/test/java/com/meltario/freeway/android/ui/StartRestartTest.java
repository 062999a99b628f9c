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
 * A restart with a stored token goes through the catalog gate straight to home.
 */
public class StartRestartTest extends StartTestBase {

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
}
