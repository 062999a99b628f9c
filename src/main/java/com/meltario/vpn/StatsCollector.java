/*
 * Collects per-uid traffic byte counts on a dedicated HandlerThread and periodically hands them to
 * a UsageUploader as feeds. recordTransfer posts each event as a message. StatsMessageHandler
 * applies it on that thread to the uid's UidStats and remembers touched entries in pendingStats,
 * and a self-repeating START_STATS_COLLECTION message calls flushToUploader every intervalSeconds.
 * startCollection begins that cycle and schedules uploads; stopCollection cancels it and shuts the
 * uploader down.
 */
package com.meltario.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.vpn.eligibility.VpnSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This is SDK internal class which collects usage of app connection traffic at a configurable interval.
 * Collected data are reported to UsageUploader.
 *
 */
public class StatsCollector implements Injector.Component {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "StatsUploadService");
    final UsageUploader uploader;
    List<UidStats> pendingStats = new ArrayList<>();
    /**
     * Polling interval in seconds, read once from VpnSettings.pollCount; scheduling multiplies it
     * by 1000 to get milliseconds.
     */
    int intervalSeconds = VpnSettings.pollCount;
    /**
     * Cached VpnAction values, so a message's what field (an ordinal) can be turned back into its
     * action.
     */
    static final VpnAction[] ACTIONS = VpnAction.values();
    private Handler.Callback messageCallback = new StatsMessageHandler(this);
    Handler handler;
    /**
     * StatsMessageHandler reads this to decide whether each event re-arms the FLUSH_STATS timer;
     * STOP_STATS_COLLECTION sets it and START_STATS_COLLECTION clears it.
     */
    boolean collecting;
    private HandlerThread handlerThread = new HandlerThread("Stats Uploader Thread");
    private PackageManager packageManager;
    UidStatsRegistry registry;

    public StatsCollector(Context context) {

        // The thread must be running before getLooper, which returns null for a thread that has
        // not started.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        packageManager = context.getPackageManager();
        uploader = new UsageUploader(context);
        registry = new UidStatsRegistry();

    }

    public void recordTransfer(int uid, int bytes, TrafficCategory category, StatsSettings statsSettings) {

        // Always queued as ADD_DOWNLOAD; the int byte count is widened to double in UsageEvent and
        // applied later on the handler thread.
        handler.obtainMessage(VpnAction.ADD_DOWNLOAD.ordinal(), new UsageEvent(uid, bytes, category, statsSettings)).sendToTarget();

    }

    public void stopCollection() {

        // Removing queued START messages breaks the self-rescheduling chain, and the STOP message
        // then triggers one last flush.
        handler.removeMessages(VpnAction.START_STATS_COLLECTION.ordinal());
        handler.sendEmptyMessage(VpnAction.STOP_STATS_COLLECTION.ordinal());
        uploader.shutdown();

    }

    public void startCollection() {

        // Stopping first cancels any START already queued, so restarting does not add a second
        // periodic chain; the STOP it queues is removed next if the thread has not handled it yet.
        stopCollection();
        handler.removeMessages(VpnAction.STOP_STATS_COLLECTION.ordinal());
        // The first flush fires one interval from now, e.g. 60 seconds gives a 60000 ms delay;
        // later ones are rescheduled by the handler.
        handler.sendMessageDelayed(handler.obtainMessage(VpnAction.START_STATS_COLLECTION.ordinal()), intervalSeconds * 1000);
        uploader.scheduleUpload();

    }

    public void setIntervalSeconds(int intervalSeconds) {

        this.intervalSeconds = intervalSeconds;
        // Restarts collection so the new interval takes effect now rather than after the tick
        // already pending.
        startCollection();

    }

    public void setFlushDelay(int seconds) {

        uploader.setUploadIntervalSeconds(seconds);

    }

    /**
     * Turns each pending UidStats into one UsageFeed carrying only the sponsored and non-sponsored
     * download and upload totals, all stamped with one shared timestamp; the reimbursement buckets
     * are not reported. storeUidStats then zeroes the same object the registry holds, so the next
     * interval counts from zero. Clearing pendingStats keeps an idle uid out of the next feed.
     */
    final void flushToUploader() {

        String now = CommonUtils.nowTimestamp();
        FileLogger.logInfo(TAG, "App Objects collected : " + pendingStats.size());
        for (UidStats appObject : pendingStats) {

            UsageUploader.UsageFeed usage = new UsageUploader.UsageFeed(appObject.packageName,
                    appObject.sponsored.downloadBytes,
                    appObject.sponsored.uploadBytes,
                    appObject.nonSponsored.downloadBytes,
                    appObject.nonSponsored.uploadBytes,
                    now);
            uploader.addFeed(usage);
            registry.storeUidStats(appObject);

        }

        pendingStats.clear();

    }

    @Override
    public void start3() {



    }

    /**
     * Keeps one UidStats per uid in a plain list, found by linear search; entries are only ever
     * added, so the list grows with each distinct uid seen.
     */
    class UidStatsRegistry {

        private List<UidStats> entries = new ArrayList<>();

        UidStats getOrCreateUidStats(int uid) {

            UidStats e;
            Iterator<UidStats> iterator = entries.iterator();

            while (iterator.hasNext()) {

                e = iterator.next();
                if (e.uid == uid) {
                    return e;
                }

            }
            e = new UidStats(uid);
            entries.add(e);

            return e;

        }

        void storeUidStats(UidStats stats) {

            stats.resetCounters();
            // UidStats does not override equals, so contains compares by identity and an object
            // already held is not added twice.
            if (!entries.contains(stats)) {
                entries.add(stats);
            }

        }

    }

    class CounterBucket {

        final String category;
        int downloadBytes, uploadBytes;

        CounterBucket(String category) {

            this.category = category;

        }

    }

    /**
     * Four byte buckets per uid, chosen by TrafficCategory in StatsMessageHandler.
     */
    class UidStats {

        final int uid;
        CounterBucket sponsored = new CounterBucket("SPONSORED");
        CounterBucket nonSponsored = new CounterBucket("NONSPONSORED");
        CounterBucket reimbursement = new CounterBucket("REIMBURSEMENT");
        CounterBucket nonReimbursement = new CounterBucket("NONREIMBURSEMENT");
        final String packageName;
        public UidStats(int uid) {

            // A uid of -1 is stored as 0.
            this.uid = (uid == -1 ? 0 : uid);

            // The package name is resolved once, at construction. PackageManager is asked only
            // when VpnSettings.isActive and the uid is neither 0 nor -1, and the first package is
            // taken when several share the uid. Every other case, including a uid with no
            // packages, falls back to generic.app; e.g. uid -1 gives uid 0 and generic.app.
            if (VpnSettings.isActive()) {

                if (uid == 0 || uid == -1) {

                    packageName = "generic.app";

                } else {

                    String[] packages = packageManager.getPackagesForUid(uid);
                    if ((packages == null) || (packages.length <= 0)) {

                        packageName = "generic.app";

                    } else {

                        packageName = packages[0];

                    }

                }

            } else {

                packageName = "generic.app";

            }

        }

        void resetCounters() {

            sponsored.downloadBytes = 0;
            sponsored.uploadBytes = 0;
            nonSponsored.downloadBytes = 0;
            nonSponsored.uploadBytes = 0;
            reimbursement.downloadBytes = 0;
            reimbursement.uploadBytes = 0;
            nonReimbursement.downloadBytes = 0;
            nonReimbursement.uploadBytes = 0;

        }

    }

    class UsageEvent {

        final int uid;
        /**
         * Kept as double; StatsMessageHandler adds it to int counters with +=, which narrows the
         * sum back to int.
         */
        final double bytes;
        final TrafficCategory category;
        final StatsSettings statsSettings;

        UsageEvent(int uid, double bytes, TrafficCategory category, StatsSettings statsSettings) {

            this.bytes = bytes;
            this.uid = uid;
            this.category = category;
            this.statsSettings = statsSettings;

        }

    }


}
