/*
 * Runs one connectivity update for the ATT eligibility path. It first marks eligibility as pending
 * on the shared manager. When the network capability was not added, it reports at once. For a WWAN
 * network with the capability, it checks live connectivity, clears the WWAN switcher's cache when
 * offline, and sets the state's forceRefresh before reporting.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.NetworkType;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.utils.Logger;
import com.d.a.a.ConnectivityUtil;

class AttNetworkUpdateTask implements Runnable {
    final ProxyCallback owner;
    final NetworkType networkType;
    final boolean capabilityAdded;

    AttNetworkUpdateTask(ProxyCallback callback, NetworkType networkType, boolean capabilityAdded) {
        owner = callback;
        this.networkType = networkType;
        this.capabilityAdded = capabilityAdded;
    }

    @Override
    public void run() {
        owner.manager.eligibilityPending = true;
        Logger.debugExtra(SdkLogTags.ELIGIBILITY_TAG, "", "ATT:: onActiveNetworkUpdate -> activeNetwork: " + this.networkType + ", isNetworkCapabilitySuccessfullyAdded = " + this.capabilityAdded);

        // With the capability missing, the result is reported without checking connectivity or
        // touching forceRefresh.
        if (!capabilityAdded) {
            owner.manager.handleAttResult(owner.type, owner.state);
        } else if (this.networkType == NetworkType.WWAN) {
            boolean isConnectionAvailable = ConnectivityUtil.isConnected();
            Logger.debugExtra(SdkLogTags.ELIGIBILITY_TAG, "", "ATT:: isActiveConnectionAvailable: " + isConnectionAvailable);

            if (!isConnectionAvailable) {
                owner.manager.wwanSwitcher.resetAndClearCachedInfo();
            }

            // Written before handleAttResult reads owner.state, so that call sees true only while
            // a connection is available.
            owner.state.forceRefresh = isConnectionAvailable;
            owner.manager.handleAttResult(owner.type, owner.state);
        }
    }
}
