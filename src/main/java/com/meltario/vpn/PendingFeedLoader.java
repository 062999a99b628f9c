/*
 * Background task that restores usage feeds saved to the app-private file pending_usage_feeds and
 * appends them to its owner's feeds list. The file is read as one Java-serialized List. A missing
 * file is only logged, and any read or cast failure is logged through FileLogger, leaving
 * owner.feeds as it was.
 */
package com.meltario.vpn;

import com.d.a.a.AppUtils;
import com.d.a.a.FileLogger;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

class PendingFeedLoader implements Runnable {

    final UsageFeedUploader owner;

    PendingFeedLoader(UsageFeedUploader owner) {
        this.owner = owner;
    }

	@Override
	public void run() {
		FileInputStream inputStream = null;
		ObjectInputStream is = null;
		try {
			if (owner.context.getFileStreamPath("pending_usage_feeds").exists()) {

				inputStream = owner.context.openFileInput("pending_usage_feeds");
				is = new ObjectInputStream(inputStream);
				// The cast is unchecked, so element types are not verified until the feeds are
				// used.
				List<UsageFeedUploader.UsageFeed> restoredFeeds = (List<UsageFeedUploader.UsageFeed>) is.readObject();
				if (restoredFeeds != null) {
                    owner.feeds.addAll(restoredFeeds);
					FileLogger.logInfo(UsageFeedUploader.TAG, "feeds loaded successfully from the disk");
				} else {
					FileLogger.logInfo(UsageFeedUploader.TAG, "feeds can't be loaded from the disk");
				}


			} else {
				FileLogger.logInfo(UsageFeedUploader.TAG, "No pending feeds found on disk.");
			}

		} catch (Exception e) {
			FileLogger.logException(e);
		} finally {
			AppUtils.closeQuietly(inputStream);
		}
	}
}
