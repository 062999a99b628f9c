/*
 * Exit button of the location-off dialog built by LocationService.handleNoLocationFix; clicking it
 * asks the application to exit the activity that showed the dialog.
 */
package com.meltario.freeway.android;

import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;

class ExitLocationOffClickListener implements DialogManager.ClickCallback {
    final LocationService service;
    final BaseActivity activity;

    ExitLocationOffClickListener(LocationService service, BaseActivity activity) {
        this.service = service;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        service.application.exitActivity(activity);
    }
}
