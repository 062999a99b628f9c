/*
 * Runs launch work on its own thread: it fetches the advertising ID first, and only after that
 * does the activity report the launch.
 */
package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.AppUtils;

class BackgroundInitThread extends Thread {
    final FreewayLauncherActivity activity;

    BackgroundInitThread(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppUtils.fetchAdvertisingId(activity);

        activity.trackFreewayLaunch();
    }
}
