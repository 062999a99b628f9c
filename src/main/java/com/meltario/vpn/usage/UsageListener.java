/*
 * Callbacks that carry per-campaign usage, exhaustion events and accumulated byte counts from
 * UsageTracker to registered observers.
 */
package com.meltario.vpn.usage;

import org.json.JSONObject;

public interface UsageListener {
    void onUsageUpdated(JSONObject dataUsedPerContent);
    void onDataExhausted(ExhaustionEvent event);
    void onDataAccumulated(String packageName, int contentId, long bytes);
}
