/*
 * Main-thread task posted by AppseeManager that refreshes the current activity, if one is set,
 * after recording is enabled.
 */
package com.meltario.freeway.android;

class StopTimersRunnable implements Runnable {

    final AppseeManager owner;

    StopTimersRunnable(AppseeManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (BaseFreewayApplicationLib.currentActivity != null) {
            BaseFreewayApplicationLib.currentActivity.refreshResume();
        }
    }
}
