/*
 * Dialog retry callback that dismisses dialog 503 and then reruns the launcher's startup handling
 * through handleStartup.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

class RetryClickListener implements DialogManager.ClickCallback {
    final FreewayLauncherActivity activity;

    RetryClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialogManager.dismissDialog(503);

        activity.handleStartup();
    }
}
