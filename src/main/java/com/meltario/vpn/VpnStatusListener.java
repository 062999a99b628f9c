package com.meltario.vpn;

import java.util.Map;

/**
 * Receives the reports of the VPN library's API calls (event type "API").
 */
public interface VpnStatusListener {

    void onEvent(Map<String, Object> data, String eventType);
}
