/*
 * Receives a verifier's published state; EligibilityNotifier calls it only for certain verifier
 * classes.
 */
package com.meltario.freewaysdk.android;

public interface EligibilityStateListener {
    void onEligibilityState(final AbstractEligibilityVerifier.EligibilityState eligibilityStatus);
}
