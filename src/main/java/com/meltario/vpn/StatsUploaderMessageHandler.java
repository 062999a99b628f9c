/*
 * Handles every stats message on the StatsUploader thread, changing the owner's cache, pending
 * list and stopped flag there. Traffic events add into a per-uid AppUsage. Collection and flush
 * messages call collectUsage; START also reschedules itself, and FLUSH also starts an immediate
 * upload.
 */
package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

class StatsUploaderMessageHandler implements Handler.Callback {
    final StatsUploader owner;

    StatsUploaderMessageHandler(StatsUploader owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what must be a VpnAction ordinal; a value outside the array throws
        // ArrayIndexOutOfBoundsException.
        switch (owner.actions[msg.what]) {
            case ADD_DOWNLOAD:
                StatsUploader.UsageEvent download = (StatsUploader.UsageEvent)msg.obj;
                StatsUploader.AppUsage downloadUsage = owner.usageCache.findOrCreate(download.uid);
                // The sum is done in double and then truncated to int; for example, 1500 plus
                // 250.0 gives 1750.
                downloadUsage.totals.downloadBytes = (int)((double) downloadUsage.totals.downloadBytes + download.bytes);
                downloadUsage.totals.sponsorship = download.sponsorship;
                downloadUsage.networkType = (download.connection.isMetered() ? "WWAN" : "WLAN");
                downloadUsage.carrierName = download.connection.getMcc();
                downloadUsage.networkName = download.connection.getMnc();
                downloadUsage.metered = download.connection.isRoaming();
                // Each event removes and re-posts a single FLUSH_STATS, so while stopped the flush
                // runs only after 10 seconds with no traffic.
                if (owner.stopped) {
                    owner.handler.removeMessages(VpnAction.FLUSH_STATS.ordinal());
                    owner.handler.sendEmptyMessageDelayed(VpnAction.FLUSH_STATS.ordinal(), 10000L);
                }
                // contains compares by reference, and findOrCreate returns the same cached object
                // for a uid, so each uid is listed once.
                if (!owner.pendingUsages.contains(downloadUsage)) {
                    owner.pendingUsages.add(downloadUsage);
                    break;
                }
                break;
            // Same steps as ADD_DOWNLOAD, applied to the upload total.
            case ADD_UPLOAD:
                StatsUploader.UsageEvent upload = (StatsUploader.UsageEvent)msg.obj;
                StatsUploader.AppUsage uploadUsage = owner.usageCache.findOrCreate(upload.uid);
                uploadUsage.totals.uploadBytes = (int)((double) uploadUsage.totals.uploadBytes + upload.bytes);
                uploadUsage.totals.sponsorship = upload.sponsorship;
                uploadUsage.networkType = (upload.connection.isMetered() ? "WWAN" : "WLAN");
                uploadUsage.carrierName = upload.connection.getMcc();
                uploadUsage.networkName = upload.connection.getMnc();
                uploadUsage.metered = upload.connection.isRoaming();
                if (owner.stopped) {
                    owner.handler.removeMessages(VpnAction.FLUSH_STATS.ordinal());
                    owner.handler.sendEmptyMessageDelayed(VpnAction.FLUSH_STATS.ordinal(), 10000L);
                }
                if (!owner.pendingUsages.contains(uploadUsage)) {
                    owner.pendingUsages.add(uploadUsage);
                    break;
                }
                break;
            case START_STATS_COLLECTION:
                owner.collectUsage();
                // Rescheduling after each collection keeps the cycle going; flushStats ends it by
                // removing this message.
                owner.handler.sendMessageDelayed(owner.handler.obtainMessage(VpnAction.START_STATS_COLLECTION.ordinal()), (long)(owner.intervalSeconds * 1000));
                owner.stopped = false;
                break;
            case STOP_STATS_COLLECTION:
                owner.collectUsage();
                owner.stopped = true;
                break;
            case FLUSH_STATS:
                owner.collectUsage();
                owner.statsSink.uploadNow();
                break;
        }
        // Returning false lets the Handler's own handleMessage run afterwards.
        return false;
    }
}
