/*
 * One polling pass: fetch the manifest status and hand it to the owner; on an invalid token, pause
 * the timer and request a new one.
 */
package com.meltario.freewaysdk.android;

class TokenRefreshRunnable implements Runnable {

    final PollingTask owner;

    TokenRefreshRunnable(PollingTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Thread.interrupted clears the interrupt flag as it checks it.
        if (Thread.interrupted()) {
            return;
        }
        EligibilityStatusInfo statusInfo = owner.eligibilityChecker.fetchManifest(false);
        owner.onEligibilityResult(statusInfo);

        // Only the default endpoint triggers a token request; with a custom endpoint an
        // ACCESSTOKEN_INVALID result is only reported.
        if (!statusInfo.usingCustomEndpoint
                && statusInfo.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
            owner.pauseTimer();
            owner.verifierHost.requestAccessToken(null);
        }
    }
}
