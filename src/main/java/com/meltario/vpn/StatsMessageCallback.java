/*
 * Executes StatsUploadManager's queued stats messages on its handler thread, changing the
 * manager's per-app records, pending list and stopped flag. Traffic messages add bytes and network
 * details to the app's record. START collects and reschedules itself every flush interval, STOP
 * collects and marks collection stopped, and FLUSH collects and then uploads.
 */
package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

class StatsMessageCallback implements Handler.Callback {

    final StatsUploadManager manager;

    StatsMessageCallback(StatsUploadManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(StatsUploadManager.ACTIONS[msg.what]) {
            case ADD_DOWNLOAD:
                StatsUploadManager.PendingUsage download = (StatsUploadManager.PendingUsage)msg.obj;
                StatsUploadManager.AppUsage downloadUsage = manager.appStore.getOrCreate(download.uid);
                // bytes is a double, so the compound assignment narrows the sum back to int.
                downloadUsage.usage.downloadBytes += download.bytes;
                downloadUsage.usage.sponsorship = download.sponsorship;
                downloadUsage.connectionType = download.network.isMetered() ? "WWAN" : "WLAN";
                downloadUsage.networkName = download.network.getMcc();
                downloadUsage.networkId = download.network.getMnc();
                downloadUsage.metered = download.network.isRoaming();

                // While collection is stopped, each traffic message pushes the pending flush back,
                // so the flush runs 10 s after the last traffic message.
                if (manager.collectionStopped) {
                    manager.handler.removeMessages(VpnAction.FLUSH_STATS.ordinal());
                    manager.handler.sendEmptyMessageDelayed(VpnAction.FLUSH_STATS.ordinal(), 10000L);
                }

                // AppUsage does not override equals, so contains compares by identity and each
                // record is queued at most once.
                if (!manager.pendingApps.contains(downloadUsage)) {
                    manager.pendingApps.add(downloadUsage);
                }
                break;

            case ADD_UPLOAD:
                StatsUploadManager.PendingUsage upload = (StatsUploadManager.PendingUsage)msg.obj;
                StatsUploadManager.AppUsage uploadUsage = manager.appStore.getOrCreate(upload.uid);
                uploadUsage.usage.uploadBytes += upload.bytes;
                uploadUsage.usage.sponsorship = upload.sponsorship;

                uploadUsage.connectionType = (upload.network.isMetered() ? "WWAN" : "WLAN");
                uploadUsage.networkName = upload.network.getMcc();

                uploadUsage.networkId = upload.network.getMnc();
                uploadUsage.metered = upload.network.isRoaming();

                if (manager.collectionStopped) {
                    manager.handler.removeMessages(VpnAction.FLUSH_STATS.ordinal());
                    manager.handler.sendEmptyMessageDelayed(VpnAction.FLUSH_STATS.ordinal(), 10000L);
                }
                if (!manager.pendingApps.contains(uploadUsage)) {
                    manager.pendingApps.add(uploadUsage);
                }
                break;
            case START_STATS_COLLECTION:

                manager.collectUsage();
                // Reposting itself after flushIntervalSec * 1000 ms makes collection periodic
                // until flushNow removes the pending START message.
                manager.handler.sendMessageDelayed(manager.handler.obtainMessage(VpnAction.START_STATS_COLLECTION.ordinal()), manager.flushIntervalSec * 1000);

                manager.collectionStopped = false;
                break;
            case STOP_STATS_COLLECTION:
                // Collects what has accrued so far; traffic that arrives later is flushed by the
                // 10 s debounce above.
                manager.collectUsage();
                manager.collectionStopped = true;
                break;


            case FLUSH_STATS:

                manager.collectUsage();
                manager.uploader.flush();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
