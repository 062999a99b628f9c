/*
 * Tracks per-package progress for sponsored app offers and reports a conversion to the server once
 * an offer's goal is met. Rewards live in one JSONObject keyed by package name plus the stored
 * phone number, persisted as a string in PreferenceStore after changes; start3 must run first to
 * load it and fetch the context and system services. addReward creates a record, and checkPackage
 * starts a PackageCheckThread that calls handlePackageChange and processReward. processReward
 * dispatches by type: CPA converts on first use, CPA_DATA when app traffic reaches a quota, and
 * CPA_TIME when accumulated use time does. sendConversion fires a request whose
 * ConversionUrlCallback later calls markCompleted or markConversionFailed.
 */
package com.meltario.freeway.android;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.catalog.WebApiRequests.RequestOptions;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardCompletionTracker implements Injector.Component {
    protected static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB,
            "RewardCompletionTracker");
    Context context;
    String currentPackageName;
    RewardListener listener;

    /**
     * Wall-clock time of the previous CPA_TIME check; zero means there is no baseline yet, so the
     * next check only starts timing.
     */
    long lastUsageTimeMillis = 0L;
    /**
     * Gaps between consecutive CPA_TIME checks outside minUsageMillis..overclockLimitMillis are
     * treated as clock tampering and not counted; with these values that means a negative gap or
     * anything above 3000 ms.
     */
    private int minUsageMillis = 0;
    private int overclockLimitMillis = 3000;
    /**
     * Limits the clock-tamper report to once until the baseline is reset by a package change or a
     * package without a record.
     */
    boolean overclockReported = false;
    private PreferenceStore rewardStore;
    /**
     * Keyed by getRewardKey and used as the monitor by the methods that change or save the map.
     */
    JSONObject rewards = new JSONObject();
    private TelephonyManager telephonyManager;
    /**
     * Indexed by the ordinal stored under rewardType, so the enum's declaration order is part of
     * the persisted format.
     */
    private RewardType[] rewardTypes = RewardType.values();
    private NetworkStatsManager networkStatsManager;

    public void setListener(RewardListener listener) {
        this.listener = listener;
    }

    @Override
    public void start3() {
        this.context = ContextApplication.getContext();
        this.rewardStore = (PreferenceStore) Injector.get(PreferenceStore.class);
        loadRewards();
        // On API levels below 23 both services stay null and are passed as null to
        // AppUtils.getUidTotalBytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkStatsManager = (NetworkStatsManager) this.context.getSystemService(Context.NETWORK_STATS_SERVICE);
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    /**
     * Restores the reward map from preferences and clears every isConversionApiInProcess flag.
     * Only a conversion callback or this reset clears that flag, so a flag left true from an
     * earlier run would otherwise block that reward's conversion. The separate conversion-URL
     * preference is also wiped when it holds anything.
     */
    private void loadRewards() {
        String rewardsString = this.rewardStore
                .getString(PreferenceKey.ALL_TYPE_REWARDS, true);
        if (!TextUtils.isEmpty(rewardStore
                .getString(PreferenceKey.MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON, true))) {
            rewardStore.putString(PreferenceKey.MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON,null,
                    true);
        }

        try {
            if (!TextUtils.isEmpty(rewardsString)) {
                this.rewards = new JSONObject(rewardsString);
                Iterator<String> keys = this.rewards.keys();
                while (keys.hasNext()) {
                    this.rewards.optJSONObject((String) keys.next())
                            .put(RewardKey.isConversionApiInProcess.toString(),
                                    false);
                }
                // Saved once after the loop so the cleared flags persist.
                saveRewards();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "<package>-<phone number>", so records are kept per phone number; e.g.
     * com.example.app with 5550100 gives com.example.app-5550100. It returns null if the store is
     * not ready or either part is empty, and callers treat null as no record.
     */
    final String getRewardKey(String packageName) {
        String rewardKey = null;
        if (this.rewardStore != null) {
            String osId = this.rewardStore
                    .getString(PreferenceKey.PHONE_NUMBER, true);
            if (!(TextUtils.isEmpty(osId) || TextUtils.isEmpty(packageName))) {
                rewardKey = packageName + "-" + osId;
            }
        }
        return rewardKey;
    }

    private JSONObject getRewardObject(String packageName) {
        String rewardKey = getRewardKey(packageName);
        return !TextUtils.isEmpty(rewardKey) ? this.rewards.optJSONObject(rewardKey) : null;
    }

    /**
     * isNull is also true for an absent key, so removing an unknown package does nothing and skips
     * the save.
     */
    public void removeReward(String packageName) {
        String rewardKey = getRewardKey(packageName);
        if (!TextUtils.isEmpty(rewardKey)) {
            synchronized (this.rewards) {
                if (!this.rewards.isNull(rewardKey)) {
                    this.rewards.remove(rewardKey);
                    saveRewards();
                }
            }
        }
    }

    /**
     * Zeroes the usage counters and sets isCompleted but keeps the record. Later checks still
     * update the counters, yet none of the three reward paths sends the conversion again.
     */
    final void markCompleted(String packageName) throws JSONException {
        String rewardKey = getRewardKey(packageName);
        if (!TextUtils.isEmpty(rewardKey)) {
            synchronized (this.rewards) {
                if (!this.rewards.isNull(rewardKey)) {
                    JSONObject rewardObj = this.rewards.optJSONObject(rewardKey);
                    rewardObj.put(RewardKey.dataConsumed.toString(), 0);
                    rewardObj.put(RewardKey.totalConsumeDataTillPreviousSession.toString(), 0);
                    rewardObj.put(RewardKey.previousTimeElapsedStats.toString(), 0);
                    rewardObj.put(RewardKey.timeElapsed.toString(), 0);
                    rewardObj.put(RewardKey.isConversionApiInProcess.toString(), false);
                    rewardObj.put(RewardKey.previousTrafficStats.toString(), 0);
                    rewardObj.put(RewardKey.isCompleted.toString(), true);
                    saveRewards();
                }
            }
        }
    }

    /**
     * Serialises the whole map on each save, so every change rewrites the full preference string.
     */
    private void saveRewards() {
        synchronized (this.rewards) {
            this.rewardStore
                    .putString(PreferenceKey.ALL_TYPE_REWARDS, this.rewards.toString(), true);
        }
    }

    /**
     * Only changes the in-memory map; callers must call saveRewards to persist.
     */
    private void putReward(String packageName, JSONObject rewardObj) {
        try {
            String rewardKey = getRewardKey(packageName);
            if (!TextUtils.isEmpty(rewardKey) && rewardObj != null) {
                synchronized (this.rewards) {
                    this.rewards.put(rewardKey, rewardObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void saveReward(String packageName, JSONObject rewardObj) {
        // Skips an empty package name, a null object and an empty object, so no empty record is
        // ever stored.
        if (!(TextUtils.isEmpty(packageName) || rewardObj == null || !rewardObj.keys().hasNext())) {
            FileLogger.logInfo(TAG, "packageName=>" + packageName + " rewardObj=>" + rewardObj.toString());
            putReward(packageName, rewardObj);
            saveRewards();
        }
    }

    /**
     * Writes the fields only when no record exists or the stored type or reward id differs, so
     * re-adding the same offer keeps its progress. A differing offer overwrites the existing
     * object in place and resets its counters; keys not set here, such as isCompleted, keep their
     * old values.
     */
    public void addReward(RewardInfo reward) {
        if (reward != null && !TextUtils.isEmpty(reward.packageName)) {
            try {
                JSONObject rewardObj = getRewardObject(reward.packageName);
                if (rewardObj == null || rewardObj.optInt(RewardKey.rewardType.toString()) != reward.rewardType.ordinal()
                        || rewardObj.optInt(RewardKey.rewardId.toString()) != reward.rewardId) {
                    if (rewardObj == null) {
                        rewardObj = new JSONObject();
                    }
                    rewardObj.put(RewardKey.rewardId.toString(), reward.rewardId);
                    rewardObj.put(RewardKey.contentId.toString(), reward.contentId);
                    rewardObj.put(RewardKey.packageName.toString(), reward.packageName);
                    rewardObj.put(RewardKey.conversionUrl.toString(), reward.conversionUrl);
                    rewardObj.put(RewardKey.playStoreUrl.toString(), reward.playStoreUrl);
                    rewardObj.put(RewardKey.rewardType.toString(), reward.rewardType.ordinal());
                    rewardObj.put(RewardKey.totalDataToConsume.toString(), reward.totalDataToConsume);
                    rewardObj.put(RewardKey.dataConsumed.toString(), 0);
                    // The traffic baseline is sampled now, so CPA_DATA counts only bytes used
                    // after the offer was added; a baseline of 0 makes the first check only record
                    // one.
                    rewardObj.put(RewardKey.previousTrafficStats.toString(), getTrafficStats(reward.packageName));
                    rewardObj.put(RewardKey.totalTimeToElapse.toString(), reward.totalTimeToElapse);
                    rewardObj.put(RewardKey.timeElapsed.toString(), 0);
                    rewardObj.put(RewardKey.previousTimeElapsedStats.toString(), 0);
                    rewardObj.put(RewardKey.isAppInstalledAndOpened.toString(), false);
                    rewardObj.put(RewardKey.isConversionApiInProcess.toString(), false);
                    rewardObj.put(RewardKey.isAllowStoreSignedOnly.toString(), reward.allowStoreSignedOnly);
                    rewardObj.put(RewardKey.serverSignature.toString(), reward.serverSignature);
                    rewardObj.put(RewardKey.isSponsoredReward.toString(), reward.sponsoredReward);
                    saveReward(reward.packageName, rewardObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns at once; with getActualPackage true the thread checks the foreground package instead
     * of packageName.
     */
    public void checkPackage(String packageName, boolean getActualPackage) {
        new PackageCheckThread(this, packageName, getActualPackage).start();
    }

    /**
     * When the checked package differs, case-insensitively, from the last one, the previous
     * package gets a final processReward pass with newSession false, and then the timing baseline
     * and tamper flag are reset. It returns true on any change from a recorded package and false
     * on the first check, when none is recorded yet.
     */
    final boolean handlePackageChange(String packageName) {
        boolean usageInitialized = false;
        if (!TextUtils.isEmpty(currentPackageName) && !packageName.equalsIgnoreCase(currentPackageName)) {
            String rewardKey = getRewardKey(currentPackageName);
            if (!TextUtils.isEmpty(rewardKey)) {
                JSONObject rewardObj = this.rewards.optJSONObject(rewardKey);
                if (rewardObj != null) {
                    processReward(rewardObj, false);
                }
                this.lastUsageTimeMillis = 0;
                this.overclockReported = false;
            }
            usageInitialized = true;
        }
        return usageInitialized;
    }

    /**
     * For offers limited to store-signed apps, a cached AbuseTracker flag decides. If no flag
     * exists, the signature is checked now and a failure is reported and stops processing; if the
     * flag is false, processing stops silently.
     */
    void processReward(JSONObject rewardObj, boolean newSession) {
        try {
            String packageName = rewardObj.optString(RewardKey.packageName.toString());
            int rewardTypeIndex = rewardObj.optInt(RewardKey.rewardType.toString());
            if (rewardObj.optBoolean(RewardKey.isAllowStoreSignedOnly.toString())) {
                Object isSigned = AbuseTracker.getInstance(this.context)
                        .getFlag(packageName);
                if (isSigned == null) {
                    if (!AbuseTracker.getInstance(this.context)
                            .checkPackage(packageName,
                                    rewardObj.optString(RewardKey.serverSignature.toString()))) {
                        AbuseTracker.getInstance(this.context)
                                .reportUnsignedApp(packageName);
                        return;
                    }
                } else if (!(Boolean) isSigned) {
                    return;
                }
            }
            // CPA and CPA_DATA clear lastUsageTimeMillis afterwards so no time baseline carries
            // over; CPA_TIME manages the baseline itself.
            switch (this.rewardTypes[rewardTypeIndex]) {
                case CPA:
                    processCpa(packageName, rewardObj);
                    this.lastUsageTimeMillis = 0;
                    return;
                case CPA_TIME:
                    processCpaTime(packageName, rewardObj);
                    return;
                case CPA_DATA:
                    processCpaData(packageName, rewardObj, newSession);
                    this.lastUsageTimeMillis = 0;
                    return;
                default:
                    return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Converts on the first check that reaches this branch, unless the reward is completed or a
     * request is in flight. The in-process flag is saved before sending, so later checks skip the
     * send while the request is pending.
     */
    private void processCpa(String packageName, JSONObject rewardObj) throws JSONException {
        boolean isConversionInProcess = rewardObj.optBoolean(RewardKey.isConversionApiInProcess.toString());
        if (!rewardObj.optBoolean(RewardKey.isCompleted.toString(), false) && !isConversionInProcess) {
            boolean isSponsoredReward = rewardObj.optBoolean(RewardKey.isSponsoredReward.toString());
            String conversionUrl = rewardObj.optString(RewardKey.conversionUrl.toString());
            rewardObj.put(RewardKey.isConversionApiInProcess.toString(), true);
            saveReward(packageName, rewardObj);
            sendConversion(packageName, conversionUrl, rewardObj.optString(RewardKey.serverSignature.toString()),
                    isSponsoredReward);
        }
    }

    /**
     * Adds the traffic delta since the last check to dataConsumed. The third argument is
     * processReward's newSession flag; when it is true, the running total is first copied to
     * totalConsumeDataTillPreviousSession.
     */
    private void processCpaData(String packageName, JSONObject rewardObj, boolean appInForeground)
            throws JSONException {
        long previousTraffic = rewardObj.optLong(RewardKey.previousTrafficStats.toString());
        long totalData = rewardObj.optLong(RewardKey.totalDataToConsume.toString());
        long totalConsumedData = rewardObj.optLong(RewardKey.dataConsumed.toString());
        long currentTraffic = getTrafficStats(packageName);
        if (appInForeground) {
            rewardObj.put(RewardKey.totalConsumeDataTillPreviousSession.toString(), totalConsumedData);
        }
        // A zero baseline only records the current counter and clamps a negative total to 0. If
        // the counter has dropped below the baseline, the whole current value counts as new use.
        // Example: baseline 1000, current 1500, consumed 200 gives 700; baseline 1000, current 300
        // gives 500.
        if (previousTraffic == 0) {
            if (totalConsumedData <= 0) {
                totalConsumedData = 0;
            }
        } else if (currentTraffic >= previousTraffic) {
            totalConsumedData += currentTraffic - previousTraffic;
        } else {
            totalConsumedData += currentTraffic;
        }
        long totalConsumedData2 = totalConsumedData;
        rewardObj.put(RewardKey.previousTrafficStats.toString(), currentTraffic);
        // A completed offer keeps counting, uncapped, and returns before any send or save.
        if (rewardObj.optBoolean(RewardKey.isCompleted.toString(), false)) {
            rewardObj.put(RewardKey.dataConsumed.toString(), totalConsumedData2);
            return;
        }
        // The total is capped at the quota: with quota 600, a total of 700 is stored as 600 and
        // triggers the conversion.
        if (totalConsumedData2 >= totalData) {
            totalConsumedData2 = totalData;
        }
        long totalConsumedData3 = totalConsumedData2;
        rewardObj.put(RewardKey.dataConsumed.toString(), totalConsumedData3);
        // While a request is in flight this call saves nothing; the updated object is persisted
        // only by a later save of the map.
        if (!rewardObj.optBoolean(RewardKey.isConversionApiInProcess.toString())) {
            if (totalConsumedData3 >= totalData) {
                boolean isSponsoredReward = rewardObj.optBoolean(RewardKey.isSponsoredReward.toString());
                String conversionUrl = rewardObj.optString(RewardKey.conversionUrl.toString());
                rewardObj.put(RewardKey.isConversionApiInProcess.toString(), true);
                saveReward(packageName, rewardObj);
                sendConversion(packageName, conversionUrl, rewardObj.optString(RewardKey.serverSignature.toString()),
                        isSponsoredReward);
                return;
            }
            saveReward(packageName, rewardObj);
        }
    }

    /**
     * Accumulates wall-clock time between consecutive checks of the same package into timeElapsed.
     * The first check after a reset only sets lastUsageTimeMillis and adds zero.
     */
    private void processCpaTime(String packageName, JSONObject rewardObj) throws JSONException {
        boolean usageInitialized = false;
        long timeElapsed;
        FileLogger.logInfo(TAG, "package name: " + packageName);
        if (this.lastUsageTimeMillis == 0) {
            this.lastUsageTimeMillis = System.currentTimeMillis();
        } else {
            usageInitialized = true;
        }
        long currentUsageTimeMillis = System.currentTimeMillis();
        long appUsedTimeElapsedInMillis = currentUsageTimeMillis - this.lastUsageTimeMillis;
        // A gap that breaks the limits is dropped and reported once as tampering. Example: checks
        // at 10000 and 12500 ms add 2500; a next check at 16000 gives 3500, which exceeds 3000, so
        // nothing is added.
        if (usageInitialized && appUsedTimeElapsedInMillis != 0 && (appUsedTimeElapsedInMillis > ((long) this.overclockLimitMillis) || appUsedTimeElapsedInMillis < ((long) this.minUsageMillis))) {
            FileLogger.logInfo(TAG, "Overclocked :: appUsedTimeElapsedInMillis : " + appUsedTimeElapsedInMillis);
            if (!this.overclockReported) {
                AbuseTracker.getInstance(this.context)
                        .reportClockTampered(true);
                this.overclockReported = true;
            }
            appUsedTimeElapsedInMillis = 0;
        }
        long timeElapsed2 = appUsedTimeElapsedInMillis + rewardObj.optLong(RewardKey.timeElapsed.toString());
        // A completed offer keeps accumulating time, uncapped, and returns without saving.
        if (rewardObj.optBoolean(RewardKey.isCompleted.toString(), false)) {
            rewardObj.put(RewardKey.timeElapsed.toString(), timeElapsed2);
            this.lastUsageTimeMillis = currentUsageTimeMillis;
            return;
        }
        long totalTimeToElapsed = rewardObj.optLong(RewardKey.totalTimeToElapse.toString());
        // Capped at totalTimeToElapse; reaching it sends the conversion once, while the in-process
        // flag stays set.
        if (timeElapsed2 >= totalTimeToElapsed) {
            timeElapsed = totalTimeToElapsed;
        } else {
            timeElapsed = timeElapsed2;
        }
        rewardObj.put(RewardKey.timeElapsed.toString(), timeElapsed);
        FileLogger.logInfo(TAG, "timeElapsed: " + timeElapsed);
        if (!rewardObj.optBoolean(RewardKey.isConversionApiInProcess.toString())) {
            if (timeElapsed >= totalTimeToElapsed) {
                String conversionUrl = rewardObj.optString(RewardKey.conversionUrl.toString());
                boolean isSponsoredReward = rewardObj.optBoolean(RewardKey.isSponsoredReward.toString());
                rewardObj.put(RewardKey.isConversionApiInProcess.toString(), true);
                saveReward(packageName, rewardObj);
                sendConversion(packageName, conversionUrl, rewardObj.optString(RewardKey.serverSignature.toString()),
                        isSponsoredReward);
            } else {
                saveReward(packageName, rewardObj);
            }
        }
        // The baseline moves to now even when the gap was discarded, so one rejected interval does
        // not spoil the next.
        this.lastUsageTimeMillis = currentUsageTimeMillis;
    }

    /**
     * Returns the total bytes for the package's uid, or 0 when AppUtils reports uid -1.
     */
    private long getTrafficStats(String packageName) {
        int packageUID = AppUtils.getAppUid(packageName);
        long dataUsage = 0;
        if (packageUID != -1) {
            dataUsage = AppUtils.getUidTotalBytes(packageUID,
                    networkStatsManager,
                    telephonyManager);
        }
        return dataUsage;
    }

    /**
     * Appends the stored anchor times, the current time and whether the package is not Play-signed
     * to the URL, and adds status=PARTIAL for sponsored rewards. Each parameter is joined with
     * '&', so conversionUrl is expected to already carry a query part.
     */
    private void sendConversion(String packageName, String conversionUrl,
                                String serverSignature, boolean isSponsoredReward) {
        FileLogger.logInfo(TAG, "packageName: " + packageName + "conversionUrl " + conversionUrl
                + " , isSponsoredReward: " + isSponsoredReward);
        String conversionUrl2 = conversionUrl + "&clientAnchorTime=" + this.rewardStore
                .getString(PreferenceKey.CLIENT_ANCHOR_TIME) + "&serverAnchorTime=" + this.rewardStore
                .getString(PreferenceKey.SERVER_ANCHOR_TIME) + "&clientCurrentTime=" + String
                .valueOf(System.currentTimeMillis()) + "&isUnsignedApp=" + !AppUtils
                .isSignedByPlayStore(packageName, serverSignature);
        if (isSponsoredReward) {
            conversionUrl = conversionUrl2 + "&status=PARTIAL";
        } else {
            conversionUrl = conversionUrl2;
        }
        try {
            // The callback uses the current activity's dialog manager when there is one, and it
            // owns the follow-up: markCompleted on success, markConversionFailed on failure or
            // error.
            WebApiRequests.fetchUrl(new ConversionUrlCallback(this, null,
                            BaseFreewayApplicationLib.currentActivity != null ? BaseFreewayApplicationLib.currentActivity.dialogManager : null,
                            BaseFreewayApplicationLib.currentActivity,
                            true, packageName, isSponsoredReward), conversionUrl,
                    new RequestOptions(this.rewardStore, false,
                            false),
                    true);
        } catch (InterruptedException e) {
            // If the request cannot be queued, the in-process flag is cleared at once so a later
            // check can retry.
            markConversionFailed(packageName);
            e.printStackTrace();
        }
    }

    final void markConversionFailed(String packageName) {
        JSONObject rewardObj = getRewardObject(packageName);
        if (rewardObj != null) {
            try {
                rewardObj.put(RewardKey.isConversionApiInProcess.toString(), false);
                saveReward(packageName, rewardObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a separate RewardInfo from the stored record, or returns null if there is none;
     * allowStoreSignedOnly and serverSignature are not filled in.
     */
    public RewardInfo getReward(String packageName) {
        JSONObject rewardObj = getRewardObject(packageName);
        RewardInfo reward = null;
        if (rewardObj != null) {
            reward = new RewardInfo();
            reward.rewardId = rewardObj.optInt(RewardKey.rewardId.toString());
            reward.contentId = rewardObj.optInt(RewardKey.contentId.toString());
            reward.packageName = rewardObj.optString(RewardKey.packageName.toString());
            reward.conversionUrl = rewardObj.optString(RewardKey.conversionUrl.toString());
            reward.playStoreUrl = rewardObj.optString(RewardKey.playStoreUrl.toString());
            reward.rewardType = this.rewardTypes[rewardObj.optInt(RewardKey.rewardType.toString())];
            reward.totalDataToConsume = rewardObj.optLong(RewardKey.totalDataToConsume.toString());
            reward.dataConsumed = rewardObj.optLong(RewardKey.dataConsumed.toString());
            reward.totalTimeToElapse = rewardObj.optLong(RewardKey.totalTimeToElapse.toString());
            reward.timeElapsed = rewardObj.optLong(RewardKey.timeElapsed.toString());
            reward.totalConsumeDataTillPreviousSession = rewardObj
                    .optLong(RewardKey.totalConsumeDataTillPreviousSession.toString());
            reward.isCompleted = rewardObj.optBoolean(RewardKey.isCompleted.toString());
            reward.sponsoredReward = rewardObj.optBoolean(RewardKey.isSponsoredReward.toString());
        }
        return reward;
    }

    /**
     * Stored by ordinal in each record, so reordering these constants changes the meaning of saved
     * rewards.
     */
    public enum RewardType {
        CPA,
        CPA_DATA,
        CPA_TIME;
    }

    public enum UsageType {
        USAGE_DATA,
        USAGE_TIME,
        USAGE_TIME_AND_DATA;
    }

    public interface RewardListener {
        void onRewardResult(RewardInfo rewardInfo, boolean isSponsoredReward);
    }

    /**
     * Used through toString as the JSON field names in each persisted record, so renaming a
     * constant leaves stored values under the old name.
     */
    private enum RewardKey {
        rewardId,
        contentId,
        packageName,
        conversionUrl,
        playStoreUrl,
        rewardType,
        totalDataToConsume,
        previousTrafficStats,
        totalConsumeDataTillPreviousSession,
        dataConsumed,
        totalTimeToElapse,
        previousTimeElapsedStats,
        timeElapsed,
        isCompleted,
        isAppInstalledAndOpened,
        isAllowStoreSignedOnly,
        serverSignature,
        isConversionApiInProcess,
        isSponsoredReward;
    }

    /**
     * Plain data holder passed to addReward and returned by getReward.
     */
    public static class RewardInfo {
        public boolean allowStoreSignedOnly;
        public int contentId;
        public long dataConsumed;
        public boolean isCompleted;
        public String conversionUrl;
        public String packageName;
        public String playStoreUrl;
        public int rewardId;
        public RewardType rewardType;
        public boolean sponsoredReward;
        public String serverSignature;
        public long timeElapsed;
        public long totalConsumeDataTillPreviousSession;
        public long totalDataToConsume;
        public long totalTimeToElapse;
    }
}
