/*
 * Delivers one state change on the handler's thread; setEligibilityState posts one instance per
 * call. run reads the verifier's current eligibilityState rather than a copy, so it reports the
 * state in place when it executes, together with the error codes captured at posting. Only
 * ForceAttVerifier, DummyVerifier and ManifestVerifier instances also notify the stateListener.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Logger;

class EligibilityNotifier implements Runnable {
    final AbstractEligibilityVerifier verifier;
    final ErrorCode[] errorCode;

    EligibilityNotifier(final AbstractEligibilityVerifier verifier, final ErrorCode[]
            errorCode) {
        this.verifier = verifier;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // Read once so a concurrent clear cannot null it between the check and the call.
        final AbstractEligibilityVerifier.VerifierListener listener = verifier
                .verifierListener;
        Logger.debug(AbstractEligibilityVerifier.LOG_TAG, "", "setEligibilityState=> inside run of mHandler. verifierListener: " +
                listener);

        if (listener != null) {
            Logger.debug(AbstractEligibilityVerifier.LOG_TAG, "", "setEligibilityState=> inside run of mHandler. Sending Eligibility " +
                    "Callback On: " + listener);
            listener.onEligibilityStateChanged(verifier.eligibilityState,
                    errorCode);

        }
        Logger.debug(AbstractEligibilityVerifier.LOG_TAG, "", "setEligibilityState=> inside run of mHandler. Eligibility Status Sent: " +
                (listener != null));

        if(verifier instanceof ForceAttVerifier || verifier instanceof DummyVerifier || verifier instanceof ManifestVerifier){
            //ManifestVerifier, DummyVerifier, ForceAttVerifier
            if (verifier.stateListener != null) {
                verifier.stateListener.onEligibilityState(verifier.eligibilityState);
            }
        }

    }
}
