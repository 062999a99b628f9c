package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.RoamfreeErrorFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeNoInternetRoamingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The roaming brand's notices: unsupported operator, airplane mode, data roaming off.
 */
public class StartRoamingNoticesTest extends StartTestBase {

    @Test
    public void roamingNotices() {
        // Another operator's SIM: the unsupported-operator notice; its button lets the start go on.
        StartDriver.sim("310410");
        StartDriver.network(ConnectivityManager.TYPE_MOBILE, true);
        Activity launcher = driver.launch();
        ShadowActivity.IntentForResult notice = driver.nextStartedForResult();
        assertEquals(NoSmartOperatorActivity.class.getName(), StartDriver.target(notice.intent));
        Activity operator = driver.open(notice.intent);
        operator.findViewById(R.id.without_data_btn).performClick();
        shadowOf(launcher).receiveResult(notice.intent, shadowOf(operator).getResultCode(), null);
        driver.bringBack(launcher);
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
}
