/*
 * Runs one usage check for a reward package on its own thread, started by
 * RewardCompletionTracker.checkPackage. It picks a package, either the one given or the current
 * foreground one. It lets the tracker settle the previous package's reward if the package changed,
 * then processes the current package's reward. Finally it records that package as the tracker's
 * current one.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import org.json.JSONObject;

class PackageCheckThread extends Thread {
    final String packageName;
    final RewardCompletionTracker tracker;
    final boolean useForeground;

    PackageCheckThread(RewardCompletionTracker rewardCompletionTracker, String packageName, boolean useForeground) {
        this.tracker = rewardCompletionTracker;
        this.packageName = packageName;
        this.useForeground = useForeground;
    }

    @Override
    public void run() {
        String currentPackage = this.packageName;
        if (this.useForeground) {
            currentPackage = AppUtils.getForegroundPackageName(this.tracker.context);
        }
        if (!TextUtils.isEmpty(currentPackage)) {
            String rewardKey = this.tracker.getRewardKey(currentPackage);
            if (!TextUtils.isEmpty(rewardKey)) {
                JSONObject rewardObj = this.tracker.rewards.optJSONObject(rewardKey);
                // handlePackageChange must run before currentPackageName is updated below, because
                // it compares against the previous package; its result becomes processReward's
                // newSession flag.
                boolean newSession = this.tracker.handlePackageChange(currentPackage);
                if (rewardObj != null) {
                    this.tracker.processReward(rewardObj, newSession);
                } else {
                    // A package with no reward record resets the timing baseline and the
                    // clock-tamper flag, so the next rewarded package starts a fresh interval.
                    this.tracker.lastUsageTimeMillis = 0;
                    this.tracker.overclockReported = false;
                }
            }
            this.tracker.currentPackageName = currentPackage;
        }
    }
}
