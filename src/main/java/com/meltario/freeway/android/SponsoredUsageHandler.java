/*
 * Tracks sponsored data usage and connection time per offer key for the current app user, kept as
 * JSON and persisted in PreferenceStore. statsJson maps user ids to usage objects, and usageJson
 * is the current user's object inside it, so any change to usageJson is saved whenever
 * persistStats writes statsJson. loadStats uses saved or migrated data, or else rebuilds it from
 * the catalog through SponsoredUsageRefresher. VPN byte counts arrive through onDataAccumulated
 * and are applied on a single background thread; recordDuration, ensureOfferEntry and the helper
 * tasks all lock on usageJson.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.usage.ExhaustionEvent;
import com.meltario.vpn.usage.UsageListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsoredUsageHandler implements UsageListener {
    static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "SponsoredUsageHandler");

    /**
     * Field names inside each offer entry for per-network usage and duration, kept next to the
     * totalSponUsage and totalSponDur fields.
     */
    enum UsageField {
        wwan_spon_usage, wlan_spon_usage, wwan_spon_duration, wlan_spon_duration
    }

    CatalogManager catalogManager;
    private Context context;
    private ExecutorService executor;
    private PreferenceStore settings;
    JSONObject usageJson;
    private JSONObject statsJson;

    /**
     * One-shot observer that SponsoredUsageRefresher attaches when the catalog has no usage
     * campaigns; it detaches itself and retries the refresh.
     */
    Observables.ValueObserver<CatalogManager.CatalogState> catalogStateObserver = new SponsoredUsageListener(this);

    /**
     * Must run before the other methods, because the executor, settings and catalogManager are only set
     * here.
     */
    public void init(final Context context) {
        this.context = context;
        // A single thread runs refreshes and accumulation tasks one after another, in the order
        // they were submitted.
        executor = Executors.newSingleThreadExecutor();
        settings = Injector.get(PreferenceStore.class);
        catalogManager = Injector.get(CatalogManager.class);
    }

    /**
     * Requires init to have run; the refresher runs on the executor, not on the caller's thread.
     */
    final void scheduleStatsRefresh() {
        executor.submit(new SponsoredUsageRefresher(this));
    }

    /**
     * Needs loadStats to have run first, because persistStats writes statsJson.
     */
    public void unregisterListener() {
        VpnFacade.removeUsageListener(this);
        persistStats();
    }

    public void loadStats() {
        try {
            loadStatsData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadStatsData() throws JSONException {

        String userId = settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true);
        FileLogger.logInfo(LOG_TAG, "loading sponsored stats for: " + userId);

        // Saved stats take precedence; the older CAMPAIGN_SPONSORED_USAGE value is read only when
        // no new-format stats exist.
        String statsData = settings.getString(PreferenceStore.PreferenceKey.SPONSORED_STATS, true);

        JSONObject newStatsJson = new JSONObject();
        JSONObject usageData = null;
        if (!TextUtils.isEmpty(statsData)) {
            FileLogger.logInfo(LOG_TAG, "loading new stats data: " + statsData);
            newStatsJson = new JSONObject(statsData);
            // If the saved stats have no entry for this user, usageData stays null and the usage
            // is rebuilt from the catalog below.
            usageData = newStatsJson.optJSONObject(userId);
        } else {

            String oldUsageData = settings.getString(PreferenceStore.PreferenceKey.CAMPAIGN_SPONSORED_USAGE, true);

            if (!TextUtils.isEmpty(oldUsageData)) {
                FileLogger.logInfo(LOG_TAG, "loading old stats data to backup in new: " + oldUsageData);
                // The old value becomes this user's usage and its key is cleared, so this
                // migration does not repeat on the next load.
                usageData = new JSONObject(oldUsageData);

                //remove previous entry

                settings.putString(PreferenceStore.PreferenceKey.CAMPAIGN_SPONSORED_USAGE, null, true);
            }
        }
        // With no data, an empty usage object is stored first so the getters work, and the
        // refresher registers the usage listener after filling it; with data, the listener is
        // added right away.
        if (usageData == null) {
            saveStats(userId, newStatsJson, new JSONObject());

            scheduleStatsRefresh();
        } else {

            saveStats(userId, newStatsJson, usageData);

            VpnFacade.addUsageListener(this);
        }
    }

    private void saveStats(final String userId, final JSONObject newStatsJson, final JSONObject usageData) throws JSONException {
        // usageData is stored by reference, so later edits to usageJson also change the object
        // under userId.
        newStatsJson.put(userId, usageData);
        statsJson = newStatsJson;
        usageJson = usageData;
        persistStats();
    }

    /**
     * Writes the stats of every user as one JSON string; statsJson is null until loadStats has
     * run.
     */
    public void persistStats() {
        settings.putString(PreferenceStore.PreferenceKey.SPONSORED_STATS, statsJson.toString(), true);
    }

    /**
     * An unknown key gives 0, and so does an entry without a totalSponUsage field.
     */
    public long getTotalConsumedData(String campaignId) {
        long totalUsage = 0;
        JSONObject data = usageJson.optJSONObject(campaignId);
        if (data == null) {
            return totalUsage;
        }
        totalUsage = data.optLong(MetricsTracker.EventParam.totalSponUsage.toString());
        FileLogger.logInfo(LOG_TAG, campaignId + " totalConsumedData: " + totalUsage);
        return totalUsage;
    }

    public long getTotalModeConsumedData(String campaignId, MetricsTracker.NetworkKind connectionType) {
        long totalModeConsumedData = 0;
        JSONObject usageObj = usageJson.optJSONObject(campaignId);
        if (usageObj == null) {
            return totalModeConsumedData;
        }
        // Any kind other than WLAN_SPON is counted as mobile usage.
        String field = connectionType == MetricsTracker.NetworkKind.WLAN_SPON ? UsageField.wlan_spon_usage.toString() : UsageField.wwan_spon_usage.toString();
        totalModeConsumedData = usageObj.optLong(field);
        FileLogger.logInfo(LOG_TAG, campaignId + " totalModeConsumedData: " + totalModeConsumedData);
        return totalModeConsumedData;
    }

    @Override
    public void onUsageUpdated(JSONObject usageData) {
        //no-op
    }

    @Override
    public void onDataExhausted(final ExhaustionEvent dataExhaustedStatus) {
        //no-op
    }

    @Override
    public void onDataAccumulated(String targetId, int targetType, long bytesDownloaded) {
        // Submitting to the executor applies this update after any earlier refresh or accumulation
        // task.
        executor.submit(new UsageAccumulationTask(this, targetId, bytesDownloaded, targetType));
    }

    /**
     * Adds the duration to the entry's overall time and to its WLAN or mobile time; for example
     * totals of 1000 and 400 with 200 on WLAN_SPON become 1200 and 600. It creates the entry if it
     * is missing and saves right away.
     */
    public void recordDuration(String from, MetricsTracker.NetworkKind connectionType, long duration) throws JSONException {
        synchronized (usageJson) {
            JSONObject usageObj = usageJson.optJSONObject(from);
            if (usageObj == null) {
                usageObj = new JSONObject();
                usageJson.put(from, usageObj);
            }

            long avgSponsoredModeDuration = usageObj.optLong(MetricsTracker.EventParam.totalSponDur.toString());
            avgSponsoredModeDuration += duration;
            usageObj.put(MetricsTracker.EventParam.totalSponDur.toString(), avgSponsoredModeDuration);

            final String field = connectionType == MetricsTracker.NetworkKind.WLAN_SPON ? UsageField.wlan_spon_duration.toString() : UsageField.wwan_spon_duration.toString();

            long totalModeDuration = usageObj.optLong(field);
            totalModeDuration += duration;
            usageObj.put(field, totalModeDuration);
            persistStats();

        }
    }

    public long getModeDuration(String from, MetricsTracker.NetworkKind connectionType) {
        long totalModeDuration = 0;
        JSONObject usageObj = usageJson.optJSONObject(from);
        if (usageObj != null) {
            final String field = connectionType == MetricsTracker.NetworkKind.WLAN_SPON ? UsageField.wlan_spon_duration.toString() : UsageField.wwan_spon_duration.toString();
            totalModeDuration = usageObj.optLong(field);
        }
        FileLogger.logInfo(LOG_TAG, from + " totalSponModeDuration: " + totalModeDuration + " connection_type: " + connectionType.toString());
        return totalModeDuration;
    }

    public long getTotalDuration(String from) {
        long totalSponDurationInMs = 0;
        JSONObject usageObj = usageJson.optJSONObject(from);
        if (usageObj != null) {
            totalSponDurationInMs = usageObj.optLong(MetricsTracker.EventParam.totalSponDur.toString());
        }
        FileLogger.logInfo(LOG_TAG, from + " totalSponModeDuration: " + totalSponDurationInMs);
        return totalSponDurationInMs;
    }

    /**
     * Empty keys are ignored. The first check runs without the lock and is repeated inside it, so
     * two callers racing on a new key create just one entry, with all six counters at 0.
     */
    public void ensureOfferEntry(String offerKey) {
        if (TextUtils.isEmpty(offerKey)) {
            return;
        }
        if (usageJson.optJSONObject(offerKey) == null) {
            FileLogger.logInfo(LOG_TAG, "Offerkey: " + offerKey + " not found in sponsored json object so creating new");
            JSONObject jsonObject = null;
            try {
                synchronized (usageJson) {
                    if (usageJson.optJSONObject(offerKey) != null) {
                        return;
                    }
                    jsonObject = new JSONObject();
                    jsonObject.put(MetricsTracker.EventParam.totalSponUsage.toString(), 0);
                    jsonObject.put(MetricsTracker.EventParam.totalSponDur.toString(), 0);
                    jsonObject.put(UsageField.wwan_spon_usage.toString(), 0);
                    jsonObject.put(UsageField.wlan_spon_usage.toString(), 0);
                    jsonObject.put(UsageField.wwan_spon_duration.toString(), 0);
                    jsonObject.put(UsageField.wlan_spon_duration.toString(), 0);
                    usageJson.put(offerKey, jsonObject);
                    persistStats();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
