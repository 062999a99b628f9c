/*
 * Dialog click callback that finishes the launcher activity on any click, without checking which
 * view was clicked.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

class CloseOnClickListener implements DialogManager.ClickCallback {
    final FreewayLauncherActivity activity;

    CloseOnClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
