/*
 * Periodic Runnable that, unless interrupted by cancel or shutdown, reads the stored auth token
 * and runs checkEligibility synchronously on the executor thread.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.PreferenceStore;

class AuthTokenTask implements Runnable {
    final CheckEligibilityVerifier verifier;

    AuthTokenTask(final CheckEligibilityVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void run() {
        if (!Thread.interrupted()) {
            final String verifierKey = verifier.appConfig.getString(PreferenceStore.PreferenceKey.AUTH_TOKEN);
            verifier.checkEligibility(verifierKey);
        }
    }
}
