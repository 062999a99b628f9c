/*
 * Marks the launcher's splash timer as invoked, then posts a LauncherResumeTimerTask to the
 * activity's messageHandler.
 */
package com.meltario.freeway.android.ui;

class LauncherInitTask implements Runnable {
    final FreewayLauncherActivity activity;

    LauncherInitTask(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.mIsSplashTimerInvoked.set(true);
        this.activity.messageHandler.post(new LauncherResumeTimerTask(this));
    }
}
