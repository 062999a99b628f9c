package com.meltario.vpn;

import android.content.Context;

import com.d.core.net.Result;
import com.d.a.a.AppUtils;
import com.d.a.a.FileLogger;
import com.meltario.vpn.api.WebApiClient;
import com.meltario.vpn.eligibility.VpnSettings;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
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

/**
 * SMB stats uploader
 */
class UsageFeedUploader {
    /**
     * Logging tag
     */
    static final String TAG = com.d.a.a.LogTags.formatMessage(com.d.a.a.LogTags.LogModule.VPN_LIB, "SmbStatsUploader");

    /**
     * Copy-on-write so that iteration here and serialization in savePending see a fixed snapshot
     * while other threads add. Updates that must be atomic with the duplicate scan in addFeed also
     * hold lock.
     */
    final List<UsageFeed> feeds = new CopyOnWriteArrayList<>();

    /**
     * Application context
     */
    final Context context;

    /**
     * Interval between uploads to host
     */
    private int intervalSeconds = VpnSettings.timeoutSeconds;

    /**
     * Lock guarding the feeds list
     */
    private final Object lock = new Object();

    /**
     * Upload scheduler
     */
    private ScheduledExecutorService scheduler;

    /**
     * Task submitted once each time uploads are scheduled
     */
    private final Runnable uploadRunnable = new PendingFeedLoader(this);

    /**
     * Future for cancel scheduled upload
     */
    private ScheduledFuture<?> uploadFuture;

    /**
     * Executor that runs tasks on the calling thread
     */
    private DirectExecutor directExecutor;

    /**
     * Instantiation
     *
     * @param context application context
     */
    public UsageFeedUploader(Context context) {
        this.context = context;
        scheduler = Executors.newScheduledThreadPool(1);
        directExecutor = new DirectExecutor();

    }

    /**
     * Adds a feed to the pending upload list
     *
     * @param feed Smb stats feed
     */
    public void addFeed(UsageFeed feed) {
        // Merges the feed into an existing entry with the same timestamp, usageType,
        // connectionType, mcc, mnc and roamingState, matched case-insensitively. uid is not part
        // of the match, so two apps in the same slot end up as one feed holding two AppUsage
        // entries.
        synchronized (lock) {
            boolean isAdded = false;

            String feedFingerPrint = feed.timestamp + feed.usageType + feed.connectionType + feed.mcc + feed.mnc
                + feed.roamingState;

            for (UsageFeed prev : feeds) {

                String prevFingerprint = prev.timestamp + prev.usageType + prev.connectionType + prev.mcc + prev.mnc
                    + prev.roamingState;

                if (prevFingerprint.equalsIgnoreCase(feedFingerPrint)) {

                    for (AppUsage usage : feed.appUsages) {
                        prev.appUsages.add(usage);
                    }

                    isAdded = true;
                    break;
                }
            }

            if (!isAdded) {
                feeds.add(feed);
            }
        }
    }

    /**
     * Schedules a task for upload current pending smb stats
     */
    public void scheduleUpload() {
        if (null == scheduler) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        // Cancelling the previous periodic task keeps setInterval from leaving two periodic
        // uploads running. cancel(true) may interrupt an upload already in progress.
        if (null != uploadFuture) {
            // cancel if anything waiting before new submission
            uploadFuture.cancel(true);
            uploadFuture = null;
        }

        // One immediate run of PendingFeedLoader, because the first periodic UploadTask only runs
        // after a full interval.
        scheduler.submit(uploadRunnable);

        // For example, with intervalSeconds = 60 uploads run at 60 s, 120 s, 180 s and so on after
        // this call.
        uploadFuture = scheduler.scheduleAtFixedRate(new UploadTask(), intervalSeconds, intervalSeconds,
            TimeUnit.SECONDS);
    }

