package com.meltario.freewaysdk.android;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Owner of the eligibility verifiers: keeps the live ones and gets a new access token for them.
 */
public abstract class VerifierHost {

    private final Set<AbstractEligibilityVerifier> verifiers =
            Collections.synchronizedSet(new HashSet<AbstractEligibilityVerifier>());

    public void register(AbstractEligibilityVerifier verifier) {
        verifiers.add(verifier);
    }

    public void unregister(AbstractEligibilityVerifier verifier) {
        verifiers.remove(verifier);
    }

    /**
     * Drops the session and restarts the eligibility flow, which fetches a new token.
     */
    public abstract void clearSessionAndRestart(AccessTokenCallback callback);

    public void requestAccessToken(AccessTokenCallback callback) {
        clearSessionAndRestart(callback);
    }
}
