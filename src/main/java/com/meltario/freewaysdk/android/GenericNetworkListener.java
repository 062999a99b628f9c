/*
 * Receives connectivity changes for the generic eligibility path. It defers each one by posting a
 * GenericNetworkUpdateTask to the manager's eligibilityHandler; that task later reads the manager
 * and callbackState held here.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.NetworkListener;
import com.meltario.freewaysdk.android.base.NetworkType;

class GenericNetworkListener implements NetworkListener {
    final EligibilityManager manager;
    final EligibilityManager.VerifierRequest callbackState;

    GenericNetworkListener(EligibilityManager manager, EligibilityManager.VerifierRequest callbackState) {
        this.manager = manager;
        this.callbackState = callbackState;
    }

    @Override
    public void onConnectivityChanged(final NetworkType activeNetwork, final boolean isNetworkCapabilitySuccessfullyAdded) {
        // Nothing is handled inline; the network type and capability flag are captured in the
        // task.
        manager.eligibilityHandler.post(new GenericNetworkUpdateTask(this, activeNetwork, isNetworkCapabilitySuccessfullyAdded));
    }
}
