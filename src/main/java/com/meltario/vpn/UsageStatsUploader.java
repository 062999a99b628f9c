/*
 * Collects per-app usage feeds in memory, batches their sponsored entries into a JSON upload and
 * keeps unsent feeds on disk between runs. Feeds enter through addFeed. scheduleUploads first
 * submits PendingFeedsLoader to read the private pending_usage_feeds file, then runs an UploadTask
 * at a fixed rate on a one-thread scheduler, while uploadNow runs one on the caller's thread. An
 * UploadTask drains pendingFeeds under lock, posts the payload through WebApiClient and puts the
 * batch back on failure. shutdown and uploadNow write whatever is still pending to the file and
 * clear the list.
 */
package com.meltario.vpn;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.d.core.net.Result;
import com.d.a.a.AppUtils;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.vpn.api.WebApiClient;
import com.meltario.vpn.eligibility.VpnSettings;
import com.meltario.vpn.usage.UsageRecord;
import com.meltario.vpn.usage.UsageStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageStatsUploader {

    static final String logTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "FreewayStatsUploader");

    final Context context;
    /**
     * Shared across threads by addFeed, PendingFeedsLoader, UploadTask and savePendingFeeds. The
     * copy-on-write list lets iteration run without the lock, but addFeed and the batch drain
     * still take lock to stay atomic.
     */
    final List<UsageFeed> pendingFeeds = new CopyOnWriteArrayList<UsageFeed>();
    /**
     * Seconds between periodic uploads and also the delay before the first one; read only when
     * scheduleUploads runs.
     */
    private int uploadIntervalSeconds = VpnSettings.timeoutSeconds;
    private final Object lock = new Object();
    private SynchronousExecutor directExecutor;
    private ScheduledExecutorService scheduler;
    /**
     * One loader instance is reused, and each scheduleUploads call submits it again.
     */
    private final Runnable loadTask = new PendingFeedsLoader(this);
    /**
     * Handle of the current periodic UploadTask, cancelled when uploads are rescheduled.
     */
    private ScheduledFuture<?> uploadFuture;

    public UsageStatsUploader(Context context) {
        this.context = context;
        scheduler = Executors.newScheduledThreadPool(1);
        directExecutor = new SynchronousExecutor();
    }

    /**
     * Merges feed into the first pending feed when both share timestamp, type, appId, deviceId,
     * appName and collectNonSponsored, compared as one concatenated string ignoring case;
     * otherwise appends it. Example: with pending [A, B], a new feed matching B is appended as a
     * third feed, not merged into B.
     */
    public void addFeed(final UsageFeed feed) {
        synchronized (this.lock) {
            boolean merged = false;
            String key = feed.timestamp + feed.type + feed.appId + feed.deviceId +
                    feed.appName + feed.collectNonSponsored;
            // Only the first pending feed is compared with the new one.
            Iterator<UsageFeed> iterator = pendingFeeds.iterator();
            if (iterator.hasNext()) {
                UsageFeed pendingFeed = iterator.next();
                String pendingFeedKey = pendingFeed.timestamp + pendingFeed.type +
                        pendingFeed.appId + pendingFeed.deviceId + pendingFeed.appName +
                        pendingFeed.collectNonSponsored;
                if (pendingFeedKey.equalsIgnoreCase(key)) {
                    for (UsageEntry entry : feed.usageEntries) {
                        pendingFeed.usageEntries.add(entry);
                    }
                    merged = true;
                }
            }
            if (!merged) {
                pendingFeeds.add(feed);
            }
        }
    }

    /**
     * Restarts the upload cycle: recreates the scheduler if shutdown cleared it, cancels the
     * previous periodic task with interruption, queues the disk loader, then schedules a fresh
     * UploadTask. The one-thread scheduler runs the loader before the first upload, which starts
     * one interval later; with 60 seconds, uploads run at 60, 120, 180 seconds and so on.
     */
    public void scheduleUploads() {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        if (uploadFuture != null) {
            uploadFuture.cancel(true);
            uploadFuture = null;
        }
        scheduler.submit(loadTask);
        // scheduleAtFixedRate throws IllegalArgumentException for an interval of zero or less.
        uploadFuture = scheduler.scheduleAtFixedRate(new UploadTask(),
                uploadIntervalSeconds, uploadIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Takes effect at once by rescheduling, which also reloads the pending file.
     */
    public void setUploadInterval(int uploadIntervalSeconds) {
        this.uploadIntervalSeconds = uploadIntervalSeconds;
        scheduleUploads();
    }

    /**
     * Clears the field before stopping so that a later scheduleUploads builds a new scheduler.
     * Executor shutdown stops the periodic upload and allows up to ten seconds for a running task.
     * The remaining feeds are then written to disk and dropped from memory.
     */
    public void shutdown() {
        ScheduledExecutorService executor = scheduler;
        scheduler = null;
        if (executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        savePendingFeeds();
    }

    /**
     * Runs one upload on the calling thread through directExecutor, including the network request.
     * It then persists whatever is still pending, such as a batch put back after a failed upload,
     * and clears it from memory.
     */
    public void uploadNow() {
        directExecutor.execute(new UploadTask());
        savePendingFeeds();
    }

    /**
     * Executor that runs each command directly on the caller's thread, so execute returns only
     * after the task finishes.
     */
    private class SynchronousExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

    /**
     * Hands the JSON the server returned with a successful upload to JsonEventDispatcher; a
     * missing body is ignored.
     */
    private void applyServerConfig(JSONObject serverConfig) {
        if (serverConfig != null) {
            JsonEventDispatcher.dispatch(serverConfig);
        }
    }

    /**
     * Serializes the whole pendingFeeds list into the app-private pending_usage_feeds file,
     * replacing earlier content, and empties the list only after the write succeeds. On any
     * exception the feeds stay in memory and the error is only logged.
     */
    private void savePendingFeeds() {
        FileOutputStream out = null;
        ObjectOutputStream objectOutput = null;
        try {
            out = context.openFileOutput("pending_usage_feeds", Context.MODE_PRIVATE);
            objectOutput = new ObjectOutputStream(out);
            objectOutput.writeObject(pendingFeeds);
            FileLogger.logInfo(logTag, "pending feeds saved Successfully");
            pendingFeeds.clear();
        } catch (Exception ex) {
            FileLogger.logException(ex);
        } finally {
            AppUtils.closeQuietly(out);
            AppUtils.closeQuietly(objectOutput);
        }
    }

    /**
     * One upload pass: moves all pending feeds into pendingBatch, sends them and puts them back on
     * failure. The scheduled instance is reused on every period, so the batch is cleared at the
     * end of each pass.
     */
    private class UploadTask implements Runnable {
        private final List<UsageFeed> pendingBatch = new ArrayList<UsageFeed>();

        @Override
        public void run() {
            // Without an auth token nothing is drained, so feeds wait for a later pass.
            if (TextUtils.isEmpty(VpnSettings.label)) {
                FileLogger.logInfo(logTag, "UploadFeedTask => Auth Token is Empty");
                return;
            }

            FileLogger.logInfo(logTag, "Total feeds to upload :" + pendingFeeds.size());
            // Draining under lock keeps addFeed from merging into a feed between the copy and the
            // clear.
            synchronized (lock) {
                pendingBatch.addAll(pendingFeeds);
                pendingFeeds.clear();
            }
            if (!pendingBatch.isEmpty()) {
                FileLogger.logInfo(logTag, "No need to get the ids from server.");
                boolean uploaded = uploadBatch();
                if (!uploaded) {
                    FileLogger.logInfo(logTag,
                            "Feeds upload failed. Adding feeds back to the feeds to upload list.");
                    // Failed feeds go to the end of the list, after any feeds added during the
                    // upload.
                    pendingFeeds.addAll(pendingBatch);
                }
                pendingBatch.clear();
            }
        }

        /**
         * Returns true only for HTTP 200. A batch with no sponsored entries builds a null payload
         * and also returns false, so its feeds return to pendingFeeds. A 401 posts token expiry
         * only when the label still equals the token used, so a token replaced during the request
         * is not reported expired.
         */
        private boolean uploadBatch() {
            try {
                String authToken = VpnSettings.label;
                if (TextUtils.isEmpty(authToken)) {
                    FileLogger.logInfo(logTag, "uploadStats => Auth Token is Empty");
                    return false;
                }

                String uploadPayload = buildPayload(authToken);
                // Logged before the empty check, so a null payload is logged as "null".
                FileLogger.logInfo(logTag, "Uploaded Json " + redactToken(uploadPayload));
                if (TextUtils.isEmpty(uploadPayload)) {
                    return false;
                }
                Result result = WebApiClient.sendUsageStats(uploadPayload);
                FileLogger.logInfo(logTag, "stats response: " + result.data);
                if (result.arg == 200) {
                    String uploadJson = "\n\n******************* Upload Json Starts ******************************\n\n" +
                            redactToken(uploadPayload);
                    uploadJson += "\n\n******************* Upload Json Ends ******************************\n\n";
                    appendDebugLog(uploadJson);
                    FileLogger.logInfo(logTag, "updateUsage success fully");
                    recordSponsoredUsage(uploadPayload, result.arg, true);
                    JSONObject serverConfig =
                            (result.data == null) ? null : (JSONObject) result.data.data;
                    applyServerConfig(serverConfig);
                    return true;
                } else if (result.arg == 401) {
                    if (TextUtils.equals(authToken, VpnSettings.label)) {
                        VpnSettings.postTokenExpired();
                    }
                }
                // Reached for every status other than 200, recording the upload as failed.
                recordSponsoredUsage(uploadPayload, result.arg, false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }

        /** Returns the payload without its auth token, for logging. */
        private String redactToken(String payload) {
            // Parses the payload, removes only the top-level token key and reserializes the rest.
            // Unparsable text yields null, and an empty or null payload is returned as is.
            if (TextUtils.isEmpty(payload)) {
                return payload;
            }
            try {
                JSONObject copy = new JSONObject(payload);
                copy.remove("token");
                return copy.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Builds {"campaignUsage":{"sponsoredUsage":[...]},"token":...} from the sponsored feeds
         * in pendingBatch, skipping non-sponsored ones. Entries are grouped by campaignId and
         * purchaseId, and each group's usage object sums bytes per usageId. Example with
         * hasPurchase set: entries (campaign 5, purchase 2, usage 9, 100 down, 20 up) and (5, 2,
         * 9, 50 down, 5 up) give one group with usage {"9":{downlinkBytes 150, uplinkBytes 25}}.
         */
        private String buildPayload(String authToken) {
            JSONObject json = new JSONObject();
            JSONObject campaignUsage = new JSONObject();
            JSONArray sponsoredArray = new JSONArray();
            JSONObject sponsored = null;
            JSONObject usageArray = null;
            try {
                for (UsageFeed feed : pendingBatch) {
                    if (feed.type == TrafficCategory.SPONSORED) {
                        for (UsageEntry entry : feed.usageEntries) {
                            sponsored = null;
                            // Linear search over the groups built so far for one with the same
                            // campaignId and purchaseId.
                            for (int ii = 0; ii < sponsoredArray.length(); ii++) {
                                JSONObject object = sponsoredArray.optJSONObject(ii);
                                if (object != null && !object.isNull("campaignId")) {
                                    if (object.optInt("campaignId") == entry.campaignId &&
                                            object.optInt("purchaseId") == entry.purchaseId) {
                                        sponsored = object;
                                        break;
                                    }
                                }
                            }
                            if (sponsored == null) {
                                sponsored = new JSONObject();
                                sponsored.put("campaignId", entry.campaignId);
                                // Without a purchase the key is left out and optInt then reads it
                                // as 0, so such a group only matches later entries whose
                                // purchaseId is 0.
                                if (entry.hasPurchase) {
                                    sponsored.put("purchaseId", entry.purchaseId);
                                }
                                // The group keeps the timestamp of the first feed that created it.
                                sponsored.put("timestamp", feed.timestamp);
                                sponsoredArray.put(sponsored);
                            }
                            usageArray = sponsored.optJSONObject("usage");
                            if (usageArray == null) {
                                usageArray = new JSONObject();
                            }
                            JSONObject usage = usageArray.optJSONObject(String.valueOf(entry.usageId));
                            if (usage == null) {
                                usage = new JSONObject();
                            }
                            // Running totals start from 0 when the key is missing, because optInt
                            // returns 0.
                            usage.put("downlinkBytes",
                                    (usage.optInt("downlinkBytes") + entry.downlinkBytes));
                            usage.put("uplinkBytes",
                                    (usage.optInt("uplinkBytes") + entry.uplinkBytes));
                            usageArray.put(String.valueOf(entry.usageId), usage);
                            sponsored.put("usage", usageArray);
                        }
                    }
                }
                campaignUsage.put("sponsoredUsage", sponsoredArray);
                json.put("campaignUsage", campaignUsage);
                json.put("token", authToken);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            // Null when there is no sponsored entry or a JSONException occurred; uploadBatch
            // treats null as nothing to send.
            return (sponsoredArray.length() > 0 && json != null) ? json.toString() : null;
        }
    }

    /**
     * One measurement for an app at a timestamp. The constructor classifies the traffic from
     * VpnSettings state and stores at most one UsageEntry; addFeed may later append entries from
     * matching feeds.
     */
    public static class UsageFeed implements Serializable {
        int campaignId = VpnSettings.getMaxValue();
        int productId = 0;
        List<UsageEntry> usageEntries = new ArrayList<UsageEntry>();
        boolean purchaseRequired;
        int purchaseCount;

        final String timestamp;
        final String appId;
        final String deviceId;
        final String appName;
        TrafficCategory type;
        final int contentId;
        final boolean collectNonSponsored;

        UsageFeed(int contentId, double downBytes, double upBytes, TrafficCategory trafficCategory,
                  String timestamp, String appId, String deviceId, String appName,
                  boolean collectNonSponsored) {
            this.contentId = contentId;
            // The initial type comes from the network state; the branches below can only raise it
            // to SPONSORED.
            this.type = VpnSettings.isNetworkActive() ? TrafficCategory.SPONSORED : TrafficCategory.NONSPONSORED;

            TrafficCategory trafficType = this.type;
            String idType = "contentId";
            // Lookup order: a contentId equal to the attempt count uses the current max and min.
            // Otherwise a positive contentId found in the port map resolves productId, then
            // campaignId through the id map. A positive contentId missing from the port map falls
            // back to the fixed session-map record. A contentId of zero or less keeps the
            // defaults.
            if (VpnSettings.getAttemptCount() == contentId) {
                this.campaignId = VpnSettings.getCurrentMax();
                this.productId = VpnSettings.getCurrentMin();
                this.type = TrafficCategory.SPONSORED;
                idType = "campaignId";
            } else if (contentId > 0) {
                Map<Integer, Integer> portIdMap = VpnSettings.getPortMap();
                if (portIdMap != null && portIdMap.containsKey(contentId)) {
                    productId = portIdMap.get(contentId);
                    Map<Integer, Integer> productIdMap = VpnSettings.getIdMap();
                    Map<Integer, Boolean> purchaseMap =
                            VpnSettings.getStatusMap();
                    Map<Integer, Integer> campaignIdMap =
                            VpnSettings.getValueMap();

                    // If the product has no campaign, productId is kept but campaignId and type
                    // stay at their defaults.
                    if (productIdMap != null && productIdMap.containsKey(productId)) {
                        campaignId = productIdMap.get(productId);
                        type = TrafficCategory.SPONSORED;
                        idType = "campaignId";
                        if (purchaseMap != null && purchaseMap.containsKey(campaignId)) {
                            this.purchaseRequired = purchaseMap.get(campaignId);
                        }
                        if (campaignIdMap != null && campaignIdMap.containsKey(campaignId)) {
                            purchaseCount = campaignIdMap.get(campaignId);
                        }
                    }
                } else {
                    Map<String, UsageRecord> feedMappings = VpnSettings.getSessionMap();
                    UsageRecord appUsageRecord = null;
                    if (feedMappings != null &&
                            feedMappings.containsKey("com.freeway.datapass.offer")) {
                        // This fallback fills campaignId, productId and purchaseRequired but
                        // leaves type unchanged.
                        appUsageRecord = feedMappings.get("com.freeway.datapass.offer");
                        if (appUsageRecord != null) {
                            this.campaignId = appUsageRecord.getCampaignId();
                            this.productId = appUsageRecord.getContentId();
                            this.purchaseRequired = true;
                            Map<Integer, Integer> campaignIdMap =
                                    VpnSettings.getValueMap();
                            if (campaignIdMap != null &&
                                    campaignIdMap.containsKey(this.campaignId)) {
                                purchaseCount = campaignIdMap.get(this.campaignId);
                            }
                        }
                    }
                    idType = "contentId";
                }
            }
            this.timestamp = timestamp;
            this.appId = appId;
            this.deviceId = deviceId;
            this.appName = appName;
            this.collectNonSponsored = collectNonSponsored;
            // A non-sponsored feed gets an entry only while VpnSettings.isPaused() is true;
            // otherwise it is created with an empty entry list. The arguments fill usageId from
            // productId, hasPurchase from purchaseRequired and purchaseId from purchaseCount.
            if (this.type == TrafficCategory.SPONSORED || VpnSettings.isPaused())
                usageEntries.add(new UsageEntry(campaignId, downBytes, upBytes, idType, productId,
                        purchaseRequired, purchaseCount));
            else FileLogger.logInfo(logTag, "******Not collecting non-sponsored usages******");
        }
    }

    /**
     * One byte count for a campaign, serialized along with its feed. buildPayload groups entries
     * by campaignId and purchaseId and keys their usage by usageId.
     */
    public static class UsageEntry implements Serializable {
        int campaignId = 0;
        int usageId = 0;
        boolean hasPurchase = false;
        int purchaseId = 0;
        final double downlinkBytes;
        final double uplinkBytes;
        private String idType;

        UsageEntry(int campaignId, double downlinkBytes, double uplinkBytes, String idType,
                   int usageId, boolean hasPurchase, int purchaseId) {
            this.campaignId = campaignId;
            this.downlinkBytes = downlinkBytes;
            this.uplinkBytes = uplinkBytes;
            this.idType = idType;
            this.usageId = usageId;
            this.hasPurchase = hasPurchase;
            this.purchaseId = purchaseId;
        }
    }

    /**
     * Runs only while VpnSettings.isPendingFlag() is true. For each campaign object under the
     * payload's top-level sponsoredUsage key, it sums downlink and uplink bytes, adds the sum to
     * the stored server_<campaignId> total only on success, and appends a CSV row to the stats
     * log. Example: a stored 1000 plus 300 new bytes becomes 1300. Unparsable payloads are only
     * printed.
     */
    public void recordSponsoredUsage(String uploadPayload, int code, boolean isSuccess) {
        if (VpnSettings.isPendingFlag()) {
            JSONObject object;
            try {
                JSONObject campaignUsage;
                UsageStore usageStore = UsageStore.getInstance(context);
                object = new JSONObject(uploadPayload);
                JSONArray array = object.optJSONArray("sponsoredUsage");
                if (array != null && array.length() > 0) {
                    for (int ii = 0; ii < array.length(); ii++) {
                        campaignUsage = array.optJSONObject(ii);
                        if (campaignUsage != null) {
                            // Status stays SENT for both outcomes; the HTTP code column tells them
                            // apart.
                            String status = "SENT";
                            int campaignId = campaignUsage.optInt("campaignId");
                            int appId = findCampaignId(campaignId);
                            long downlinkBytes = campaignUsage.optLong("downlinkBytes");
                            long uplinkBytes = campaignUsage.optLong("uplinkBytes");
                            long totalBytes = downlinkBytes + uplinkBytes;
                            long lastTotalFromServer =
                                    usageStore.getLong("server_" + campaignId);
                            if (isSuccess) {
                                usageStore.putLong("server_" + campaignId,
                                        lastTotalFromServer + totalBytes);
                            }
                            String endTime = "";

                            String csv = buildCsvRow(status, campaignId, appId, downlinkBytes,
                                    uplinkBytes, VpnSettings.getTimestamp(campaignId), lastTotalFromServer, endTime, code);
                            appendStatsLog(csv);
                            FileLogger.logInfo(logTag, "Stats " + csv);
                        }
                    }
                }
                FileLogger.logInfo(logTag,
                        "\n\n******************** Upload Info End *****************************\n\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the cached counter-map value for campaignId. On a miss it scans the id map for the
     * first entry whose value equals campaignId, caches that entry's key and returns it. Misses
     * are not cached, so an unknown campaign returns -1 and is scanned again on the next call.
     */
    private static int findCampaignId(int campaignId) {
        Integer id = VpnSettings.getCounterMap().get(campaignId);
        if (id == null) {
            id = -1;
            Map<Integer, Integer> campIdMap = VpnSettings.getIdMap();
            if (campIdMap != null) {
                for (Map.Entry<Integer, Integer> entry : campIdMap.entrySet()) {
                    int key = entry.getKey();
                    int camId = entry.getValue();
                    if (camId == campaignId) {
                        VpnSettings.getCounterMap().put(camId, key);
                        id = key;
                        break;
                    }
                }
            }
        }

        return id;
    }

    /**
     * Writes only while VpnSettings.isConnected(), appending text to the external-storage file
     * named by getConnectionTag; failures are only printed and logged.
     */
    private static void appendDebugLog(String text) {
        if (VpnSettings.isConnected()) {
            try {
                File logFile =
                        new File(Environment.getExternalStorageDirectory() + "/" + VpnSettings.getConnectionTag());
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                FileOutputStream output = new FileOutputStream(logFile, true);
                PrintWriter writer = new PrintWriter(output);
                writer.println(text);
                writer.flush();
                writer.close();
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FileLogger.logInfo(logTag,
                        "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the "
                                + "  manifest?");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one line to the external-storage file named by getPendingMessage, creating the file
     * on first use.
     */
    private static void appendStatsLog(String text) {
        try {
            File logFile =
                    new File(Environment.getExternalStorageDirectory() + "/" + VpnSettings.getPendingMessage());
            // A new file gets the header and a blank line before its first row.
            if (!logFile.isFile()) {
                logFile.createNewFile();
                String header = csvHeader();
                text = header + "\n\n" + text;
            }
            FileOutputStream output = new FileOutputStream(logFile, true);
            PrintWriter writer = new PrintWriter(output);
            writer.println(text);
            writer.flush();
            writer.close();
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FileLogger.logInfo(logTag,
                    "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the "
                            + "  manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Eleven column names, in the order buildCsvRow fills its columns.
     */
    private static String csvHeader() {
        List<String> headerColumns = new ArrayList<>();
        headerColumns.add("Timestamp");
        headerColumns.add("Status");
        headerColumns.add("Campaign_ID");
        headerColumns.add("App_ID");
        headerColumns.add("InBytes");
        headerColumns.add("OutBytes");
        headerColumns.add("TotalBytes");
        headerColumns.add("Last_Total_From_Server");
        headerColumns.add("Current_Total_As_Per_Client");
        headerColumns.add("EndTime");
        headerColumns.add("HttpStatusCode");
        return TextUtils.join(",", headerColumns);
    }

    /**
     * Joins eleven comma-separated values, starting with the current time. TotalBytes is computed
     * here as downlink plus uplink, e.g. 100 and 20 give 120.
     */
    private static String buildCsvRow(String status, int campId, int appId, long downlinkBytes,
            long uplinkBytes, long lastTotalFromServer, long currentTotalAsPerClient, String endTime, int code) {

        List<String> dataColumns = new ArrayList<>();
        dataColumns.add(CommonUtils.getCurrentTime(true));
        dataColumns.add(status);
        dataColumns.add(String.valueOf(campId));
        dataColumns.add(String.valueOf(appId));
        dataColumns.add(String.valueOf(downlinkBytes));
        dataColumns.add(String.valueOf(uplinkBytes));
        long totalBytes = downlinkBytes + uplinkBytes;
        dataColumns.add(String.valueOf(totalBytes));
        dataColumns.add(String.valueOf(lastTotalFromServer));
        dataColumns.add(String.valueOf(currentTotalAsPerClient));
        dataColumns.add(endTime);
        dataColumns.add(String.valueOf(code));
        return TextUtils.join(",", dataColumns);
    }
}
