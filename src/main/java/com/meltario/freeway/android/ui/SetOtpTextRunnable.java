package com.meltario.freeway.android.ui;

/**
 * Runnable that sets the given text on the activity's status text view
 */
class SetOtpTextRunnable implements Runnable {
    final VerificationActivity activity;
    final String text;

    SetOtpTextRunnable(VerificationActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    public void run() {
        // Skips the update when pendingStatusText is null, so the runnable can run even when there
        // is no status view.
        if (activity.pendingStatusText != null) {
            activity.pendingStatusText.setText(text);
        }
    }
}
