/*
 * Follow-up step posted by LauncherInitTask. It acts only for the Roamfree brand, when the intent
 * lacks a true isResume extra and handleRoamFreeErrors(false) returns false. It then clears
 * isSplashTimerStarted, logs isMpccActivated and starts app loading only when that flag is set.
 */
package com.meltario.freeway.android.ui;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.Brand;

class LauncherResumeTimerTask implements Runnable {
    final LauncherInitTask launcherTask;

    LauncherResumeTimerTask(LauncherInitTask launcherTask) {
        this.launcherTask = launcherTask;
    }

    @Override
    public void run() {
        if (Brand.isRoamfree() &&
                !launcherTask.activity.getIntent().getBooleanExtra("isResume", false)
                && !launcherTask.activity.handleRoamFreeErrors(false)) {
            launcherTask.activity.isSplashTimerStarted = false;
            FileLogger.logInfo(FreewayLauncherActivity.TAG,
                    "Inside timer Run. IsSmartOperatorHandled: " + launcherTask.activity.isMpccActivated.get());
            if (launcherTask.activity.isMpccActivated.get()) {
                launcherTask.activity.startAppLoading();
            }
        }
    }
}
