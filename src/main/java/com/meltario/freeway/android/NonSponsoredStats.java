/*
 * Keeps per-app usage statistics as one JSON tree, persisted as a string in PreferenceStore under
 * NON_SPONSORED_STATS and keyed by the user id. load builds or restores three sections for that
 * user: "Upload" (uploadStats, per-package arrays waiting to be sent), "collect" (activeStats, the
 * current campaign entry per package) and "total_nonspon_stats" (historyStats, running
 * non-sponsored byte and duration totals). init has to run before load, and load before the other
 * methods, because the section fields stay null until then. flushStats moves active entries that
 * have traffic into the upload queue and sends a payload grouped by campaign along with a string
 * snapshot of the queue; restoreFromBackup merges such a snapshot back in.
 */
package com.meltario.freeway.android;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.ui.PerAppVpnManager;
import com.meltario.vpn.control.VpnState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonSponsoredStats {
    /**
     * Log tag under the SPON_LIB module.
     */
    final static String TAG = LogTags.formatMessage(LogModule.SPON_LIB,"NonSponsoredStatsHandler");

    /**
     * The enum constant names are used as JSON keys through toString, so renaming a constant
     * changes the stored and uploaded key.
     */
    enum UsageKey {
        previousTxByte,
        previousRxByte,
        downlinkBytes,
        uplinkBytes,
        timestamp,
        wwan,
        wlan,
        usage,
        nonSponsoredUsage,
        campaignUsage,
        token,
    }

    /**
     * Campaign entry keys; as with UsageKey, the constant names are the JSON keys.
     */
    enum CampaignKey {
        campaignId,
        contentId,
        packageName,
        purchaseId,
        isInAppProduct,
        isActive,
        isFreedataModeOn,
        isHistory,
    }

    /**
     * Keys written inside historyStats entries by recordUsage and addNonSponsoredDuration.
     */
    enum NonSponsoredStatKey {
        nonspon_usage,
        nonspon_duration,
        total_nonsponsored_duration
    }

    /**
     * Section names inside each user's object, matched case for case against stored data, so
     * "Upload" must keep its capital letter to find earlier saves.
     */
    enum UploadSectionKey {
        Upload,
        collect,
        total_nonspon_stats
    }

    /**
     * uploadForPackage is the only method in this class that synchronizes on this lock; the other
     * methods lock historyStats or uploadStats instead.
     */
    Object lock = new Object();
    private Context context;
    /**
     * The collect section. flushStats swaps in a new object, so a reference held from before a
     * flush points at a detached section.
     */
    JSONObject activeStats;

    // backup from persistent storage.
    private JSONObject statsRoot;
    /**
     * Maps each package name to an array of entries waiting to be uploaded.
     */
    private JSONObject uploadStats;  // for upload
    private JSONObject collectStats;
    /**
     * Running per-package non-sponsored totals; recordUsage and addNonSponsoredDuration also use
     * this object as their monitor.
     */
    private JSONObject historyStats; // for non-spon stats

    long uploadIntervalMs = 30*1000L;
    long lastUploadTime = 0L;
    /**
     * Set true by uploadForPackage, and while it is true no further save task is submitted.
     */
    boolean uploadInProgress = false;
    /**
     * Cleared by sendUpload before a request starts; while it is false, flushStats does nothing.
     */
    boolean uploadEnabled = true;
    private PreferenceStore settings;
    private ExecutorService uploadExecutor;
    /**
     * Set by load and cleared by disable; it gates uploadForPackage and syncCampaigns.
     */
    private boolean initialized = false;
    CatalogManager catalogManager;
    TelephonyManager telephonyManager;
    NetworkStatsManager networkStatsManager;

    /**
     * Submits a save task only for a non-empty package that has an entry in the collect section,
     * and only while the class is loaded and no upload is already in progress.
     */
    public void uploadForPackage(String packageName) {
        if(!TextUtils.isEmpty(packageName) && initialized && !uploadInProgress) {
            synchronized (lock) {
                if(activeStats.has(packageName)) {
                    uploadInProgress = true;
                    uploadExecutor.submit(new UsageSaveTask(this, packageName));
                }
            }
        }
    }

    /**
     * Adds one traffic sample to the package's history totals. The kind is chosen from isWwan and
     * the VPN state: for example, Wi-Fi with the VPN not CONNECTED is WLAN_NONSPON, and mobile
     * with the VPN CONNECTED is WWAN_SPON. Nothing is saved here; the change persists at the next
     * saveStats.
     */
    void recordUsage(String packageName, long downlinkBytes, long uplinkBytes, boolean isWwan, int campaignId, int contentId) throws JSONException {
        MetricsTracker.NetworkKind connectionType;

        if (isWwan) {
            connectionType = com.meltario.vpn.control.VpnFacade.getConnectionState() != VpnState.CONNECTED ?
                    MetricsTracker.NetworkKind.WWAN_NONSPON : MetricsTracker.NetworkKind.WWAN_SPON;
        }
        else {
            connectionType = com.meltario.vpn.control.VpnFacade.getConnectionState() != VpnState.CONNECTED ?
                    MetricsTracker.NetworkKind.WLAN_NONSPON : MetricsTracker.NetworkKind.WLAN_SPON;
        }

        synchronized (historyStats) {

            JSONObject packStats = historyStats.optJSONObject(packageName);

            if(packStats == null) {
                packStats = new JSONObject();
                historyStats.put(packageName, packStats);
            }

            // The campaign and content ids are overwritten on every call, so they hold the values
            // from the latest sample.
            packStats.put(CampaignKey.campaignId.toString(), campaignId);
            packStats.put(CampaignKey.contentId.toString(), contentId);

            long usageBytes = downlinkBytes + uplinkBytes;
            // optLong gives 0 for a missing key, so the first sample starts the total at its own
            // size; 1000 down plus 200 up on a previous total of 5000 gives 6200.
            long totalUsage = packStats.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString()) + usageBytes;
            packStats.put(MetricsTracker.EventParam.totalNonSponUsage.toString(), totalUsage);

            // Bytes for each connection kind go in a sub-object keyed by the kind's string, which
            // getNonSponUsage later reads.
            JSONObject usageObj = packStats.optJSONObject(connectionType.toString());
            if (usageObj == null) {
                usageObj = new JSONObject();
                packStats.put(connectionType.toString(), usageObj);
            }
            long prevUsage = usageObj.optLong(NonSponsoredStatKey.nonspon_usage.toString());
            usageObj.put(NonSponsoredStatKey.nonspon_usage.toString(), usageBytes + prevUsage);

        }

    }

    public void init(Context context) {
        this.context = context;
        // Below API 23 both system services stay null.
        if (Build.VERSION.SDK_INT >= 23) {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            networkStatsManager = (NetworkStatsManager) this.context.getSystemService(Context.NETWORK_STATS_SERVICE);
        }
        // A single-thread executor, so save and sync tasks run one at a time in the order they
        // were submitted.
        uploadExecutor = Executors.newSingleThreadExecutor();
        settings = Injector.get(PreferenceStore.class);
        catalogManager = Injector.get(CatalogManager.class);
    }

    public void load() {
        // The whole stored tree is read, including other users' objects; only the current user's
        // object is used below.
        String nonSponsoredStatsJson = settings.getString(PreferenceKey.NON_SPONSORED_STATS, true);
        String username = settings.getString(PreferenceKey.APP_USER_ID, true);
        FileLogger.logInfo(TAG,"loading nonSponsored stats for: "+username);

        JSONObject rootObject = null;
        JSONObject userStatsObj = null;

        JSONObject uploadObj = null;
        JSONObject collectObj = null;
        JSONObject historyObj = null;
        try {
            // With nothing stored, a fresh root is made; the user object looked up in it is null,
            // so initStatsFor creates every section.
            if (TextUtils.isEmpty(nonSponsoredStatsJson)) {
                rootObject = new JSONObject();
                userStatsObj = rootObject.optJSONObject(username);
            } else {
                // Malformed stored JSON throws here. The exception is printed and initStatsFor is
                // skipped, but initialized is still set, and the section fields keep their earlier
                // values.
                rootObject = new JSONObject(nonSponsoredStatsJson);
                userStatsObj = rootObject.optJSONObject(username);
                if (userStatsObj != null) {
                    uploadObj = userStatsObj.optJSONObject(UploadSectionKey.Upload.toString());
                    collectObj = userStatsObj.optJSONObject(UploadSectionKey.collect.toString());
                    historyObj = userStatsObj.optJSONObject(UploadSectionKey.total_nonspon_stats.toString());
                }
            }
            initStatsFor(username, rootObject, userStatsObj, uploadObj, collectObj, historyObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initialized = true;

    }

    /**
     * Any missing section is created and attached to its parent, so later writes into a section
     * object become part of statsRoot and are written by saveStats. The user object is handled
     * first because the sections attach to it.
     */
    private void initStatsFor(String username, JSONObject rootObject, JSONObject userStatsObj, JSONObject uploadObj,
                              JSONObject collectObj, JSONObject historyObj) throws JSONException {
        if(userStatsObj == null) {
            userStatsObj = new JSONObject();
            rootObject.put(username, userStatsObj);
        }

        if(uploadObj == null) {
            uploadObj = new JSONObject();
            userStatsObj.put(UploadSectionKey.Upload.toString(), uploadObj);
        }

        if(collectObj == null) {
            collectObj = new JSONObject();
            userStatsObj.put(UploadSectionKey.collect.toString(), collectObj);
        }

        if(historyObj == null) {
            historyObj = new JSONObject();
            userStatsObj.put(UploadSectionKey.total_nonspon_stats.toString(), historyObj);
        }


        statsRoot = rootObject;
        // collectStats holds the user's whole object rather than the collect section; flushStats
        // puts replacement sections into it.
        collectStats = userStatsObj;
        uploadStats = uploadObj;
        activeStats = collectObj;
        historyStats = historyObj;
    }

    public void disable() {
        // The flag is cleared before saving, so no further sync or upload is queued after this
        // point.
        initialized = false;
        saveStats();
    }

    public void syncCampaigns(Map<String, CatalogManager.RewardInfo> packageToRewardInfo) {
        // Runs on the upload executor, after any task already submitted.
        if(initialized)
            uploadExecutor.submit(new UsageUpdateTask(this, packageToRewardInfo));
    }

    public void saveStats() {
        // Writes the whole tree, all users included, as one string. It needs load to have run,
        // because statsRoot is null before then.
        settings.putString(PreferenceKey.NON_SPONSORED_STATS, statsRoot.toString(), true);
    }

    void queueForUpload(Set<String> packageNames) throws JSONException {
        for (String packageName: packageNames) {
            // Appends the package's current collect entry to its upload array; the put afterwards
            // attaches an array that was newly created.
            JSONArray array = uploadStats.optJSONArray(packageName);
            if(array == null) {
                array = new JSONArray();
            }
            array.put(activeStats.optJSONObject(packageName));
            uploadStats.put(packageName,array);
        }
    }

    /**
     * For each reward: a package with no entry gets a new active entry; an entry that is active,
     * or whose campaignId differs from the reward, is queued for upload and replaced; any other
     * entry is kept. For example, an inactive entry with the same campaignId is left as it is.
     */
    void updateActiveCampaigns(Set<String> packageNames, Map<String, CatalogManager.RewardInfo> packageToRewardInfo)
            throws JSONException {
        for (Map.Entry<String, CatalogManager.RewardInfo> entry : packageToRewardInfo.entrySet()) {
            JSONObject existingObj = activeStats.optJSONObject(entry.getKey());
            CatalogManager.RewardInfo reward = entry.getValue();
            if (existingObj == null) {
                // The continue skips the removal below, so packageNames ends up without the
                // packages that already had an entry, while packages given a fresh entry stay in
                // it.
                fillCampaignEntry(reward, new JSONObject(), entry.getKey(),false);
                continue;
            } else if (existingObj.optBoolean(CampaignKey.isActive.toString()) ||
                    existingObj.optInt(CampaignKey.campaignId.toString()) != reward.campaignId) {
                // move existing stats to be updated with the server.
                queueForUpload(Collections.singleton(entry.getKey()));
                // create a entry for the new campaign data.
                fillCampaignEntry(reward, new JSONObject(), entry.getKey(),false);
            }

            // mark the packages which stat has been initiated.
            packageNames.remove(entry.getKey());
        }
    }

    /**
     * Same matching as updateActiveCampaigns, but the replace test reads isHistory and new entries
     * are written as history.
     */
    void updateHistoryCampaigns(Set<String> packageNames, Map<String, CatalogManager.RewardInfo> packageToRewardInfo)
            throws JSONException {
        for (Map.Entry<String, CatalogManager.RewardInfo> entry : packageToRewardInfo.entrySet()) {
            JSONObject existingObj = activeStats.optJSONObject(entry.getKey());
            CatalogManager.RewardInfo reward = entry.getValue();
            if (existingObj == null) {
                // A new entry here is written as history, which means isActive and
                // isFreedataModeOn are false.
                fillCampaignEntry(reward, new JSONObject(), entry.getKey(),true);
                continue;
            } else if (existingObj.optBoolean(CampaignKey.isHistory.toString()) ||
                    existingObj.optInt(CampaignKey.campaignId.toString()) != reward.campaignId) {
                // The old entry is queued before being overwritten, so its counts still reach the
                // upload section.
                queueForUpload(Collections.singleton(entry.getKey()));
                // create a entry for the new campaign data.
                fillCampaignEntry(reward, new JSONObject(), entry.getKey(),true);
            }

            // mark the packages which stat has been initiated.
            packageNames.remove(entry.getKey());
        }
    }

    /**
     * Returns a new set copied from the collect keys, so changing the set leaves activeStats
     * untouched.
     */
    final Set<String> getPackageNames(){
        Set<String> packageNames = new HashSet<String>();
        Iterator iterator = activeStats.keys();
        while (iterator.hasNext())
            packageNames.add((String) iterator.next());
        return packageNames;
    }

    /**
     * Fills packStats and stores it in the collect section under packageName, replacing any entry
     * already there. purchaseId takes reward.sortOrder, and only for in-app rewards. isActive and
     * isHistory are always opposite values.
     */
    private void fillCampaignEntry(CatalogManager.RewardInfo reward, JSONObject packStats, String packageName, boolean isHistory) throws JSONException {
        packStats.put(CampaignKey.campaignId.toString(), reward.campaignId);
        packStats.put(CampaignKey.contentId.toString(), reward.appId);
        packStats.put(CampaignKey.isInAppProduct.toString(), reward.inApp);
        if (reward.inApp) {
            packStats.put(CampaignKey.purchaseId.toString(), reward.sortOrder);
        }
        // Free-data mode is marked on only for active entries whose package PerAppVpnManager
        // allows through the VPN.
        packStats.put(CampaignKey.isFreedataModeOn.toString(), !isHistory && PerAppVpnManager.getInstance().isAllowedForVpn(packageName));
        packStats.put(CampaignKey.isActive.toString(), !isHistory);
        packStats.put(CampaignKey.isHistory.toString(), isHistory);
        activeStats.put(packageName, packStats);
    }

    public void flushStats() throws JSONException {
        JSONArray packageStats;
        String beforeUploadTempSnapshot = null;
        String dataToUpload = null;

        // Skipped entirely while a send is pending, that is, while uploadEnabled is false.
        if(uploadEnabled) {
            for (Iterator iter = activeStats.keys(); iter.hasNext(); ) {
                String packageName = (String) iter.next();
                packageStats = uploadStats.optJSONArray(packageName);
                JSONObject packStats = activeStats.optJSONObject(packageName);
                // Entries that are not active, history entries among them, are not queued, and the
                // collect section is replaced below, so they are dropped.
                if(!packStats.optBoolean(CampaignKey.isActive.toString()) || packStats == null)
                    continue;

                FileLogger.logInfo(TAG ,"cached entry for package: "+packageName +" = "+packStats.toString());

                JSONObject usageMode  = packStats.optJSONObject(UsageKey.wwan.toString());
                JSONObject usageModeVpn  = packStats.optJSONObject(UsageKey.wlan.toString());
                // An entry is queued only if its wwan or wlan sub-object has a positive uplink or
                // downlink count.
                if ((usageMode != null && (usageMode.optLong(UsageKey.uplinkBytes.toString()) > 0
                        || usageMode.optLong(UsageKey.downlinkBytes.toString()) > 0))
                        || (usageModeVpn != null && (usageModeVpn.optLong(UsageKey.uplinkBytes.toString()) > 0
                        || usageModeVpn.optLong(UsageKey.downlinkBytes.toString()) > 0))) {
                    if (packageStats == null) {
                        packageStats = new JSONArray();
                    }
                    packageStats.put(packStats);
                    uploadStats.put(packageName, packageStats);
                }
            }

            // Enforce only fresh data for upload by discarding already uploaded data
            activeStats = new JSONObject();
            // The replacement section is put back under "collect" so that statsRoot holds the new,
            // empty object.
            collectStats.put(UploadSectionKey.collect.toString(), activeStats);

        // if there are stats in uploadQueue
            if(uploadStats.length() > 0) {
                // The payload is built from the queue before the queue is reset. If no queued
                // entry has positive bytes, the payload is null, the queue is still cleared, and
                // nothing is sent.
                String nonSponsoredStatsToBeUploaded = buildUploadPayload(uploadStats);
                // The snapshot is the only copy of the queued entries after the reset, and it is
                // handed to the request callback for restoreFromBackup.
                beforeUploadTempSnapshot = uploadStats.toString();
                uploadStats = new JSONObject();
                collectStats.put(UploadSectionKey.Upload.toString(), uploadStats);
                dataToUpload = nonSponsoredStatsToBeUploaded;
            }

            // The emptied sections are saved before the send starts, so storage already holds them
            // while the request is pending.
            saveStats();
            if(!TextUtils.isEmpty(dataToUpload)) {
                FileLogger.logInfo(TAG,"uploaded json");
                sendUpload(dataToUpload,beforeUploadTempSnapshot);
            }
        }
    }

    private void sendUpload(String dataToUpload, String beforeUploadTempSnapshot) {
        // Blocks further flushes. Only the InterruptedException path in this method sets the flag
        // back to true.
        uploadEnabled = false;
        try {
            // The callback gets the current activity's dialog manager when an activity is set and
            // null otherwise, together with the snapshot of the queue.
            WebApiRequests.setUsageStats(new SponsoredRequestCallback(this, null,
                            BaseFreewayApplicationLib.currentActivity != null
                                    ? BaseFreewayApplicationLib.currentActivity.dialogManager : null,
                            BaseFreewayApplicationLib.currentActivity, true, beforeUploadTempSnapshot),
                    dataToUpload,
                    new WebApiRequests.RequestOptions(settings, false, false), true);
        } catch (InterruptedException e) {
            uploadEnabled = true;
            e.printStackTrace();
        }
    }

    /**
     * Merges a snapshot back into the current queue by appending its entries after those queued
     * since. A snapshot of {"a":[e1]} merged into {"a":[e2]} gives {"a":[e2,e1]}. A malformed
     * snapshot is printed, nothing is merged, and the tree is still saved.
     */
    void restoreFromBackup(String beforeUploadTempSnapshot) {

        FileLogger.logInfo(TAG ," backupIncaseOfFail: "+beforeUploadTempSnapshot );
        // in-case of any failure, push the backup to uploadStats object so that it can be uploaded again.
        FileLogger.logInfo(TAG ," mNonSponsoredToBeUploadedStatsObj : "+uploadStats.toString());
            synchronized (uploadStats) {

                try {
                    JSONObject backupJsonObject = new JSONObject(beforeUploadTempSnapshot);
                    for (Iterator iter = backupJsonObject.keys(); iter.hasNext(); ) {
                        String packageName = (String) iter.next();
                        JSONArray existingEntries = backupJsonObject.optJSONArray(packageName);
                        // if there are existing collected stats for this package going to upload
                        if (existingEntries != null && existingEntries.length() > 0) {

                            // get existing uploadStats entries for the same packageName.
                            JSONArray packageStats = uploadStats.optJSONArray(packageName);
                            // if there isn't any existing entries for the packageName
                            // create a new JSONArray to hold them.
                            if (packageStats == null) {
                                packageStats = new JSONArray();
                                uploadStats.put(packageName, packageStats);
                            }
                            // add the existing entries of that packageName into
                            // the tobeupload entries.
                            for (int i = 0; i < existingEntries.length(); i++) {
                                packageStats.put(existingEntries.optJSONObject(i));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                saveStats();
            }


    }

    /**
     * Folds every queued entry into two arrays, one for wwan bytes and one for wlan bytes, each
     * grouped by campaign. The result has the form
     * {"campaignUsage":{"nonSponsoredUsage":{"wwan":[...],"wlan":[...]}},"token":...}. It returns
     * null when both arrays are empty, or when a JSONException occurs, for example when
     * getJSONObject meets an element that is not an object.
     */
    private String buildUploadPayload(JSONObject obj) {

        JSONArray packageStats;
        String json = null;
        JSONArray wwanJSONArray = new JSONArray();
        JSONArray wlanJSONArray = new JSONArray();
        JSONObject json2;
        JSONObject dataToUpload = new JSONObject();
        JSONObject rootUsage = new JSONObject();
        try {
            for (Iterator iter = obj.keys(); iter.hasNext(); ) {
                String packageName = (String) iter.next();
                packageStats = obj.optJSONArray(packageName);
                if (packageStats != null && packageStats.length() > 0) {
                    int uploadEntryCount = packageStats.length();
                    for (int count = 0; count < uploadEntryCount; count++) {
                        JSONObject stats = packageStats.getJSONObject(count);
                        if (stats != null) {
                            final JSONObject mobile = stats.optJSONObject(UsageKey.wwan.toString());
                            final JSONObject wlan = stats.optJSONObject(UsageKey.wlan.toString());

                            if ((mobile != null && (mobile.optLong(UsageKey.uplinkBytes.toString()) > 0
                                    || mobile.optLong(UsageKey.downlinkBytes.toString()) > 0))) {
                                // A single entry can count toward both arrays when it has both
                                // wwan and wlan traffic.
                                wwanJSONArray = accumulateUsage(wwanJSONArray, stats, mobile);
                            }
                            if ((wlan != null && (wlan.optLong(UsageKey.uplinkBytes.toString()) > 0
                                    || wlan.optLong(UsageKey.downlinkBytes.toString()) > 0))) {

                                wlanJSONArray = accumulateUsage(wlanJSONArray, stats, wlan);
                            }
                        }
                    }
                }
            }

            if (wwanJSONArray.length() > 0 || wlanJSONArray.length() > 0) {
                json2 = new JSONObject();
                json2.put(UsageKey.wwan.toString(), wwanJSONArray);
                json2.put(UsageKey.wlan.toString(), wlanJSONArray);
                rootUsage.put(UsageKey.nonSponsoredUsage.toString(), json2);
                dataToUpload.put(UsageKey.campaignUsage.toString(), rootUsage);
                dataToUpload.put(UsageKey.token.toString(),
                        settings.getString(
                                PreferenceStore.PreferenceKey.APP_AUTH_TOKEN,
                                true
                        )
                );
                json = dataToUpload.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Finds the grouped object whose campaignId and purchaseId match the entry; optInt gives 0 for
     * a missing key, so non-in-app entries of the same campaign share one object. The parameter
     * named mobile receives the wlan sub-object too. The passed array is changed in place and then
     * returned.
     */
    private JSONArray accumulateUsage(JSONArray accumulatedArray, JSONObject stats, JSONObject mobile) throws JSONException {
        JSONObject contentObject;
        JSONObject arrayObj = null;
        int arrayIndex = 0;
        // If same object is found output the object
        for (; arrayIndex < accumulatedArray.length(); arrayIndex++) {
            contentObject = accumulatedArray.optJSONObject(arrayIndex);
            if (contentObject != null && contentObject.optInt(CampaignKey.campaignId.toString()) ==
                    stats.optInt(CampaignKey.campaignId.toString()) &&
                    contentObject.optInt(CampaignKey.purchaseId.toString()) ==
                            stats.optInt(CampaignKey.purchaseId.toString())) {
                arrayObj = contentObject;
                break;
            }

        }

        if (arrayObj == null) {
            // else create a new array and copy the object information and copy the information
            arrayObj = new JSONObject();
            arrayObj.put(CampaignKey.campaignId.toString(), stats.optInt(CampaignKey.campaignId.toString()));
            if (stats.optBoolean(CampaignKey.isInAppProduct.toString())) {
                arrayObj.put(CampaignKey.purchaseId.toString(), stats.optInt(CampaignKey.purchaseId.toString()));
            }
            // The timestamp comes from the first entry that creates the group; later entries in
            // the same group leave it unchanged.
            arrayObj.put(UsageKey.timestamp.toString(), stats.optString(UsageKey.timestamp.toString()));
            accumulatedArray.put(arrayObj);
        }

        JSONObject usageObj = arrayObj.optJSONObject(UsageKey.usage.toString());
        if (usageObj == null) {
            usageObj = new JSONObject();
            arrayObj.put(UsageKey.usage.toString(), usageObj);
        }
        // Usage inside a group is keyed by the entry's contentId string. Two entries for campaign
        // 7 and content 42 with 100 and 300 downlink bytes give {"42":{"downlinkBytes":400}},
        // together with the summed uplink bytes.
        JSONObject packageObj = usageObj.optJSONObject(stats.optString(CampaignKey.contentId.toString()));
        if (packageObj == null) {
            packageObj = new JSONObject();
            usageObj.put(stats.optString(CampaignKey.contentId.toString()), packageObj);
        }
        packageObj.put(UsageKey.downlinkBytes.toString(),
                packageObj.optLong(UsageKey.downlinkBytes.toString()) + mobile.optLong(UsageKey.downlinkBytes.toString()));
        packageObj.put(UsageKey.uplinkBytes.toString(),
                packageObj.optLong(UsageKey.uplinkBytes.toString()) + mobile.optLong(UsageKey.uplinkBytes.toString()));
        return accumulatedArray;
    }

    /**
     * Adds duration both to the package's overall total and to the total for the connection kind.
     * With 40 already stored and 20 added, both totals go up by 20. Unlike recordUsage, this
     * method saves immediately.
     */
    public void addNonSponsoredDuration(String packageName, MetricsTracker.NetworkKind connectionType, long duration) throws JSONException {

        synchronized (historyStats) {

            JSONObject packStats = historyStats.optJSONObject(packageName);

            if (packStats == null) {
                packStats = new JSONObject();
                historyStats.put(packageName, packStats);
            }

            long durationTillNow = packStats.optLong(NonSponsoredStatKey.total_nonsponsored_duration.toString()) + duration;
            packStats.put(NonSponsoredStatKey.total_nonsponsored_duration.toString(), durationTillNow);

            JSONObject durationObj = packStats.optJSONObject(connectionType.toString());
            if (durationObj == null) {
                durationObj = new JSONObject();
                packStats.put(connectionType.toString(), durationObj);
            }

            long prevDuration = durationObj.optLong(NonSponsoredStatKey.nonspon_duration.toString());
            durationObj.put(NonSponsoredStatKey.nonspon_duration.toString(), duration + prevDuration);
            saveStats();
        }
    }

    /**
     * Reads without taking the historyStats lock, and returns 0 when the package or the kind has
     * no entry.
     */
    public long getNonSponDurationForType(String packageName, MetricsTracker.NetworkKind connectionType) {
        long nonsponsoredDuration = 0L;
        JSONObject packStats = historyStats.optJSONObject(packageName);
        if (packStats != null) {
            JSONObject durationObj = packStats.optJSONObject(connectionType.toString());
            if (durationObj != null) {
                nonsponsoredDuration = durationObj.optLong(NonSponsoredStatKey.nonspon_duration.toString());
            }
        }
        FileLogger.logInfo(TAG, packageName + " totalModeNonSponDuration: " + nonsponsoredDuration + " connection_type: " + connectionType.toString());
        return nonsponsoredDuration;
    }

    /**
     * Returns 0 when the package has no history entry.
     */
    public long getTotalNonSponDuration(String packageName) {
        long nonsponsoredDuration = 0L;
        JSONObject packStats = historyStats.optJSONObject(packageName);
        if (packStats != null) {
            nonsponsoredDuration = packStats.optLong(NonSponsoredStatKey.total_nonsponsored_duration.toString());
        }
        FileLogger.logInfo(TAG, packageName + " totalNonSponDuration: " + nonsponsoredDuration);
        return nonsponsoredDuration;
    }

    /**
     * Returns the campaign id from the latest recordUsage sample, or 0 when the package has no
     * entry.
     */
    public int getCampaignId(String packageName) {
        JSONObject packStats = historyStats.optJSONObject(packageName);
        return packStats == null ? 0 : packStats.optInt(CampaignKey.campaignId.toString());
    }

    public int getContentId(String packageName) {
        JSONObject packStats = historyStats.optJSONObject(packageName);
        return packStats == null ? 0 : packStats.optInt(CampaignKey.contentId.toString());
    }

    /**
     * Reads the byte count that recordUsage stores under the kind's sub-object, despite the local
     * variable's name.
     */
    public long getNonSponUsage(String packageName, MetricsTracker.NetworkKind connectionType) {
        long nonsponsoredDuration = 0L;
        JSONObject packStats = historyStats.optJSONObject(packageName);
        if (packStats != null) {
            JSONObject durationObj = packStats.optJSONObject(connectionType.toString());
            if (durationObj != null) {
                nonsponsoredDuration = durationObj.optLong(NonSponsoredStatKey.nonspon_usage.toString());
            }
        }
        return nonsponsoredDuration;
    }

    public long getTotalNonSponUsage(String packageName) {
        JSONObject packStats = historyStats.optJSONObject(packageName);
        return packStats == null ? 0 : packStats.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString());
    }

    public boolean hasStats(String packageName) {
        // isNull is true for a missing key as well as for a JSON null, and in both cases this
        // returns false.
        return !historyStats.isNull(packageName);
    }
}
