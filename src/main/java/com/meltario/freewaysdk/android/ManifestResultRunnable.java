/*
 * Delivers one SponsorshipStatus to the manager's eligibility listener on whichever thread runs
 * it, and writes formatted debug logs before and after the callback.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

class ManifestResultRunnable implements Runnable {

    final ManifestResultListener listener;
    final SponsorshipStatus result;

    ManifestResultRunnable(ManifestResultListener listener, SponsorshipStatus result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        // The listener is read when the task runs, not when it was posted; if it is null by then,
        // the status is dropped and nothing is logged.
        if (listener.manager.eligibilityListener != null) {
            final String message = String.format(SdkUtils.decryptHexString(""), result);
            // Both log lines use the manager's tag with the listener interface's simple name
            // appended.
            Logger.debugExtra(EligibilityManager.TAG + SponsorshipStatusListener.class.getSimpleName(), "", message + "");
            listener.manager.eligibilityListener.onSponsorshipStatus(result);

            final String message2 = String.format(SdkUtils.decryptHexString(""), result);
            Logger.debugExtra(EligibilityManager.TAG + SponsorshipStatusListener.class.getSimpleName(), "", message2 + "");
        }

    }
}
