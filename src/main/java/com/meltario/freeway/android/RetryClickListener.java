/*
 * Retry button of the no-fix prompt: it closes dialog 520 and runs handleNoLocationFix again.
 */
package com.meltario.freeway.android;

import android.view.View;

import com.d.a.a.FileLogger;

class RetryClickListener implements DialogManager.ClickCallback {
    final FixTimeoutCallback callback;

    RetryClickListener(FixTimeoutCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        FileLogger.logInfo(LocationService.LOG_TAG, "setupLocationFixWaitingTimer-> calling update location");
        callback.activity.dialogManager.dismissDialog(520);
        // That call checks again whether location is off, so a retry can lead either to the
        // location-off dialog or to a new wait.
        callback.service.handleNoLocationFix();
    }
}
