/*
 * Body of each timer tick, run on the scheduler's single worker every POLL_INTERVAL milliseconds.
 * It stops the timer when logged out, starts event tracking and queues a campaign refresh. After
 * the first tick it advances campaign time and progress by one interval. It hides the overlay when
 * offline or ineligible, checks credit timers and finally inspects the foreground app. An
 * exception thrown here stops all later fixed-rate runs.
 */
package com.meltario.smb.backgroundtask;

import android.text.TextUtils;

import com.d.a.a.ConnectivityUtil;
import com.meltario.freeway.android.PreferenceStore;

class RunningProcessTask implements Runnable {
    final RunningProcessTimer owner;
    RunningProcessTask(RunningProcessTimer owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        String authToken = owner.preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);
        if (TextUtils.isEmpty(authToken)) {
            // Stopping cancels future ticks; the return skips the rest of this one.
            owner.stopTimer();
            return;
        }
        owner.eventTracker.onStart();
        owner.refreshHandler.sendEmptyMessage(RunningProcessTimer.FOREGROUND_LISTEN);
        // starts to update campaign server time after timerStarted is true
        if (owner.timerStarted) {
            owner.campaignManager.advanceServerTime(RunningProcessTimer.POLL_INTERVAL);
        }
        // / reports elapsed time to the progress listener
        if (owner.progressListener != null) {
            // The first tick reports 0 because no interval has passed yet; later ticks report
            // 1500.
            owner.progressListener.onProgress(owner.timerStarted ? RunningProcessTimer.POLL_INTERVAL : 0);
        }
        // Set only after the reporting above, so the first tick counts as zero elapsed time.
        owner.timerStarted = true;
        final boolean sponsorshipUnavailable = !RunningProcessTimer.sdkManager.isEligibleForSponsorship();
        if (!ConnectivityUtil.isConnected() || sponsorshipUnavailable) {
            owner.updateOverlay(false);
        }
        RunningProcessTimer.branchManager.checkCreditTimers(RunningProcessTimer.POLL_INTERVAL);
        owner.updateForegroundApp();
    }
}
