/*
 * Opens the system data-roaming settings screen when the roaming button of
 * RoamfreeNoInternetRoamingFragment is clicked, starting it through that fragment.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class OpenRoamingSettingsClickListener implements View.OnClickListener {

    final RoamfreeNoInternetRoamingFragment fragment;

    OpenRoamingSettingsClickListener(RoamfreeNoInternetRoamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK launches the settings screen in its own task rather than on this
        // app's back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
        fragment.startActivity(intent);
    }
}
