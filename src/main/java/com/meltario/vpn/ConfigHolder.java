package com.meltario.vpn;

/**
 * The current session's stats settings and traffic category, published by VpnController through
 * VpnSettings.setCurrentProfile.
 */
public class ConfigHolder {
    private final StatsSettings listener;
    private final TrafficCategory connectionInfo;

    public ConfigHolder(StatsSettings listener, TrafficCategory connectionInfo) {
        this.listener = listener;
        this.connectionInfo = connectionInfo;
    }

    public StatsSettings getListener() {
        return listener;
    }

    public TrafficCategory getConnectionInfo() {
        return connectionInfo;
    }
}
