package com.meltario.vpn;

/**
 * The current session's stats settings and traffic category, published by VpnController through
 * VpnSettings.setCurrentProfile.
 */
public class ConfigHolder {
    private final StatsSettings statsSettings;
    private final TrafficCategory trafficCategory;

    public ConfigHolder(StatsSettings statsSettings, TrafficCategory trafficCategory) {
        this.statsSettings = statsSettings;
        this.trafficCategory = trafficCategory;
    }

    public StatsSettings getStatsSettings() {
        return statsSettings;
    }

    public TrafficCategory getTrafficCategory() {
        return trafficCategory;
    }
}
