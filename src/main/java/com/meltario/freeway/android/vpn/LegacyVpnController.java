/*
 * Pushes the app's state to VpnFacade for non-Roamfree builds. refresh compares the current
 * roam-free and sponsored-datapass flags with the cached connected and proxyEnabled values and
 * disconnects on any change. It keeps the network active while either flag is set and stops
 * polling when the in-app check is true.
 */
package com.meltario.freeway.android.vpn;

import android.content.Context;

class LegacyVpnController extends VpnController {

    @Override
    public void loadVendingUids(Context context) {
        if(context != null) {
            // A null context is ignored; otherwise the UID lookup runs on its own thread.
            new VendingUidLoader(this, context).start();
        }
    }

    @Override
    public boolean isRunning() {
        return weatherManager.isRoamFree();
    }

    @Override
    public void refresh() {
        boolean roamFree = weatherManager.isRoamFree();
        boolean onlyDemoAppPurchased = userState.isInAppAvailable();
        boolean spDatapassActive = userState.isSponsoredDatapassActive();

        if (roamFree != connected) {
            connected = roamFree;
            com.meltario.vpn.control.VpnFacade.disconnectVpn();
        }

        if(spDatapassActive != proxyEnabled) {
            proxyEnabled = spDatapassActive;
            com.meltario.vpn.control.VpnFacade.disconnectVpn();
        }

        com.meltario.vpn.control.VpnFacade.setNetworkActive(roamFree || spDatapassActive);

        com.meltario.vpn.control.VpnFacade.setPolling(!onlyDemoAppPurchased);

        sessionManager.refreshEligibilityStatus();
    }


}
