package com.meltario.vpn.control;

/**
 * Registered through VpnFacade.dispatchRequest; told of every VPN state change on the main thread.
 */
public interface ConnectionStateListener {

    void onVpnStateChanged(VpnState state);
}