    /**
     * Set feed sharing interval
     *
     * @param sec time interval in seconds
     */
    public void setInterval(int sec) {
        // Rescheduling at once makes the new interval count from now, and PendingFeedLoader runs
        // again.
        intervalSeconds = sec;
        scheduleUpload();
    }

    /**
     * Stops upload and triggers a data save
     */
    public void stop() {
        // Clearing the field lets a later scheduleUpload create a fresh scheduler. shutdown lets
        // queued tasks finish, and the wait is capped at 10 seconds before what remains in feeds
        // is saved.
        ScheduledExecutorService scheduler = this.scheduler;
        this.scheduler = null;

        if (null != scheduler) {
            scheduler.shutdown();

            try {
                scheduler.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        savePending();
    }

    /**
     * Uploads smb stats immediately without scheduling
     */
    public void flush() {
        // Runs the upload synchronously on the caller's thread, so this blocks on the network.
        // Whatever failed to upload is then saved.
        directExecutor.execute(new UploadTask());
        savePending();
    }

    /**
     * Saves pending feeds to a private file
     */
    private void savePending() {

        // Each call replaces the file's previous content, since MODE_PRIVATE without append
        // truncates it. feeds is cleared only after a successful write; on any exception the feeds
        // stay in memory.
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {

            outputStream = context.openFileOutput("pending_usage_feeds", Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(outputStream);
            synchronized (lock) {
                objectOutputStream.writeObject(feeds);

                FileLogger.logInfo(TAG, "pending feeds saved Successfully");

                feeds.clear();
            }

        } catch (Exception e) {
            FileLogger.logException(e);
        } finally {

            AppUtils.closeQuietly(outputStream);
            AppUtils.closeQuietly(objectOutputStream);
        }
    }

    /**
     * An object of this immediately executes a runnable passed to
     * {@link #execute(Runnable)} method in the thread which calls the method
     */
    private class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

    /**
     * This runnable actually does the upload job.
     */
    private class UploadTask implements Runnable {

        /**
         * Per-instance buffer. The periodic task reuses one instance across runs, so it is cleared
         * at the end of each run.
         */
        private final List<UsageFeed> pendingFeeds = new ArrayList<>();

        @Override
        public void run() {

            // Nothing is sent while VpnSettings.label is null, because it goes out as the
            // accessToken. Feeds stay queued until then.
            if (null != VpnSettings.label) {
                FileLogger.logInfo(TAG, "Total feeds to upload :" + feeds.size());

                // Copying and clearing under lock keeps addFeed from adding to the list between
                // the two steps.
                synchronized (lock) {
                    pendingFeeds.addAll(feeds);
                    feeds.clear();
                }

                final boolean uploadNeeded = !pendingFeeds.isEmpty();

                if (uploadNeeded) {

                    FileLogger.logInfo(TAG, "No need to get the ids from server.");

                    boolean success = uploadFeeds();

                    if (!success) {
                        FileLogger.logInfo(TAG, "Feeds upload failed. Adding feeds back to the feeds to upload list.");

                        // Failed feeds are appended directly rather than through addFeed, so they
                        // are not merged with feeds that arrived meanwhile.
                        feeds.addAll(pendingFeeds);
                    }

                    pendingFeeds.clear();
                }
            }
        }

        /**
         * Only HTTP 200 counts as success; 401 additionally reports token expiry. Any other code,
         * or an interruption, returns false so the caller re-queues the feeds.
         */
        private boolean uploadFeeds() {
            try {
                Result result = WebApiClient.sendUsageStats(buildJson());

                if (result.arg == 200) {

                    FileLogger.logInfo(TAG, "updateUsage success fully");

                    return true;
                } else if (result.arg == 401) {
                    VpnSettings.postTokenExpired();
                }
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Builds {"usage":[{timestamp, mcc, mnc, connectionType, roamingState, usageType,
         * appData:[{appId, inBytes, outBytes}]}], "accessToken": label}. Returns null if a
         * JSONException occurs.
         */
        private String buildJson() {

            JSONObject usageJson = new JSONObject();
            JSONArray usageArray = new JSONArray();
            String json = null;

            try {
                for (UsageFeed feed : pendingFeeds) {
                    final JSONObject usage = new JSONObject();
                    final JSONObject appUsageData = new JSONObject();

                    usage.put("timestamp", feed.timestamp);
                    usage.put("mcc", feed.mcc);
                    usage.put("mnc", feed.mnc);
                    usage.put("connectionType", feed.connectionType);
                    usage.put("roamingState", feed.roamingState);
                    usage.put("usageType", feed.usageType);
                    final JSONArray appArray = new JSONArray();

                    for (final AppUsage appUsage : feed.appUsages) {
                        final JSONObject usageObject = new JSONObject();
                        usageObject.put("appId", appUsage.appId);
                        usageObject.put("inBytes", appUsage.inBytes);
                        usageObject.put("outBytes", appUsage.outBytes);

                        appArray.put(usageObject);
                    }

                    usage.put("appData", appArray);

                    usageArray.put(usage);

                }
                usageJson.put("usage", usageArray);
                usageJson.put("accessToken", VpnSettings.label);

                json = usageJson.toString();

                // the access token is left out of the log
                FileLogger.logInfo(TAG, "Json to upload: " + usageArray);

            } catch (JSONException e) {

                e.printStackTrace();

            }

            return json;
        }
    }

    /**
     * Descriptor of a usage feed which is used to share next time with server
     */
    public static class UsageFeed implements Serializable {

        final int uid;
        int resolvedAppId = -1;
        List<AppUsage> appUsages = new ArrayList<>();
        TrafficCategory usageType;
        final String timestamp, connectionType, mcc, mnc;
        final boolean roamingState;

        /**
         * Constructor to create object
         *
         * @param uid            app uid
         * @param inBytes        incoming bytes
         * @param outBytes       outgoing bytes
         * @param usageType      traffic type
         * @param timestamp      timestamp of the usage
         * @param connectionType connection type
         * @param mcc            mobile country code
         * @param mnc            mobile network code
         * @param roamingState   network roaming state
         */
        UsageFeed(final int uid, final double inBytes, final double outBytes, final TrafficCategory usageType,
                  final String timestamp, final String connectionType, final String mcc, final String mnc,
                  final boolean roamingState) {
            // A uid equal to VpnSettings.getAttemptCount() takes VpnSettings.getCurrentMin(),
            // and uid 0 stays 0. Any other uid is looked up in getPortMap(), falling back to the
            // uid itself when absent.
            this.uid = uid;
            if (VpnSettings.getAttemptCount() == uid) {
                this.resolvedAppId = VpnSettings.getCurrentMin();
            } else if (uid == 0) {
                this.resolvedAppId = uid;
            } else {
                Map<Integer, Integer> map = VpnSettings.getPortMap();
                if (map != null && map.containsKey(uid)) {
                    this.resolvedAppId = map.get(uid);
                } else {
                    this.resolvedAppId = uid;
                }
            }
            this.usageType = usageType;
            this.timestamp = timestamp;
            this.connectionType = connectionType;
            this.mcc = mcc;
            this.mnc = mnc;
            this.roamingState = roamingState;
            // Every feed starts with exactly one AppUsage; addFeed may append more.
            this.appUsages.add(new AppUsage(resolvedAppId, inBytes, outBytes));
        }
    }

    /**
     * Serializable because it is written out inside feeds by savePending.
     */
    public static class AppUsage implements Serializable {

        int appId = -1;
        final double inBytes, outBytes;

        /**
         * Constructor to create object
         *
         * @param appId    resolved app id
         * @param inBytes  incoming bytes
         * @param outBytes outgoing bytes
         */
        AppUsage(final int appId, final double inBytes, final double outBytes) {
            this.appId = appId;
            this.inBytes = inBytes;
            this.outBytes = outBytes;
        }
    }

}
