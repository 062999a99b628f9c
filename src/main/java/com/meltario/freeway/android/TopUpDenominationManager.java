/*
 * Keeps the top-up denomination store fresh in the non-sponsored operator mode and gives callers
 * read access to it. refreshIfNeeded decides whether to start a DenominationFetchThread. That
 * thread's request is answered by a DenominationResponseHandler, which stamps the refresh time,
 * records the locale, loads the store and reports back through notifyListener. Listener calls and
 * toasts are posted to a main-looper handler. start3 must run before any other method.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.meltario.freeway.android.amounts.AmountFilter;
import com.meltario.freeway.android.catalog.TopUpManager;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freewaysdk.android.OperatorType;

import java.util.List;

public class TopUpDenominationManager implements Injector.Component {
    PreferenceStore settings;
    private final long refreshIntervalHours = 24;
    private Handler mainHandler;

    TopUpManager denominationStore;
    DenominationListener listener;
    String activeLocale = null;
    protected WebApiRequests.RequestOptions requestOptions;

    /**
     * Injector wiring; until it runs, settings, mainHandler, requestOptions and denominationStore
     * are null.
     */
    @Override
    public void start3() {
        settings = Injector.get(PreferenceStore.class);
        mainHandler = new Handler(Looper.getMainLooper());

        requestOptions = new WebApiRequests.RequestOptions(settings,
                true, false);
        denominationStore = TopUpManager.getInstance();
    }

    public boolean refreshIfNeeded(boolean showToast) {
        boolean manualRequest = false;
        boolean isTopUpDenominationEmpty = !denominationStore.isLoaded();
        boolean isNonSponsoredMode = AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name());
        // shouldRefresh is evaluated first in the condition, so in non-sponsored mode it always
        // runs and stores the current time on its first call; outside that mode nothing is fetched
        // or stored.
        if(isNonSponsoredMode && (shouldRefresh() || showToast || isTopUpDenominationEmpty)) {
            new DenominationFetchThread(this).start();
        }

        // True means the store had no data and a fetch was just started above, so the caller has
        // nothing to show yet.
        if(isTopUpDenominationEmpty && isNonSponsoredMode)
            manualRequest = true;

        return manualRequest;
    }

    public void setListener(DenominationListener listener) {
        this.listener = listener;
    }

    public void clearListener(DenominationListener listener) {
        this.listener = null;
    }

    public String formatDenomination(String operatorId, double amount) {
        return denominationStore.findKeyByAmount(operatorId, amount);
    }

    public List<TopUpManager.Operator> getDenominations() {
        return denominationStore.getOperators();
    }

    public List<AmountFilter.AmountItem> getDenominationsFor(String operatorId) {
        return denominationStore.getDenominations(operatorId);
    }

    /**
     * Example with the 24-hour window: stamped at 08:00 and checked at 18:00, it returns false
     * only if an earlier success recorded a locale that still matches the stored one; checked at
     * 08:00 the next day, it returns true.
     */
    private boolean shouldRefresh() {
        boolean shouldRefresh = true;

        // check if we have a last fetched time, store current time if not and return true (should refresh)
        long lastRefreshTime = settings.getLong(PreferenceStore.PreferenceKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, true);
        long currentTime = System.currentTimeMillis();
        // A zero stamp counts as never refreshed: the current time is stored and a refresh is
        // requested.
        if (lastRefreshTime == 0) {
            settings.putLong(PreferenceStore.PreferenceKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, currentTime, true);
            return shouldRefresh;
        }

        // don't refresh if we haven't crossed the refresh interval
        long refreshIntervalMs = refreshIntervalHours * 60 * 60 * 1000;
        if (currentTime < lastRefreshTime + refreshIntervalMs) {
            // we check for locale change only if we did not run out of time
            // without a stored locale we still refresh
            if(!TextUtils.isEmpty(activeLocale)) {
                // if the active locale has not changed, don't refresh
                String recentLocale = settings.getString(PreferenceStore.PreferenceKey.CURRENT_ACTIVE_LOCALE, true);
                if (TextUtils.equals(activeLocale, recentLocale)) {
                    shouldRefresh = false;
                }
            }
        }

        return shouldRefresh;
    }

    final void saveRefreshTime() {
        // we'll update the time inside ResponseHandler
        settings.putLong(PreferenceStore.PreferenceKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, System.currentTimeMillis(), true);
    }

    /**
     * Runs on the fetch thread; the dialog manager and activity come from the current activity, or
     * are null when there is none.
     */
    final void fetchDenominations() {
        ApiCallback handler = new DenominationResponseHandler(this,
                mainHandler, BaseFreewayApplicationLib.currentActivity == null ? null : BaseFreewayApplicationLib.currentActivity.dialogManager,
                BaseFreewayApplicationLib.currentActivity, true);
        try {
            WebApiRequests.getTopupDenominations(handler, null, requestOptions, true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void notifyListener(boolean status) {
        mainHandler.post(new DenominationStatusNotifier(this, status));
    }

    void showToast(String message) {
        mainHandler.post(new ToastMessageRunnable(this, message));
    }

}
