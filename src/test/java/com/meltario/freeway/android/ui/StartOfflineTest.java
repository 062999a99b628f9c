package com.meltario.freeway.android.ui;

import android.app.Dialog;
import android.net.ConnectivityManager;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Offline with a token: the launcher's no-internet dialog, whose Retry goes on once online.
 */
public class StartOfflineTest extends StartTestBase {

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
}
