/*
 * Handles one posted connectivity change for the Verizon path through its listener's manager,
 * session state and callback state. It raises eligibilityPending, then reports right away if the
 * capability was not added. For WWAN with the capability, it checks connectivity, clears the WWAN
 * switcher's cache when offline, and stores the result in forceRefresh before reporting.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.NetworkType;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.utils.Logger;
import com.d.a.a.ConnectivityUtil;

class VerizonNetworkUpdateTask implements Runnable {
    final VerizonNetworkListener listener;
    final NetworkType networkType;
    final boolean capabilityAdded;

    VerizonNetworkUpdateTask(VerizonNetworkListener listener, NetworkType networkType, boolean capabilityAdded) {
        this.listener = listener;
        this.networkType = networkType;
        this.capabilityAdded = capabilityAdded;
    }

    @Override
    public void run() {
        this.listener.manager.eligibilityPending = true;
        Logger.debugExtra(SdkLogTags.ELIGIBILITY_TAG, "", "Verizon:: onActiveNetworkUpdate -> activeNetwork: " + this.networkType + ", isNetworkCapabilitySuccessfullyAdded = " + this.capabilityAdded);

        if (!capabilityAdded) {
            this.listener.manager.handleVerizonResult(this.listener.sessionState, this.listener.callbackState);
        } else if (this.networkType == NetworkType.WWAN) {
            boolean isConnectionAvailable = ConnectivityUtil.isConnected();
            Logger.debugExtra(SdkLogTags.ELIGIBILITY_TAG, "", "Verizon:: isActiveConnectionAvailable: " + isConnectionAvailable);

            if (!isConnectionAvailable) {
                this.listener.manager.wwanSwitcher.resetAndClearCachedInfo();
            }

            // The same callbackState object reaches handleVerizonResult on the next line, so this
            // write must come first.
            this.listener.callbackState.forceRefresh = isConnectionAvailable;
            this.listener.manager.handleVerizonResult(this.listener.sessionState, this.listener.callbackState);
        }
    }
}
