/*
 * Scheduled task for the dummy verifier: each run reports MANIFEST_FORCE_VERIFIED when either
 * forced flag is set and MANIFEST_NOT_VERIFIED otherwise, so the same state repeats every
 * interval.
 */
package com.meltario.vpn.eligibility;

import com.meltario.vpn.eligibility.EligibilityVerifier.VerifierState;

class DummyVerifierTask implements Runnable {
    final DummyEligibilityVerifier verifier;

    DummyVerifierTask(DummyEligibilityVerifier dummyEligibilityVerifier) {
        this.verifier = dummyEligibilityVerifier;
    }

    @Override
    public void run() {
        if (this.verifier.primaryForced || this.verifier.secondaryForced) {
            this.verifier.notifyState(VerifierState.MANIFEST_FORCE_VERIFIED, null);
        } else {
            this.verifier.notifyState(VerifierState.MANIFEST_NOT_VERIFIED, null);
        }
    }
}
