/*
 * Shows one message as a long toast through AppUtils when run; the manager posts it to the main
 * looper, so the toast starts on the UI thread.
 */
package com.meltario.freeway.android;

import android.widget.Toast;

class ToastMessageRunnable implements Runnable {
    final TopUpDenominationManager manager;
    final String message;

    ToastMessageRunnable(TopUpDenominationManager manager, String message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public void run() {
        AppUtils.showToast(message, Toast.LENGTH_LONG, true);
    }
}
