package com.meltario.vpn;

/**
 * The current session's stats settings and traffic category, published by VpnController through
 * VpnSettings.setCurrentProfile.
 */
public class ConfigHolder {
    private final StatsSettings statsSettings;
    private final TrafficCategory connectionInfo;

    public ConfigHolder(StatsSettings statsSettings, TrafficCategory connectionInfo) {
        this.statsSettings = statsSettings;
        this.connectionInfo = connectionInfo;
    }

    public StatsSettings getStatsSettings() {
        return statsSettings;
    }

    public TrafficCategory getConnectionInfo() {
        return connectionInfo;
    }
}
