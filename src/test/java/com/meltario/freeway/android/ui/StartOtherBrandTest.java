package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.LauncherFragment;
import com.meltario.freeway.android.ui.fragments.SubscriptionIntroFirstFragment;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another brand (set through Brand.brand): the launcher's developer drawer, the country picked
 * from the list, and the subscription intro pages.
 */
public class StartOtherBrandTest extends StartTestBase {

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
        ShadowActivity.IntentForResult pick = driver.nextStartedForResult();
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
}
