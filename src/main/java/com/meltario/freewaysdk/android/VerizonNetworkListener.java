/*
 * Receives connectivity changes for the Verizon eligibility path. It holds the manager plus the
 * AccessTokenData and VerifierRequest that the deferred handling needs.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.NetworkListener;
import com.meltario.freewaysdk.android.base.NetworkType;

class VerizonNetworkListener implements NetworkListener {
    final EligibilityManager manager;
    final EligibilityManager.AccessTokenData sessionState;
    final EligibilityManager.VerifierRequest callbackState;

    VerizonNetworkListener(EligibilityManager manager, EligibilityManager.AccessTokenData sessionState, EligibilityManager.VerifierRequest callbackState) {
        this.manager = manager;
        this.sessionState = sessionState;
        this.callbackState = callbackState;
    }

    @Override
    public void onConnectivityChanged(final NetworkType activeNetwork, final boolean isNetworkCapabilitySuccessfullyAdded) {
        // Each change is wrapped in a VerizonNetworkUpdateTask and posted to the manager's
        // eligibilityHandler. That task later passes both stored states to handleVerizonResult.
        manager.eligibilityHandler.post(new VerizonNetworkUpdateTask(this, activeNetwork, isNetworkCapabilitySuccessfullyAdded));
    }
}
