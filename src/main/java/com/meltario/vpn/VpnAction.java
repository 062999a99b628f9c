package com.meltario.vpn;

/**
 * Messages of the VPN session: the controller, the sender and receiver workers and the stats
 * handlers post them with the ordinal as Message.what.
 */
public enum VpnAction {
    INIT_VPN_CONNECTION,
    RELEASE,
    SEND_DATA,
    RECV_AUTH,
    RECV_DATA,
    AUTH_RECEIVED,
    DISCONNECT,
    ADD_DOWNLOAD,
    ADD_UPLOAD,
    START_STATS_COLLECTION,
    STOP_STATS_COLLECTION,
    FLUSH_STATS
}
