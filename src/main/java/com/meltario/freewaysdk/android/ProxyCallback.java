/*
 * Network listener that moves each connectivity change onto the manager's eligibility handler as
 * an AttNetworkUpdateTask. The task carries this callback, which holds the access-token data and
 * verifier request it was created with.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.NetworkListener;
import com.meltario.freewaysdk.android.base.NetworkType;

class ProxyCallback implements NetworkListener {

    final EligibilityManager manager;
    final EligibilityManager.AccessTokenData type;
    final EligibilityManager.VerifierRequest state;

    ProxyCallback(EligibilityManager manager, EligibilityManager.AccessTokenData type, EligibilityManager.VerifierRequest state) {
        this.manager = manager;
        this.type = type;
        this.state = state;
    }

    @Override
    public void onConnectivityChanged(NetworkType networkType, boolean isConnected) {
        // Posting moves the update off the thread that reported the change, onto the handler's
        // thread.
        manager.eligibilityHandler.post(new AttNetworkUpdateTask(this, networkType, isConnected));
    }
}
