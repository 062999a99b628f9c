/*
 * Tracks whether the current country is supported, keeping that answer and the eligibility logic
 * types in PreferenceStore. While the country is unsupported it keeps a periodic schedule through
 * ScheduledMessenger aimed at checkHandler; once it is supported, polling stops and the catalog is
 * refreshed at once. onTimerTick posts a CatalogRefreshTask on postHandler. start3 fills the
 * shared collaborators and has to run first.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freewaysdk.android.OperatorType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountrySupportChecker implements Injector.Component {

	protected final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB,
			"CheckCountrySupportTraker");
	private Handler postHandler = new Handler();
	/**
	 * Scheduled messages land here and are handled by an AuthCheckCallback that holds this
	 * checker.
	 */
	private Handler checkHandler = new Handler(new AuthCheckCallback(this));

	private ScheduledFuture<?> scheduledCheck;
	/**
	 * True from startPolling until stopPolling; refreshSupport and ensurePolling check it so a
	 * running schedule is not started again.
	 */
	private boolean scheduled;
    PreferenceStore settings;
    CatalogManager catalogManager;
    private ScheduledMessenger scheduler;


    /**
     * Must run before any other method, because settings, catalogManager and scheduler are null until
     * then.
     */
    @Override
	public void start3() {
		settings = Injector.get(PreferenceStore.class);
        catalogManager = Injector.get(CatalogManager.class);
        scheduler = Injector.get(ScheduledMessenger.class);
	}

    /**
     * Example: eligibilityLogicType [2, 5] gives the string "[2, 5]" and a true flag; an empty
     * array gives "[]" and false; a missing key gives null and false. Non-numeric entries read as
     * 0.
     */
    public void parseEligibility(JSONObject response, boolean from_launch) {
        boolean isBlocked = false;
        String eligibilityArray = null;
        JSONArray eligibilityLogicTypes = response.optJSONArray("eligibilityLogicType");
        int eligibilityLogicTypesLength = 0;
        boolean reInitSdk = false;
        if(eligibilityLogicTypes != null) {
            eligibilityLogicTypesLength = eligibilityLogicTypes.length();
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0 ; i < eligibilityLogicTypesLength; i++) {
                int type = eligibilityLogicTypes.optInt(i);
                list.add(type);
            }
            eligibilityArray = list.toString();
        }
        if (eligibilityLogicTypesLength > 0) {
            isBlocked = true;
        }

        // Stored on every call, whether from launch or not.
        settings.putBoolean(PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, isBlocked, true);

        if (from_launch) {
            settings.putString(PreferenceKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, eligibilityArray, true);
            // A missing isCountrySupported counts as supported.
            boolean isCountrySupported =  response.optBoolean("isCountrySupported", true);
            settings.putBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED, isCountrySupported, true);
            // WAS_REWARD_ONLY_ENABLED is only ever set true here, when the country is supported,
            // the operator type name matches NON_SPONSORED ignoring case, and no logic types came
            // back.
            if(settings.getBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED,true) && AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())) {
                if (!settings.getBoolean(PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                    settings.putBoolean(PreferenceKey.WAS_REWARD_ONLY_ENABLED,true,true);
                }
            }

        } else {
            // Outside launch, a change needs a stored string and a new one that differ; a null on
            // either side stores nothing and skips the reload.
            String eligibility = settings.getString(PreferenceKey.ELIGIBILITY_LOGIC_TYPE_ARRAY,true);
            if (eligibility != null && eligibilityArray != null && !eligibilityArray.equals(eligibility)) {
                settings.putString(PreferenceKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, eligibilityArray, true);
                reInitSdk = true;
            }
        }

        if (reInitSdk) {
            Injector.get(FreewaySdkManager.class).reloadEligibility();
        }
    }

    /**
     * Acts only when the response differs from the stored value, both defaulting to supported,
     * then stores it and calls refreshSupport(false).
     */
    public void updateCountrySupport(JSONObject response) {
        boolean isCountrySupported = settings.getBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED,true);
        if(isCountrySupported !=  response.optBoolean("isCountrySupported", true)) {
            settings.putBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED, response.optBoolean("isCountrySupported", true), true);
            refreshSupport(false);
        }
    }

    public void handleResponse(JSONObject response) {
    }

    /**
     * Supported: stop polling and refresh the catalog now. Unsupported: start polling unless
     * already scheduled, or always when start is true, which restarts the schedule.
     */
    public void refreshSupport(boolean start) {
        if(settings.getBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED, true)) {
            stopPolling();
            catalogManager.refreshNow();
        } else if (!this.scheduled || start) {
            startPolling();
        }
    }

    public void ensurePolling() {
        if (!settings.getBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED, true) && !this.scheduled) {
            startPolling();
        }
    }

    /**
     * The cancelled future stays in scheduledCheck until startPolling replaces it; cancel(true)
     * may interrupt a check that is running.
     */
    public void stopPolling() {
        scheduled = false;
        if (scheduledCheck != null) {
            scheduledCheck.cancel(true);
        }
    }

    private void startPolling() {
        int delay;
        // Cancel any current refresh
        catalogManager.cancelRefresh();
        catalogManager.onRefreshComplete(postHandler);
        // 86400 seconds is one day in production; other environments poll every 30 seconds. The
        // initial delay of 0 makes the first check immediate.
        delay = EnvironmentMode.isProduction() ? 86400 : 30;
        // Cancelling the previous future first keeps this checker to one live schedule.
        if (scheduledCheck != null) scheduledCheck.cancel(true);
        scheduled = true;
        scheduledCheck = scheduler.schedulePeriodic(checkHandler, 0, delay, TimeUnit.SECONDS);
    }

    /**
     * The answer goes to a ConfigResponseHandler built with this checker; an interruption only
     * prints the stack trace.
     */
    public void fetchCountrySupport() {
        try {
            WebApiRequests.checkCountrySupport(
                    new ConfigResponseHandler(this, null,
                            BaseFreewayApplicationLib.currentActivity != null ? BaseFreewayApplicationLib.currentActivity.dialogManager : null
                            , BaseFreewayApplicationLib.currentActivity, true),
                    new WebApiRequests.RequestOptions(settings, true, false), true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting moves the refresh onto postHandler's thread, whichever thread the tick arrives on.
     */
    final void onTimerTick() {
        postHandler.post(new CatalogRefreshTask(this));
    }
}
