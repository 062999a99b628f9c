/*
 * Periodic job that retries all failed campaign conversions through the tracker, but only while
 * the device reports a network connection.
 */
package com.meltario.freeway.android;

import com.d.a.a.ConnectivityUtil;

class RetryTask implements Runnable {

    final SponsorRewardCompletionTracker tracker;

    RetryTask(SponsorRewardCompletionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        if (ConnectivityUtil.isConnected()) {
            tracker.retryAllFailed();
        }
    }
}
