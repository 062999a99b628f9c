/*
 * Collects catalog counts and sends them as one CATALOG metrics event. Callers fill a
 * DisplayCounters and copy its available counts in with recordAvailable and its displayed counts
 * with recordDisplayed. sendCatalogEvent then sends all ten counts, plus the current roaming
 * state, through the MetricsTracker from the Injector. The singleton is built lazily with
 * double-checked locking and takes the application context and CatalogManager when first created.
 * A visible flag is kept alongside the counts and is cleared on every send.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.meltario.freeway.android.events.MetricsTracker;

import java.util.HashMap;
import java.util.Map;

public class CatalogStats {

    /**
     * These ten fields hold a snapshot copied from the last DisplayCounters passed in. They keep
     * their values until the next record call; sending does not reset them.
     */
    private int sponsoredAppsAvailable;
    private int subscriptionAppsAvailable;
    private int dataRewardsAvailable;
    private int sponsoredWebAvailable;
    private int subscriptionWebAvailable;
    private int sponsoredAppsDisplayed;
    private int subscriptionAppsDisplayed;
    private int dataRewardsDisplayed;
    private int sponsoredWebDisplayed;
    private int subscriptionWebDisplayed;
    private CatalogManager catalogManager = null;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile CatalogStats instance;
    private boolean visible;
    private Context context;

    private CatalogStats() {
        this.context = com.d.core.app.ContextApplication.getContext();
        catalogManager = Injector.get(CatalogManager.class);
    }

    public static CatalogStats getInstance() {
        if (instance == null) {
            synchronized (CatalogStats.class) {
                if (instance == null) {
                    instance = new CatalogStats();
                }
            }
        }
        return instance;
    }

    /**
     * Copies only the five available counts and leaves the displayed ones untouched, so the two
     * record calls can happen at different times.
     */
    public void recordAvailable(DisplayCounters c) {
        sponsoredAppsAvailable = c.sponsoredAppsAvailable;
        subscriptionAppsAvailable = c.subscriptionAppsAvailable;
        dataRewardsAvailable = c.dataRewardsAvailable;
        sponsoredWebAvailable = c.sponsoredWebAvailable;
        subscriptionWebAvailable = c.subscriptionWebAvailable;
    }

    /**
     * Copies only the five displayed counts; the available snapshot stays as last recorded.
     */
    public void recordDisplayed(DisplayCounters c) {
        sponsoredAppsDisplayed = c.sponsoredAppsDisplayed;
        subscriptionAppsDisplayed = c.subscriptionAppsDisplayed;
        dataRewardsDisplayed = c.dataRewardsDisplayed;
        sponsoredWebDisplayed = c.sponsoredWebDisplayed;
        subscriptionWebDisplayed = c.subscriptionWebDisplayed;
    }

    /**
     * Mutable tally owned by the caller. countDisplay adds one to the matching displayed counter,
     * and reset zeroes only the displayed counters. The available counters are plain public fields
     * set directly. Example: after reset, two SPONSOR_APPS_DISPLAY events leave
     * sponsoredAppsDisplayed at 2 and the other displayed counts at 0.
     */
    public static class DisplayCounters {
        public int sponsoredAppsAvailable;
        public int subscriptionAppsAvailable;
        public int dataRewardsAvailable;
        public int sponsoredWebAvailable;
        public int subscriptionWebAvailable;
        public int sponsoredAppsDisplayed;
        public int subscriptionAppsDisplayed;
        public int dataRewardsDisplayed;
        public int sponsoredWebDisplayed;
        public int subscriptionWebDisplayed;

        public void countDisplay(DisplayEvent event) {
            // Switching on a null event throws NullPointerException, so callers must pass a real
            // event.
            switch (event) {
                case SPONSOR_APPS_DISPLAY:
                    sponsoredAppsDisplayed++;
                    break;
                case SUBSCRIPTION_APPS_DISPLAY:
                    subscriptionAppsDisplayed++;
                    break;
                case REWARD_APPS_DISPLAY:
                    dataRewardsDisplayed++;
                    break;
                case SPONSOR_WEB_APPS_DISPLAY:
                    sponsoredWebDisplayed++;
                    break;
                case SUBSCRIPTION_WEB_APPS_DISPLAY:
                    subscriptionWebDisplayed++;
                    break;
            }
        }

        /**
         * Available counts survive a reset, so a new display pass is counted against unchanged
         * availability.
         */
        public void reset() {
            sponsoredAppsDisplayed = 0;
            subscriptionAppsDisplayed = 0;
            dataRewardsDisplayed = 0;
            sponsoredWebDisplayed = 0;
            subscriptionWebDisplayed = 0;
        }

        public enum DisplayEvent {
            SPONSOR_APPS_DISPLAY,
            SUBSCRIPTION_APPS_DISPLAY,
            REWARD_APPS_DISPLAY,
            SPONSOR_WEB_APPS_DISPLAY,
            SUBSCRIPTION_WEB_APPS_DISPLAY
        }
    }

    public void sendCatalogEvent() {
        // Cleared first, so isVisible reports false from here on until setVisible(true) is called
        // again.
        visible = false;
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        // Roaming is read from the connection state at send time, not when the counts were
        // recorded.
        boolean isRoaming = ConnectivityUtil.getConnectionState(context).isRoaming();
        Map<String, Object> properties = new HashMap<>();

        properties.put(MetricsTracker.EventParam.apps_sponsored_available.toString(), sponsoredAppsAvailable);
        properties.put(MetricsTracker.EventParam.apps_subscription_available.toString(), subscriptionAppsAvailable);
        properties.put(MetricsTracker.EventParam.apps_datarewards_available.toString(), dataRewardsAvailable);
        properties.put(MetricsTracker.EventParam.web_sponsored_available.toString(), sponsoredWebAvailable);
        properties.put(MetricsTracker.EventParam.web_subscription_available.toString(), subscriptionWebAvailable);
        properties.put(MetricsTracker.EventParam.apps_sponsored_displayed.toString(), sponsoredAppsDisplayed);
        properties.put(MetricsTracker.EventParam.apps_subscription_displayed.toString(), subscriptionAppsDisplayed);
        properties.put(MetricsTracker.EventParam.apps_datarewards_displayed.toString(), dataRewardsDisplayed);
        properties.put(MetricsTracker.EventParam.web_sponsored_displayed.toString(), sponsoredWebDisplayed);
        properties.put(MetricsTracker.EventParam.web_subscription_displayed.toString(), subscriptionWebDisplayed);

        properties.put(MetricsTracker.EventParam.roaming.toString(), isRoaming);

        // Nothing resets the counts here, so a second send without new record calls repeats the
        // same numbers.
        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.CATALOG, properties);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
