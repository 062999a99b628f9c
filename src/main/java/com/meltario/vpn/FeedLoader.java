/*
 * Restores usage feeds saved by UsageUploader.savePendingFeeds from the app's private file into
 * the owner's pending list. UsageUploader queues it once on its scheduler thread at construction,
 * right after the id-map loader.
 */
package com.meltario.vpn;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import com.d.a.a.AppUtils;
import com.d.a.a.FileLogger;

/**
 * Load saved feeds.
 *
 */
class FeedLoader implements Runnable{
    final UsageUploader owner;

    FeedLoader(UsageUploader serviceRef) {
        owner = serviceRef;
    }

    @SuppressWarnings("unchecked")
    public void run(){
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try {
            if (!owner.context.getFileStreamPath(UsageUploader.USAGE_FILE_NAME).exists()) {
                FileLogger.logInfo(UsageUploader.logTag, "No pending feeds found on disk.");
                return;
            }
            fis = owner.context.openFileInput(UsageUploader.USAGE_FILE_NAME);
            ois = new ObjectInputStream(fis);
            // The cast only checks that a List came back; element types are not checked here. Any
            // read or cast failure lands in the catch below, so pendingFeeds is left as it was.
            List<UsageUploader.UsageFeed> savedFeeds = (List<UsageUploader.UsageFeed>)ois.readObject();
            if (savedFeeds != null) {
                // Appends rather than replaces, so feeds added through addFeed before this runs
                // are kept.
                owner.pendingFeeds.addAll(savedFeeds);
                FileLogger.logInfo(UsageUploader.logTag, "feeds loaded successfully from the disk");
            } else {
                FileLogger.logInfo(UsageUploader.logTag, "feeds can't be loaded from the disk");
            }
        } catch (Exception e) {
            FileLogger.logException(e);
        } finally {
            AppUtils.closeQuietly(fis);
        }
    }
}
