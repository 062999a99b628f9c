/*
 * Open-settings button of the location-off dialog.
 */
package com.meltario.freeway.android;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;

class OpenSettingsClickListener implements DialogManager.ClickCallback {

    final LocationService service;
    final BaseActivity activity;

    OpenSettingsClickListener(LocationService service, BaseActivity activity) {
        this.service = service;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The 30-second fix wait starts before the settings screen opens, so it runs while the
        // user changes settings, and a timeout still leads to the retry prompt.
        service.startFixWaitingTimer(activity);
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
