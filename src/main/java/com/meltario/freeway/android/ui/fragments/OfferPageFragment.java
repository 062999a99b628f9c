/*
 * Adds search, category filtering and tab selection to the offer list base. Setting a query or a
 * filter stores it and calls refreshOffers, which saves both in SessionStore and reapplies them,
 * together with the selected tab, to offersStore. The fragment also tracks a paused flag across
 * onPause and onResume, registers a WeatherManager location listener in onCreate, and sends a
 * first-visit home screen event.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.RewardClaimer;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.SessionStore;
import com.meltario.freeway.android.util.StringCallback;

import java.util.Observer;

public abstract class OfferPageFragment extends OfferListBaseFragment implements RewardClaimer.RewardClaimListener, StringCallback, Observer {
    /**
     * These start as empty strings and are passed to SessionStore and offersStore unchanged.
     */
    protected String searchQuery = "";
    protected String categoryFilter = "";
    /**
     * Defaults to CURRENT. refreshOffers passes it to applyFilters with the query and the filter.
     */
    public AppUtils.OfferCategory selectedTab = AppUtils.OfferCategory.CURRENT;
    protected boolean isPaused = false;
    public boolean tabLocked;

    // 设置搜索条件
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        refreshOffers();
    }

    public void setCategoryFilter(String categoryFilter) {
        this.categoryFilter = categoryFilter;
        refreshOffers();
    }


    public void onTabLockChanged(boolean locked) {
        // empty impl
    }

    public void onVisibilityChanged(boolean visible) {
        // empty impl
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPaused) {
            isPaused = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        WeatherManager.getInstance().registerLocationListener();
    }


    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }


    @Override
    protected void refreshOffers() {
        SessionStore.setSearchQuery(searchQuery);
        SessionStore.setCategoryFilter(categoryFilter);
        offersStore.applyFilters(searchQuery, categoryFilter, selectedTab);
    }

    protected void trackFirstTimeHomeScreen() {
        // The preference defaults to true, so the first check passes. The flag is written false
        // before the event is dispatched, so later calls skip it.
        if (preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_FIRST_TIME_ON_HOME_SCREEN, true)) {
            preferenceStore.putBoolean(PreferenceStore.PreferenceKey.IS_FIRST_TIME_ON_HOME_SCREEN, false, true);
            MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
            metricsTracker.dispatchEvents(MetricsTracker.EventType.SHOW_HOME_SCREEN_FIRST_TIME);
        }
    }

    public enum AppBarState {EXPANDED, COLLAPSED, IDLE}
}
