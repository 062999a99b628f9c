package com.meltario.vpn.control;

/**
 * Result of a VpnFacade request. NONE means the request was accepted.
 */
public enum ResultCode {
    NONE,
    UNKNOWN,
    INVALID_ARGUMENTS,
    INVALID_STATE,
    NO_NETWORK
}
