/*
 * Handles an expired token on the thread it is posted to: it logs, disconnects the VPN, then calls
 * the token listener if one is set.
 */
package com.meltario.vpn.eligibility;

import com.d.a.a.FileLogger;
import com.meltario.vpn.control.VpnFacade;

final class TokenExpiredTask implements Runnable {
    @Override
    public void run() {
        FileLogger.logInfo(VpnSettings.logTag, "------------tOKEN EXPIRED-------------");
        VpnFacade.disconnectVpn();
        if (VpnSettings.tokenListener != null) {
            VpnSettings.tokenListener.onComplete();
        }
    }
}
