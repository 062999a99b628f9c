/*
 * Handler callback that fires when the wait for a location fix runs out, replacing dialog 520 with
 * a prompt that offers retry or exit.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;

import com.meltario.freeway.android.ui.BaseActivity;

class FixTimeoutCallback implements Handler.Callback {
    final LocationService service;
    final BaseActivity activity;

    FixTimeoutCallback(LocationService service, BaseActivity activity) {
        this.service = service;
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only message code 900 is handled; any other code does nothing.
        switch (message.what) {
            case 900:
                activity.dialogManager.dismissDialog(520);
                activity.dialogManager.showTwoButtonDialog("No Location",
                        "We are unable to get a location fix. In order to validate sponsored content offerings, we need to get your current location. Please turn on device's location services and retry.",
                        service.application.getResources().getString(R.string.retry), new RetryClickListener(this),
                        service.application.getResources().getString(R.string.exit_app), new ExitNoFixClickListener(this), 520);
                break;
        }
        // Returning false lets the Handler go on to its own handleMessage, which does nothing for
        // a plain Handler built around this callback.
        return false;
    }
}
