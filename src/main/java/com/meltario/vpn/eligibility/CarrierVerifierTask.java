/*
 * Runs one scheduled carrier check: if either forced flag is set it reports
 * MANIFEST_FORCE_VERIFIED with no network call, otherwise it sends the manifest and sends it again
 * if the reply asks for that.
 */
package com.meltario.vpn.eligibility;

import com.meltario.vpn.eligibility.EligibilityVerifier.VerifierState;

class CarrierVerifierTask implements Runnable {
    final CarrierEligibilityVerifier verifier;

    CarrierVerifierTask(CarrierEligibilityVerifier carrierEligibilityVerifier) {
        this.verifier = carrierEligibilityVerifier;
    }

    @Override
    public void run() {
        if (this.verifier.primaryForced || this.verifier.secondaryForced) {
            this.verifier.notifyState(VerifierState.MANIFEST_FORCE_VERIFIED, null);
            return;
        }
        if (this.verifier.checkManifest()) {
            this.verifier.updateManifest();
        }
    }
}
