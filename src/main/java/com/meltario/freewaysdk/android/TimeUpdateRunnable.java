/*
 * Scheduled step that advances the keeper's time by intervalSeconds, or only logs when the thread
 * was interrupted.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Logger;

class TimeUpdateRunnable implements Runnable {

    final TimeKeeper owner;

    TimeUpdateRunnable(TimeKeeper owner) {
        this.owner = owner;
    }


    @Override
    public void run() {
        if (Thread.interrupted()) {
            Logger.debugExtra(TimeKeeper.TAG, "",
                    "TimeUpdateRunnable=> thread interrupted so not updating Current time. time: " + owner.currentTime);
        } else {
            // A zero or negative time is left unchanged. With the default 5-second interval,
            // 1,000,000 becomes 1,005,000.
            if (owner.currentTime > 0) {
                owner.currentTime = owner.currentTime + (owner.intervalSeconds * 1000);
                Logger.debugExtra(TimeKeeper.TAG, "", "TimeUpdateRunnable=> time after update: " + owner.currentTime);
            }
        }
    }
}
