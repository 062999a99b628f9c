/*
 * Processes one posted connectivity change for the generic path, using the manager and shared
 * VerifierRequest reached through its listener. Every run first flags eligibility as pending. A
 * missing network capability is reported at once. A WWAN network with the capability checks live
 * connectivity, drops the WWAN switcher's cached info when offline, and then reports.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.NetworkType;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.utils.Logger;
import com.d.a.a.ConnectivityUtil;

class GenericNetworkUpdateTask implements Runnable {
    final GenericNetworkListener listener;
    final NetworkType networkType;
    final boolean capabilityAdded;

    GenericNetworkUpdateTask(GenericNetworkListener listener, NetworkType networkType, boolean capabilityAdded) {
        this.listener = listener;
        this.networkType = networkType;
        this.capabilityAdded = capabilityAdded;
    }

    @Override
    public void run() {
        listener.manager.eligibilityPending = true;
        Logger.debugExtra(SdkLogTags.ELIGIBILITY_TAG, "", "Generic:: onActiveNetworkUpdate -> activeNetwork: " + this.networkType + ", isNetworkCapabilitySuccessfullyAdded = " + this.capabilityAdded);

        // Reporting here leaves callbackState.forceRefresh at whatever value it already held.
        if (!capabilityAdded) {
            listener.manager.handleGenericResult(listener.callbackState);
        } else if (this.networkType == NetworkType.WWAN) {
            boolean isConnectionAvailable = ConnectivityUtil.isConnected();
            Logger.debugExtra(SdkLogTags.ELIGIBILITY_TAG, "", "Generic:: isActiveConnectionAvailable: " + isConnectionAvailable);

            if (!isConnectionAvailable) {
                listener.manager.wwanSwitcher.resetAndClearCachedInfo();
            }

            // forceRefresh follows connection availability. It is written before
            // handleGenericResult reads callbackState.
            listener.callbackState.forceRefresh = isConnectionAvailable;
            listener.manager.handleGenericResult(listener.callbackState);
        }
    }
}
