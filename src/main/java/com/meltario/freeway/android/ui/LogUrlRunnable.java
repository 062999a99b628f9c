package com.meltario.freeway.android.ui;

import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;

/**
 * Runnable that shows a toast with a URL loaded by the webview in the activity
 */
class LogUrlRunnable implements Runnable {
    final WebViewOfferActivity activity;
    final String url;
    final boolean allowed;

    LogUrlRunnable(WebViewOfferActivity activity, String url, boolean allowed) {
        this.activity = activity;
        this.url = url;
        this.allowed = allowed;
    }

    @Override
    public void run() {
        // Produces, for example, "Loaded Url ==> <url>\nIsUrlAllowed ==> false". The last argument
        // is passed to showToast unchanged.
        AppUtils.showToast("Loaded Url ==> " + url + "\nIsUrlAllowed ==> " +
                allowed, Toast.LENGTH_SHORT, true);
    }
}
