/*
 * One verification pass. It stops at once if the thread was interrupted; otherwise it checks
 * eligibility, records and reports the result, and on ACCESSTOKEN_INVALID pauses the timer and
 * asks the host for a new token.
 */
package com.meltario.freewaysdk.android;

class ManifestVerifyRunnable implements Runnable {

    final ManifestVerifier owner;

    ManifestVerifyRunnable(ManifestVerifier owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Thread.interrupted clears the interrupt flag as it checks it.
        if (Thread.interrupted()) {
            return;
        }
        EligibilityStatusInfo statusInfo = owner.eligibilityClient.checkEligibility(false);
        owner.onEligibilityResult(statusInfo);
        owner.reportToManager(statusInfo);
        if (statusInfo.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
            owner.pauseTimer();
            // Passes null as the argument, so no callback is attached to the token request.
            owner.verifierHost.requestAccessToken(null);
        }
    }
}
