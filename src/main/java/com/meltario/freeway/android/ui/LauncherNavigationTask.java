/*
 * Runnable that, when run, passes the target captured at construction to the launcher's
 * startRoamfreeMessage.
 */
package com.meltario.freeway.android.ui;

class LauncherNavigationTask implements Runnable {
    final FreewayLauncherActivity activity;
    final String target;

    LauncherNavigationTask(FreewayLauncherActivity activity, String target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void run() {
        activity.startRoamfreeMessage(target);
    }
}
