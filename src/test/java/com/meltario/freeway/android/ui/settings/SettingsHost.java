package com.meltario.freeway.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.meltario.freeway.android.ui.fragments.PhoneSettingsFragment;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;

/**
 * Test host for the settings pane: a VPN screen (as the home screen is) showing PhoneSettingsFragment.
 */
public class SettingsHost extends VpnBaseActivity {

    public PhoneSettingsFragment settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(android.R.id.custom);
        setContentView(frame);
        settings = new PhoneSettingsFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.custom, settings).commitNow();
    }

    @Override
    public void setShadowVisible(boolean isEligible) {
    }

    @Override
    public void onSearchToggled(boolean isVisible) {
    }

    @Override
    public void setFaderVisible(boolean isFaderOn) {
    }

    @Override
    public void onResumeExtra() {
    }

    @Override
    public void stopRewards() {
    }

    @Override
    public void clearSearch() {
    }

    @Override
    public void onChanged() {
    }

    @Override
    public void showConfirmDialog(Intent vpnIntent, Activity baseActivity, int requestCode) {
    }
}
