/*
 * Gathers per-app traffic usage and feeds it to an uploader on a dedicated handler thread. Callers
 * post download records through addDownload and control a periodic schedule with startCollection,
 * setFlushInterval and flushNow. StatsMessageCallback executes those messages and calls
 * collectUsage, which drains the native sink's counters into UsageFeedUploader feeds and an
 * in-memory AppUsageStore. A static enabled flag, shared by every instance, gates posting and
 * scheduling, and start3 must run before usage totals can reach the UsageTracker.
 */
package com.meltario.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.eligibility.VpnSettings;
import com.meltario.vpn.usage.UsageTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StatsUploadManager implements Injector.Component {

    private static final String statsTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "SmbStatsUploadManager");
    static final VpnAction[] ACTIONS = VpnAction.values();

    /**
     * Records touched since the last collection; the list is cleared at the end of each
     * collectUsage.
     */
    List<AppUsage> pendingApps = new ArrayList<AppUsage>();
    int flushIntervalSec = VpnSettings.maxRetries;
    AppUsageStore appStore;
    /**
     * Set by STOP and cleared by START; while it is set, traffic messages debounce a flush.
     */
    boolean collectionStopped;

    final UsageFeedUploader uploader;
    private UsageTracker usageListener;

    Handler handler;
    private Handler.Callback callback = new StatsMessageCallback(this);
    private HandlerThread statsThread = new HandlerThread("Stats Uploader Thread");
    private PackageManager packageManager;

    public StatsUploadManager(Context context) {
        // The thread is started before getLooper is read, because a Looper exists only once the
        // thread is running.
        this.statsThread.start();
        this.handler = new Handler(this.statsThread.getLooper(), this.callback);
        this.packageManager = context.getPackageManager();
        this.uploader = new UsageFeedUploader(context);
        this.appStore = new AppUsageStore();
    }

    /**
     * Posts the record to the stats thread instead of updating counters here, so the shared
     * records are changed only by message handling. The record is dropped while the manager is
     * disabled.
     */
    public void addDownload(int appUid, int numBytes, TrafficCategory category, StatsSettings statsSettings) {
        if (enabled) {
            this.handler.obtainMessage(VpnAction.ADD_DOWNLOAD.ordinal(),
                    new PendingUsage(appUid, numBytes, category, statsSettings)).sendToTarget();
        }
    }

    @Override
    public void start3() {
        // Until this runs, usageListener is null and collectUsage skips its data-limit callbacks.
        this.usageListener = Injector.get(UsageTracker.class);
    }

    /**
     * Cancels the pending periodic START, queues a FLUSH and stops the uploader. stop runs on the
     * calling thread, before the queued flush is handled.
     */
    public void flushNow() {
        this.handler.removeMessages(VpnAction.START_STATS_COLLECTION.ordinal());
        this.handler.sendEmptyMessage(VpnAction.FLUSH_STATS.ordinal());
        this.uploader.stop();
    }

    public void setCollecting(boolean flag) {
        if (flag) {
            startCollection();
        } else {
            flushNow();
        }
    }

    public void startCollection() {
        if (enabled) {
            // flushNow first removes any existing START, so a restart never leaves two periodic
            // loops. With flushIntervalSec set to 30, the first START runs after 30000 ms.
            flushNow();
            this.handler.removeMessages(VpnAction.STOP_STATS_COLLECTION.ordinal());
            this.handler.sendMessageDelayed(this.handler.obtainMessage(VpnAction.START_STATS_COLLECTION.ordinal()),
                    this.flushIntervalSec * 1000);
            this.uploader.scheduleUpload();
        }
    }

    /**
     * Restarts collection so the new interval applies from now rather than after the current wait.
     */
    public void setFlushInterval(int seconds) {
        this.flushIntervalSec = seconds;
        startCollection();
    }

    public void onNetworkChange(int networkId) {
        if (enabled) {
            this.uploader.setInterval(networkId);
        }
    }

    /**
     * Static, so setEnabled affects every instance. It gates addDownload, startCollection and
     * onNetworkChange, but not flushNow or messages already queued.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Called only from StatsMessageCallback on the stats thread. Without a profile or stats settings,
     * network fields stay "-1" and the category stays NONSPONSORED.
     */
    final void collectUsage() {
        // The timestamp is taken once, so all feeds from one collection share it.
        String timestampMs = CommonUtils.nowTimestamp();
        ConfigHolder config = VpnSettings.getCurrentProfile();
    
        boolean roaming = false;
        boolean metered = false;
        String mcc = "-1";
        String mnc = "-1";
        TrafficCategory category = TrafficCategory.NONSPONSORED;
        
        if (config != null) {
            if(config.getStatsSettings() != null) {
                roaming = config.getStatsSettings().isRoaming();
                metered = config.getStatsSettings().isMetered();
                mcc = config.getStatsSettings().getMcc();
                mnc = config.getStatsSettings().getMnc();
            }
            category = config.getTrafficCategory();
        }

        // A null or empty result still reports a zero total to the tracker as handleDataLimit(0,
        // 0).
        NativeDataSink.Feed[] collected = NativeDataSink.collectData();
        if (collected == null || collected.length <= 0) {
            if (this.usageListener != null) {
                this.usageListener.handleDataLimit(0, 0L);
            }
        } else {
            FileLogger.logInfo(statsTag, "App Objects collected : " + collected.length);

            for (int index = 0; index < collected.length; index++) {
                NativeDataSink.Feed feed = collected[index];

                FileLogger.logInfo(statsTag,
                        "Allowed app data ::" +
                                "\n app.mUid : " + feed.uid +
                                "\napp.mUsage.mDownload : " + feed.rbytes +
                                "\napp.mUsage.mUpload : " + feed.tbytes +
                                "\napp.mUsage.mConnectionType : " + metered
                );

                // The tracker receives download plus upload: rbytes 500 and tbytes 200 report 700.
                if (this.usageListener != null) {
                    this.usageListener.handleDataLimit(feed.uid, (long)(feed.rbytes + feed.tbytes));
                }

                AppUsage data = new AppUsage(feed.uid);
                data.usage.downloadBytes = feed.rbytes;
                data.usage.uploadBytes = feed.tbytes;
                data.connectionType = (metered ? "WWAN" : "WLAN");
                data.networkName = mcc;

                data.networkId = mnc;
                data.metered = roaming;

                // The feed is built before appStore.add, which resets the AppUsage's counters and
                // network fields.
                this.uploader.addFeed(new UsageFeedUploader.UsageFeed(
                        feed.uid, feed.rbytes, feed.tbytes, category, timestampMs,
                        data.connectionType, data.networkName, data.networkId, data.metered
                ));
                // The stored record is reset, and it is not kept if a record for that uid already
                // exists.
                this.appStore.add(data);
            }
        }

        this.pendingApps.clear();
    }



    /**
     * Per-app usage record keyed by uid; a uid of -1 is stored as 0.
     */
    class AppUsage {

        final int uid;
        final String packageName;
        String networkName;
        String networkId;
        String connectionType;

        boolean metered;
        UsageCounters usage = new UsageCounters();

        public AppUsage(int uid) {
            this.uid = (uid == -1 ? 0 : uid);
            // The package name is looked up only when VPN settings are active and the uid is
            // neither 0 nor -1; when several packages share the uid, the first one is used. In
            // every other case, including an empty lookup, the name is generic.app.
            if (VpnSettings.isActive()) {
                if ((uid != 0) && (uid != -1)) {
                    String[] packages = StatsUploadManager.this.packageManager.getPackagesForUid(uid);
                    if ((packages != null) && (packages.length > 0)) {
                        this.packageName = packages[0];
                    } else {
                        this.packageName = "generic.app";
                    }
                } else {
                    this.packageName = "generic.app";
                }
            } else {
                this.packageName = "generic.app";
            }
        }

        /**
         * Clears the counters to zero, sponsorship to NONSPONSORED and the network fields to empty
         * strings, leaving uid and packageName unchanged.
         */
        void reset() {
            this.usage.downloadBytes = 0;
            this.usage.uploadBytes = 0;
            this.usage.sponsorship = TrafficCategory.NONSPONSORED;

            this.networkName = "";
            this.networkId = "";
            this.connectionType = "";
            this.metered = false;
        }

        class UsageCounters {
            int downloadBytes;
            int uploadBytes;
            TrafficCategory sponsorship;

            private UsageCounters() {}
        }
    }

    /**
     * List-backed store with a linear lookup by uid.
     */
    class AppUsageStore {

        private List<AppUsage> records;

        private AppUsageStore() {
            this.records = new ArrayList<AppUsage>();
        }

        /**
         * Returns the existing record for the uid, or creates and keeps a new one, so repeated
         * traffic for one app accumulates in a single record.
         */
        AppUsage getOrCreate(int uid) {
            AppUsage data;

            for(Iterator<AppUsage> iterator = this.records.iterator(); iterator.hasNext();) {
                data = (AppUsage)iterator.next();
                if (data.uid == uid) {
                    return data;
                }
            }
            data = new AppUsage(uid);
            this.records.add(data);
            return data;
        }

        void add(AppUsage data) {
            // The reset happens before the duplicate check, so the passed record is cleared even
            // when it is not stored, and the existing record is left as it is.
            data.reset();
            for (AppUsage record : this.records) {
                if (record.uid == data.uid) {
                    return;
                }
            }
            this.records.add(data);
        }
    }

    /**
     * Immutable message payload that carries one traffic report from addDownload to the stats
     * thread.
     */
    class PendingUsage {
        /**
         * Stored as a double, although addDownload passes an int count.
         */
        final double bytes;
        final int uid;
        final TrafficCategory sponsorship;
        final StatsSettings network;

        PendingUsage(int uid, double bytes, TrafficCategory category, StatsSettings statsSettings) {
            this.bytes = bytes;
            this.uid = uid;
            this.sponsorship = category;
            this.network = statsSettings;
        }
    }
}
