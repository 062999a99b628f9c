/*
 * Collects per-feed network usage records, keeps them in memory and in the preference store so
 * they survive restarts, and periodically uploads them as one aggregated JSON payload. recordFeeds
 * appends raw records under their feed id. start loads any persisted records and schedules
 * UploadTask at a fixed interval, and flush runs the same task on the calling thread. UploadTask
 * snapshots and clears the pending records under lock, then groups them by network info, usage
 * type and cell with byte counts summed. On a failed upload it merges the snapshot back, so those
 * records are retried on the next run.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.meltario.freewaysdk.android.StatsManager.STAT_TYPE;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.freewaysdk.android.web.SdkWebApi;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsUploader {

    private static final String logTag =
        LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils.decryptHexString(""));

    /**
     * Indexed by the ordinal stored in each record, so the order of the UsageType constants must
     * match records already persisted.
     */
    private static UsageType[] usageTypes = UsageType.values();
    /**
     * Same ordinal lookup for network types: records store networkType.ordinal() and
     * buildUsagePayload maps it back through this array.
     */
    private static STAT_TYPE[] networkTypes;

    static {
        networkTypes = StatsManager.STAT_TYPE.values();
    }

    /**
     * One usage sample for a feed; recordFeeds copies its fields into a JSON record.
     */
    public static class Feed implements Serializable {
        final STAT_TYPE networkType;
        final long inBytes;
        final long outBytes;
        final String timeStamp;
        final boolean isRoaming;
        final String networkMcc;
        final String networkMnc;
        final String carrierName;
        final String cellId;
        final String locationArea;
        final UsageType usageType;
        final String feedId;


        public Feed(STAT_TYPE networkType, long inBytes, long outBytes, String timeStamp, boolean isRoaming, String networkMcc, String networkMnc, String cellId, String locationArea, int usageType, String carrierName, String feedId) {
            this.networkType = networkType;
            this.inBytes = inBytes;
            this.outBytes = outBytes;
            this.timeStamp = timeStamp;
            this.isRoaming = isRoaming;
            this.networkMcc = networkMcc;
            this.networkMnc = networkMnc;
            this.carrierName = carrierName;
            this.cellId = cellId;
            this.locationArea = locationArea;
            // usageType must be 0, 1 or 2 (SPONSORED, DIRECT_SPONSORED, NON_SPONSORED); any other
            // value throws ArrayIndexOutOfBoundsException.
            this.usageType = usageTypes[usageType];
            this.feedId = feedId;
        }

    }

    /**
     * Each key names the array, inside an upload entry, that holds usage of that kind.
     */
    private enum UsageType {
        SPONSORED("sponsoredUsage"),
        DIRECT_SPONSORED("directSponsoredUsage"),
        NON_SPONSORED("nonSponsoredUsage");

        private String usageKey;

        private UsageType(String key) {
            this.usageKey = key;
        }

        public String getUsageKey() {
            return usageKey;
        }
    }

    private final StatsManager statsManager;
    private ScheduledFuture<?> flushFuture;
    private ScheduledExecutorService scheduler;
    private int intervalSeconds;
    private DirectExecutor directExecutor;
    /**
     * Shape is feedId -> {"feeds": [record, ...]}; read and changed under lock in recordFeeds,
     * mergeSavedStats and UploadTask, and replaced wholesale by loadStats and resetStats.
     */
    private JSONObject pendingStats = new JSONObject();
    private LinkedHashMap<String, Integer> feedUsageIndex = new LinkedHashMap<String, Integer>();
    /**
     * Guards pendingStats while records are added, merged back or snapshotted for upload.
     */
    private final Object lock = new Object();
    private final Context context;

    public StatsUploader(Context context, StatsManager statsManager) {
        this.statsManager = statsManager;
        this.context = context;
        // Single thread, so scheduled uploads never overlap each other.
        scheduler = Executors.newScheduledThreadPool(1);
        directExecutor = new DirectExecutor();
    }

    /**
     * Turns pending records into the upload shape: feedId -> array of entries, each holding a
     * statsInfo network description and three usage arrays keyed by cell. Returns null when stats
     * has no feed ids, which makes buildPayload return null too.
     */
    private JSONObject buildUsagePayload(JSONObject stats) throws JSONException {

        JSONObject usagePayload = null;
        Iterator<String> feedIds = stats.keys();

        while (feedIds.hasNext()) {

            if(usagePayload==null)
                usagePayload = new JSONObject();

            String feedId = feedIds.next();

            JSONArray feedStats = stats.getJSONObject(feedId).getJSONArray("feeds");

            JSONArray feedPayload = new JSONArray();

            for (int i = 0; i < feedStats.length(); i++) {

                JSONObject feedObj = feedStats.getJSONObject(i);

                // Missing ordinals default to 0, the first constant of each enum.
                STAT_TYPE networkType = networkTypes[feedObj.optInt("networkType")];
                int networkMcc = feedObj.optInt("", -1);
                int networkMnc = feedObj.optInt("", -1);
                boolean isRoaming = feedObj.optBoolean("isRoaming", false);
                int networkMcc2 = feedObj.optInt("networkMcc", networkMcc);
                int networkMnc2 = feedObj.optInt("networkMNc", networkMnc);
                UsageType usageType = usageTypes[feedObj.optInt("usageType")];
                String cellid = feedObj.optString("");
                long inBytes = feedObj.optLong("inBytes", 0);
                long outBytes = feedObj.optLong("outBytes", 0);
                String timeStamp = feedObj.optString("timeStamp");

                boolean found = false;
                JSONObject statsInfo = null;

                JSONObject networkInfo = new JSONObject();
                // Built the same way for every record, so identical network details give identical
                // strings and the match below can compare by toString.
                putNetworkInfo(networkInfo, networkType, networkMcc, networkMnc, networkMcc2, networkMnc2, isRoaming);

                // Feeds with identical network info share one entry
                for (int j = 0; j < feedPayload.length(); j++) {
                    JSONObject obj = feedPayload.optJSONObject(j);

                    if (obj != null) {
                        JSONObject statsInfoObj = obj.optJSONObject("statsInfo");
                        if (statsInfoObj != null) {
                            String currentInfo = statsInfoObj.toString();
                            if (!TextUtils.isEmpty(currentInfo) && currentInfo.equals(networkInfo.toString())) {
                                found = true;
                                statsInfo = obj;
                                break;
                            }
                        }

                    }
                }

                // A new entry starts with all three usage arrays empty, so every key is present.
                if (!found) {
                    statsInfo = new JSONObject();
                    statsInfo.put("statsInfo", networkInfo);
                    feedPayload.put(statsInfo);
                    statsInfo.put(UsageType.SPONSORED.getUsageKey(), new JSONArray());
                    statsInfo.put(UsageType.NON_SPONSORED.getUsageKey(), new JSONArray());
                    statsInfo.put(UsageType.DIRECT_SPONSORED.getUsageKey(), new JSONArray());

                }

                JSONArray usageArr = null;
                if (usageType == UsageType.SPONSORED) {
                    usageArr = statsInfo.optJSONArray("sponsoredUsage");
                } else if (usageType == UsageType.DIRECT_SPONSORED) {
                    usageArr = statsInfo.optJSONArray("directSponsoredUsage");
                } else if (usageType == UsageType.NON_SPONSORED) {
                    usageArr = statsInfo.optJSONArray("nonSponsoredUsage");
                }

                if (usageArr == null) {
                    usageArr = new JSONArray();
                    statsInfo.put(usageType.getUsageKey(), usageArr);
                }

                // Only the first object of each usage array is used; it maps a cell key to that
                // cell's usage list.
                JSONObject usageObj = usageArr.optJSONObject(0);
                if (usageObj == null) {
                    usageObj = new JSONObject();
                    usageArr.put(usageObj);
                }

                Iterator<String> cellids = usageObj.keys();
                JSONArray cellUsageArr = null;
                JSONObject cellUsageObj = null;
                boolean cellFound = false;
                while (cellids.hasNext()) {
                    if (TextUtils.equals(cellid, cellids.next())) {
                        cellFound = true;
                        cellUsageArr = usageObj.getJSONArray(cellid);
                        break;
                    }
                }

                if (!cellFound) {
                    cellUsageArr = new JSONArray();
                    usageObj.put(cellid, cellUsageArr);
                }

                // Sum earlier usage into a single entry per cell
                if (cellUsageArr.length() > 0) {
                    // Example: two records on the same network, usage type and cell, with 100/10
                    // bytes then 50/5 bytes. The first creates {inBytes 100, outBytes 10}; the
                    // second adds those to its own and overwrites the entry with 150/15.
                    for (int k = 0; k < cellUsageArr.length(); k++) {

                        JSONObject objX = cellUsageArr.optJSONObject(k);
                        if (objX != null) {
                            inBytes += objX.optLong("inBytes");
                            outBytes += objX.optLong("outBytes");
                        }
                    }

                    // Several entries collapse into one fresh entry holding the summed total; a
                    // single entry is updated in place.
                    if (cellUsageArr.length() > 1) {
                        cellUsageArr = new JSONArray();
                        usageObj.put(cellid, cellUsageArr);
                    } else {
                        cellUsageObj = cellUsageArr.optJSONObject(0);
                    }
                }

                if (cellUsageObj == null) {
                    cellUsageObj = new JSONObject();
                    cellUsageArr.put(cellUsageObj);
                }
                // The timestamp kept for a cell is that of the last record merged into it.
                cellUsageObj.put("inBytes", inBytes);
                cellUsageObj.put("outBytes", outBytes);
                cellUsageObj.put("timestamp", timeStamp);

            }

            // A feed whose record array is empty still gets an entry, with an empty array.
            usagePayload.put(feedId, feedPayload);


        }

        return usagePayload;
    }


    /**
     * Appends each non-null feed that has a non-empty feedId as a JSON record under
     * pendingStats[feedId].feeds, then persists the whole pending object once; a null list does
     * nothing. A failure on one feed, such as a null networkType or usageType, is logged and skips
     * only that feed.
     */
    public void recordFeeds(List<Feed> feeds) {

        if (feeds != null) {

            synchronized (lock) {

                for (Feed feed : feeds) {

                    if (feed != null) {

                        try {

                            if (!TextUtils.isEmpty(feed.feedId)) {

                                JSONObject feedObj = pendingStats.optJSONObject(feed.feedId);

                                if (feedObj == null) {
                                    feedObj = new JSONObject();
                                }

                                JSONArray feedStats = feedObj.optJSONArray("feeds");

                                if (feedStats == null) {
                                    feedStats = new JSONArray();
                                    feedObj.put("feeds", feedStats);
                                }

                                JSONObject payload = new JSONObject();
                                payload.put("inBytes", feed.inBytes);
                                payload.put("outBytes", feed.outBytes);
                                payload.put("timeStamp", feed.timeStamp);
                                payload.put("", feed.carrierName);
                                // Enums are stored by ordinal and read back through usageTypes and
                                // networkTypes.
                                payload.put("usageType", feed.usageType.ordinal());
                                payload.put("", feed.cellId);
                                payload.put("", feed.locationArea);
                                payload.put("networkType", feed.networkType.ordinal());
                                payload.put("isRoaming", feed.isRoaming);
                                payload.put("networkMcc", feed.networkMcc);
                                payload.put("networkMNc", feed.networkMnc);

                                feedStats.put(payload);
                                // Attaches a feed object created above; for an existing one it
                                // just puts the same object again.
                                pendingStats.put(feed.feedId, feedObj);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

                saveStats(pendingStats);

            }

        }

    }

    /**
     * Merges a JSON string of saved records into pendingStats and persists the result. Feed ids
     * missing from pendingStats are copied over whole. For ids present in both, a saved record is
     * appended only if its JSON text does not already appear in the pending feeds text, so merging
     * the same data twice adds nothing. Invalid JSON is logged, and pendingStats is still saved.
     */
    private void mergeSavedStats(String statsText) {

        if (!TextUtils.isEmpty(statsText)) {

            synchronized (lock) {

                try {
                    JSONObject stats = new JSONObject(statsText);

                    if (pendingStats == null) {
                        pendingStats = stats;
                    } else {

                        Iterator<String> original = stats.keys();

                        String key;

                        while (original.hasNext()) {
                            key = original.next();

                            boolean found = false;

                            Iterator<String> next = pendingStats.keys();
                            while (next.hasNext()) {
                                String pendingKey = next.next();
                                if (key.equals(pendingKey)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                JSONArray feeds = pendingStats.getJSONObject(key).getJSONArray("feeds");
                                String existing = "";
                                if (feeds != null) {
                                    existing = feeds.toString();
                                }

                                JSONArray newStats = stats.getJSONObject(key).getJSONArray("feeds");
                                for (int i = 0; i < newStats.length(); i++) {
                                    JSONObject orig = newStats.getJSONObject(i);
                                    // Example: pending holds record A and saved holds A and B; A's
                                    // text is found, so only B is appended.
                                    if (!existing.contains(orig.toString())) {
                                        feeds.put(orig);
                                    }
                                }
                            } else {
                                pendingStats.put(key, stats.get(key));
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                saveStats(pendingStats);

            }

        }

    }

    /**
     * Reads the interval, makes sure a live scheduler exists, and cancels any earlier schedule so
     * only one runs. It then loads persisted records and schedules uploads, with the first run one
     * interval from now.
     */
    public void start() {

        intervalSeconds = NetworkTimeouts.getIntervalSeconds();

        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        if (flushFuture != null) {
            flushFuture.cancel(true);
            flushFuture = null;
        }

        // Replaces pendingStats with the persisted object rather than merging into it.
        loadStats();

        flushFuture = scheduler.scheduleAtFixedRate(new UploadTask(), intervalSeconds, intervalSeconds, TimeUnit.SECONDS);

    }

    /**
     * Cancels with interruption and shuts the scheduler down, setting it to null so start creates
     * a new one. With flush set, a final upload runs on the calling thread.
     */
    public void stop(boolean flush) {

        if (flushFuture != null) {
            flushFuture.cancel(true);
        }

        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        if (flush) {
            flush();
        }

    }

    /**
     * Uploads synchronously on the caller's thread, then merges in whatever the preference store
     * holds and saves. A successful upload cleared the store at the snapshot. After a failure the
     * store already matches pendingStats, and the text check in mergeSavedStats keeps records from
     * doubling.
     */
    public void flush() {
        directExecutor.execute(new UploadTask());
        PreferenceStore preferences = Injector.get(PreferenceStore.class);
        String json = preferences.getString(PreferenceStore.PreferenceKey.SAVED_USAGE_STATS);
        mergeSavedStats(json);

        saveStats(pendingStats);
    }


    /**
     * WIFI is labelled WLAN and every other type WWAN, but only STAT_TYPE.WWAN adds the network
     * codes and roaming info.
     */
    private void putNetworkInfo(JSONObject networkInfo, STAT_TYPE networkType, int mcc, int mnc, int networkMcc, int networkMnc, boolean isRoaming) throws JSONException {

        if (networkInfo != null) {

            String connectionType = "WWAN";

            if (networkType == STAT_TYPE.WIFI) {
                connectionType = "WLAN";
            }

            networkInfo.put("connectionType", connectionType);

            if (networkType == STAT_TYPE.WWAN) {

                networkInfo.put("", mcc);
                networkInfo.put("", mnc);

                JSONObject roamingInfo = buildRoamingInfo(networkMcc, networkMnc, isRoaming);
                if (roamingInfo != null) {
                    networkInfo.put("roamingInfo", roamingInfo);
                }

            }

        }

    }


    /**
     * Returns null when not roaming, so putNetworkInfo leaves roaming info out.
     */
    private JSONObject buildRoamingInfo(int mcc, int mnc, boolean isRoaming) throws JSONException {

        JSONObject roaming = null;

        if (isRoaming) {
            roaming = new JSONObject();
            roaming.put("isRoaming", isRoaming);
            roaming.put("", mcc);
            roaming.put("", mnc);
        }

        return roaming;
    }

    /**
     * Keeps the snapshot being uploaded in a field so uploadStats and buildPayload can read it.
     */
    private class UploadTask implements Runnable {

        private JSONObject stats = null;

        @Override
        public void run() {

            synchronized (lock) {

                try {
                    // Deep copy via text. The pending data and its stored copy are then cleared
                    // inside the same lock, so records added during the upload land in a fresh
                    // object, apart from this snapshot.
                    stats = new JSONObject(pendingStats.toString());
                    resetStats();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Skips the network when there is nothing to send.
            if (stats != null && stats.keys().hasNext()) {

                boolean uploaded = uploadStats();

                if (!uploaded) {

                    Logger.debug(logTag, "");

                    // On a failed upload the snapshot is merged back into pendingStats, which may
                    // already hold newer records, and persisted so it is retried.
                    mergeSavedStats(stats == null ? null : stats.toString());
                    stats = new JSONObject();

                } else {
                    stats = new JSONObject();
                }

            }
        }


        /**
         * Returns true only for HTTP 200. Without an auth token no request is sent and eligibility
         * is reported; a 401 also reports eligibility. Other statuses and interruption are logged
         * and return false.
         */
        private boolean uploadStats() {

            PreferenceStore preferences = Injector.get(PreferenceStore.class);

            if (preferences.getString(PreferenceStore.PreferenceKey.AUTH_TOKEN) == null) {
                Logger.errorExtra(logTag, "", "uploadStats=>uploadStats api is not called due to accessToken null so going to send onAccessTokenExpired callback");
                statsManager.reportEligibility();
                return false;
            }

            int httpStatus = -1;
            String message = null;
            String request = null;

            try {

                try {
                    request = buildPayload(stats);
                    if (request != null) {
                        Logger.debugExtra(logTag, "", request.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                long start = System.currentTimeMillis();
                Result result = SdkWebApi.setUsageStats(request, true);
                long end = System.currentTimeMillis();

                if (result != null) {
                    // result.arg carries the HTTP status; httpStatus stays -1 if no result came
                    // back.
                    httpStatus = result.arg;
                }

                if (result != null && result.data != null && result.data.data != null) {
                    if (result.event != ResultListener.Event.SUCCESS) {
                        message = ((JSONObject) result.data.data).toString();
                    }
                }

                if (httpStatus == HttpURLConnection.HTTP_OK) {
                    return true;
                } else if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    statsManager.reportEligibility();
                }


            } catch (InterruptedException e) {
                if (e != null && e.getMessage() != null) {
                    message = e.getMessage();
                } else {
                    message = "exception is thrown";
                }

                Logger.printStackTrace(e);
            }

            if (httpStatus != HttpURLConnection.HTTP_OK) {
                Logger.errorExtra(logTag, "", "uploadStats=>uploadStats api is failed. request: " + request + " ,response: " + message + " , httpStatus " + httpStatus);
            }

            return false;
        }

        /**
         * Wraps the aggregated usage under a "usage" key; returns null when there is nothing to
         * aggregate.
         */
        private String buildPayload(JSONObject stats) throws JSONException {
            String json = null;

            JSONObject usageStats = buildUsagePayload(stats);
            if (usageStats != null) {
                JSONObject payload = new JSONObject();
                payload.put("usage", usageStats);
                json = payload.toString();
            }

            return json;
        }


    }

    /**
     * Runs the task on the calling thread; flush uses it for a blocking upload.
     */
    private class DirectExecutor implements Executor {

        @Override
        public void execute(Runnable run) {
            run.run();
        }

    }

    /**
     * Writes the whole pending object as text under SAVED_USAGE_STATS; passing null stores null,
     * which is how resetStats clears it.
     */
    private void saveStats(JSONObject jsonStats) {

        PreferenceStore preferences = Injector.get(PreferenceStore.class);
        preferences.setString(PreferenceStore.PreferenceKey.SAVED_USAGE_STATS, jsonStats == null ? null : jsonStats.toString());

    }

    private void loadStats() {

        PreferenceStore preferences = Injector.get(PreferenceStore.class);
        String text = preferences.getString(PreferenceStore.PreferenceKey.SAVED_USAGE_STATS);
        if (!TextUtils.isEmpty(text)) {
            try {
                // Invalid saved text is logged, and the current pendingStats is left unchanged.
                pendingStats = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called only from UploadTask.run under lock; clears both the in-memory records and the stored
     * copy.
     */
    private void resetStats() {
        pendingStats = new JSONObject();
        saveStats(null);
    }


}
