/*
 * Restores feeds written by UsageStatsUploader.savePendingFeeds. The uploader submits it to its
 * scheduler before the periodic upload. It deserializes the list in the app-private
 * pending_usage_feeds file and appends it to the uploader's shared pendingFeeds.
 */
package com.meltario.vpn;

import com.d.a.a.AppUtils;
import com.d.a.a.FileLogger;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

class PendingFeedsLoader implements Runnable {
    final UsageStatsUploader uploader;

    PendingFeedsLoader(UsageStatsUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        FileInputStream in = null;
        try {
            if (!this.uploader.context.getFileStreamPath("pending_usage_feeds").exists()) {
                FileLogger.logInfo(UsageStatsUploader.logTag, "No pending feeds found on disk.");
            } else {
                in = this.uploader.context.openFileInput("pending_usage_feeds");
                ObjectInputStream objectInput = new ObjectInputStream(in);
                // Unchecked cast: file content of another type throws here, and the catch below
                // only logs it.
                @SuppressWarnings("unchecked")
                List<UsageStatsUploader.UsageFeed> loadedFeeds =
                        (List<UsageStatsUploader.UsageFeed>) objectInput.readObject();
                if (loadedFeeds != null) {
                    // Appends rather than replaces, so feeds added before loading stay; the file
                    // is left in place until savePendingFeeds overwrites it.
                    this.uploader.pendingFeeds.addAll(loadedFeeds);
                    FileLogger.logInfo(UsageStatsUploader.logTag,
                            "feeds loaded successfully from the disk");
                } else {
                    FileLogger.logInfo(UsageStatsUploader.logTag,
                            "feeds can't be loaded from the disk");
                }
            }
        } catch (Exception ex) {
            FileLogger.logException(ex);
        } finally {
            AppUtils.closeQuietly(in);
        }
    }
}
