package com.meltario.freeway.android.ui.fragments;

import android.widget.CheckBox;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.ScreenTest;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;
import com.meltario.vpn.eligibility.VpnSettings;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The per-app VPN switch: stored and handed to the VPN, only while sponsored data is allowed. */
public class SettingsPerAppVpnTest extends ScreenTest {

    @Test
    public void perAppSwitchIsStoredAndHandedToTheVpnWhenEligible() {
        prefs().putBoolean(PreferenceKey.IS_PER_APP_META_DATA, false, true);
        FreewayCategoryActivity home = open(FreewayCategoryActivity.class);
        CheckBox perApp = (CheckBox) home.findViewById(R.id.per_app_stats);

        // Not eligible for sponsored data: the switch snaps back, nothing is stored, a notice shows.
        perApp.performClick();
        assertFalse(perApp.isChecked());
        assertFalse(prefs().getBoolean(PreferenceKey.IS_PER_APP_META_DATA, true));
        assertTrue(home.dialogManager.isDialogShowing(2020));

        prefs().putBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE, true, true);
        prefs().putBoolean(PreferenceKey.IS_ELIGIBILE, true, true);
        prefs().putBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true, true);
        perApp.performClick();

        assertTrue(perApp.isChecked());
        assertTrue(prefs().getBoolean(PreferenceKey.IS_PER_APP_META_DATA, true));
        assertTrue(VpnSettings.isActive());
    }
}
