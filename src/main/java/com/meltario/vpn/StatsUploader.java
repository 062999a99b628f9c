/*
 * Collects per-uid VPN traffic and passes it to a UsageStatsUploader. Public methods post messages
 * to a handler on a dedicated thread, where StatsUploaderMessageHandler adds traffic events into
 * cached AppUsage records and runs collectUsage for collection and flush messages. collectUsage
 * pulls feeds from NativeDataSink, reassigns uids that are not sponsored, reports bytes to the
 * UsageTracker and queues one UsageFeed per feed on the sink. startCollection starts a repeating
 * START_STATS_COLLECTION cycle every intervalSeconds.
 */
package com.meltario.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.eligibility.VpnSettings;
import com.meltario.vpn.usage.UsageTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stats work is posted to a dedicated HandlerThread and handled by StatsUploaderMessageHandler, so
 * pendingUsages, usageCache and stopped are only changed on that thread.
 */
public class StatsUploader implements Injector.Component {
    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "FreewayStatsUploadManager");
    /**
     * Lets the handler turn Message.what back into a VpnAction; every message sent here uses an
     * ordinal as what.
     */
    static final VpnAction[] actions = VpnAction.values();
    /**
     * Static, so it gates every instance; when false, queueDownload, startCollection and
     * setSinkLimit do nothing, but requestFlush still runs.
     */
    private static boolean collectionEnabled = true;
    /**
     * When true, requestFlush is ignored; startCollection still flushes because it forces the
     * flush.
     */
    private boolean paused;
    private UsageTracker trafficMonitor;
    /**
     * Set by STOP_STATS_COLLECTION and cleared by START_STATS_COLLECTION; while true, each traffic
     * event pushes FLUSH_STATS back by 10 seconds.
     */
    boolean stopped;
    /**
     * AppUsage records touched since the last collection, each listed once; emptied at the end of
     * every collectUsage.
     */
    List<AppUsage> pendingUsages = new ArrayList<>();
    int intervalSeconds = VpnSettings.maxRetries;
    private Handler.Callback callback = new StatsUploaderMessageHandler(this);
    private HandlerThread thread = new HandlerThread("Stats Uploader Thread");
    Handler handler;
    private PackageManager packageManager;
    final UsageStatsUploader statsSink;
    UsageCache usageCache;

    public StatsUploader(Context context) {
        // The thread must be started first, because getLooper() returns null for a HandlerThread
        // that has not started.
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
        packageManager = context.getPackageManager();
        this.statsSink = new UsageStatsUploader(context);
        usageCache = new UsageCache();
    }

    /**
     * Only posts the event; it is added to the uid's AppUsage later, on the stats thread.
     */
    public void queueDownload(int uid, int bytes, TrafficCategory sponsorship, StatsSettings connection) {
        if (collectionEnabled) {
            handler.obtainMessage(VpnAction.ADD_DOWNLOAD.ordinal(), new UsageEvent(uid, bytes, sponsorship, connection)).sendToTarget();
        }
    }

    /**
     * Removing the pending START_STATS_COLLECTION stops the periodic cycle until startCollection
     * runs again; the flush itself is posted, while the sink shutdown happens on the caller's
     * thread.
     */
    private void flushStats(boolean force) {
        if (force || !paused) {
            handler.removeMessages(VpnAction.START_STATS_COLLECTION.ordinal());
            handler.sendEmptyMessage(VpnAction.FLUSH_STATS.ordinal());
            statsSink.shutdown();
        }
    }

    public void requestFlush() {
        flushStats(false);
    }

    /**
     * Because the forced flush removes any queued START, calling this again replaces the cycle
     * instead of running two. For example, intervalSeconds 60 schedules the first START 60000 ms
     * later, and each START handler then schedules the next one.
     */
    public void startCollection() {
        if (collectionEnabled) {
            flushStats(true);
            handler.removeMessages(VpnAction.STOP_STATS_COLLECTION.ordinal());
            handler.sendMessageDelayed(handler.obtainMessage(VpnAction.START_STATS_COLLECTION.ordinal()), (long)(this.intervalSeconds * 1000));
            statsSink.scheduleUploads();
        }
    }

    public void setIntervalSeconds(int seconds) {
        this.intervalSeconds = seconds;
        this.startCollection();
    }

    public void setSinkLimit(int seconds) {
        if (collectionEnabled) {
            this.statsSink.setUploadInterval(seconds);
        }
    }

    /**
     * Connection details are read from VpnFacade when collection runs, not taken from the queued
     * events; without settings, both names fall back to "-1" and both flags to false.
     */
    final void collectUsage() {
        String networkName;
        StatsSettings connection = VpnFacade.getStatsSettings();
        String carrierName;
        boolean metered;
        boolean wwan;
        if (connection != null) {
            metered = connection.isRoaming();
            wwan = connection.isMetered();
            carrierName = connection.getMcc();
            networkName = connection.getMnc();
        } else {
            metered = false;
            wwan = false;
            carrierName = "-1";
            networkName = "-1";
        }
        NativeDataSink.Feed[] feeds = NativeDataSink.collectData();
        String ts = CommonUtils.getCurrentTime(true);
        // With no feeds, the tracker is still called, with uid 0 and zero bytes.
        if (feeds != null && feeds.length > 0) {
            FileLogger.logInfo(logTag, "App Objects collected : " + feeds.length);
            for(NativeDataSink.Feed r : feeds) {
                FileLogger.logInfo(logTag, "Allowed app data ::\n app.mUid : " + r.uid + "\n" +
                        "app.mUsage.mDownload : " + r.rbytes + "\n" +
                        "app.mUsage.mUpload : " + r.tbytes + "\n" +
                        "app.mUsage.mConnectionType : " + wwan);
                // Traffic of non-sponsored apps is attributed to the Freeway uid
                if (!isSponsoredUid(r.uid)) {
                    FileLogger.logInfo(logTag, r.uid + " is non sponsored uid so collecting at freeway uid: " + VpnSettings.getAttemptCount());
                    r.uid = VpnSettings.getAttemptCount();
                }
                if (trafficMonitor != null) {
                    // The tracker gets received plus sent bytes; for example, 3000 plus 500 gives
                    // 3500.
                    trafficMonitor.handleDataLimit(r.uid, (long)(r.rbytes + r.tbytes));
                }
                AppUsage usage = new AppUsage(r.uid);
                usage.totals.downloadBytes = r.rbytes;
                usage.totals.uploadBytes = r.tbytes;
                usage.networkType = wwan ? "wwan" : "wlan";
                usage.carrierName = carrierName;
                usage.networkName = networkName;
                usage.metered = metered;
                statsSink.addFeed(new UsageStatsUploader.UsageFeed(r.uid, r.rbytes, r.tbytes,
                        TrafficCategory.SPONSORED, ts, usage.networkType,
                        usage.carrierName, usage.networkName, usage.metered));
                // The record is used only to build the feed; release resets it and caches it
                // unless a record with the same uid is already cached.
                usageCache.release(usage);
            }
        } else {
            if (trafficMonitor != null) {
                trafficMonitor.handleDataLimit(0, 0L);
            }
        }
        pendingUsages.clear();
    }

    /**
     * A uid counts as non-sponsored only when it is neither 0 nor getAttemptCount(), reachability
     * and polling are both on, and a non-null port map lacks it; a null map leaves every uid
     * sponsored.
     */
    public boolean isSponsoredUid(int uid) {
        boolean sponsoredUid = true;
        if (uid != 0 && uid != VpnSettings.getAttemptCount()) {
            if (VpnSettings.isReachable() && VpnSettings.isPolling()) {
                Map<Integer, Integer> portMap = VpnSettings.getPortMap();
                if (!(portMap == null || portMap.containsKey(uid))) {
                    sponsoredUid = false;
                }
            }
        }
        return sponsoredUid;
    }

    @Override
    public void start3() {
        // Until this runs, trafficMonitor is null and collectUsage skips data-limit reporting.
        this.trafficMonitor = Injector.get(UsageTracker.class);
    }

    public void setCollectionActive(boolean active) {
        if (active) {
            startCollection();
        } else {
            requestFlush();
        }
    }

    public static void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Mutable per-uid record that the cache and pendingUsages share; the handler updates it in
     * place.
     */
    class AppUsage {
        final int uid;
        final String packageName;
        String carrierName;
        String networkName;
        String networkType;
        boolean metered;
        UsageTotals totals = new UsageTotals();

        class UsageTotals {
            int downloadBytes;
            int uploadBytes;
            TrafficCategory sponsorship;

            private UsageTotals() {}
        }

        /**
         * A uid of -1 becomes 0; uid 0 or an inactive setting gives the placeholder name without
         * asking PackageManager, otherwise the first package sharing the uid is used.
         */
        public AppUsage(int uid) {
            if (uid == -1) {
                uid = 0;
            }
            this.uid = uid;
            if (!VpnSettings.isActive() || uid == 0 || uid == -1) {
                this.packageName = "generic.app";
                return;
            }

            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                this.packageName = packages[0];
            } else {
                this.packageName = "generic.app";
            }
        }

        /**
         * Keeps uid and packageName, so the record can be reused for the same uid.
         */
        void reset() {
            this.totals.downloadBytes = 0;
            this.totals.uploadBytes = 0;
            this.totals.sponsorship = TrafficCategory.NONSPONSORED;
            this.carrierName = "";
            this.networkName = "";
            this.networkType = "";
            this.metered = false;
        }
    }

    class UsageCache {
        private List<AppUsage> usages = new ArrayList<AppUsage>();

        private UsageCache() {
        }

        /**
         * Returning the existing record lets repeated events for a uid add into one total; the
         * scan is linear in the number of distinct uids.
         */
        AppUsage findOrCreate(int uid) {
            for (AppUsage usage : this.usages) {
                if (usage.uid == uid) {
                    return usage;
                }
            }
            AppUsage usage = new AppUsage(uid);
            usages.add(usage);
            return usage;
        }

        void release(AppUsage usage) {
            usage.reset();
            for (AppUsage existing : this.usages) {
                if (existing.uid == usage.uid) {
                    return;
                }
            }
            usages.add(usage);
        }
    }

    class UsageEvent {
        final double bytes;
        final int uid;
        final TrafficCategory sponsorship;
        final StatsSettings connection;

        UsageEvent(int uid, double bytes, TrafficCategory sponsorship, StatsSettings connection) {
            this.bytes = bytes;
            this.uid = uid;
            this.sponsorship = sponsorship;
            this.connection = connection;
        }
    }
}
