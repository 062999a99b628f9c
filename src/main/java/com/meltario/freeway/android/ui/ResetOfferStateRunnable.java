package com.meltario.freeway.android.ui;

/**
 * Runnable to reset the tap state of the web view offer
 */
class ResetOfferStateRunnable implements Runnable {
    final WebViewOfferActivity activity;
    ResetOfferStateRunnable(WebViewOfferActivity activity){this.activity = activity;}

    @Override
    public void run() {
        // Resets the counter and flag together, so the next tap starts a fresh sequence.
        activity.tapCount = 0;
        activity.tapTimerActive = false;
    }
}
