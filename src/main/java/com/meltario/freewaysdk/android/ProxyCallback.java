package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.NetworkListener;
import com.meltario.freewaysdk.android.base.NetworkType;

class ProxyCallback implements NetworkListener {

    final EligibilityManager manager;
    final EligibilityManager.AccessTokenData type;
    final EligibilityManager.VerifierRequest state;

    ProxyCallback(EligibilityManager manager1, EligibilityManager.AccessTokenData type1, EligibilityManager.VerifierRequest state1) {
        manager = manager1;
        type = type1;
        state = state1;
    }

    @Override
    public void onConnectivityChanged(NetworkType networkType, boolean isConnected) {
        manager.eligibilityHandler.post(new AttNetworkUpdateTask(this, networkType, isConnected));
    }
}
