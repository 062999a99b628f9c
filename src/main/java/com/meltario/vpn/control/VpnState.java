package com.meltario.vpn.control;

/**
 * Connection state of the VPN session.
 */
public enum VpnState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DELETED,
    FAILED
}
