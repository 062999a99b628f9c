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
 * A fresh start from the launcher intent reaches the phone-number screen.
 */
public class StartFreshTest extends StartTestBase {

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
}
