/*
 * Exit button of the no-fix prompt built by FixTimeoutCallback: it dismisses dialog 520, then asks
 * the application to exit that callback's activity.
 */
package com.meltario.freeway.android;

import android.view.View;

class ExitNoFixClickListener implements DialogManager.ClickCallback {
    final FixTimeoutCallback callback;

    ExitNoFixClickListener(FixTimeoutCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.activity.dialogManager.dismissDialog(520);
        callback.service.application.exitActivity(callback.activity);
    }
}
