package com.meltario.freeway.android;

import android.content.Intent;

import java.util.TimerTask;

/**
 * Polls, while the user is in the system settings, whether this app may install apps now. Once
 * it may, the app comes back to the front and the install dialog goes on; after a minute it stops.
 */
class UnknownSourceTimerTask extends TimerTask {

    private static final int MAX_TICKS = 120;
    final AppInstallDialogManager owner;

    UnknownSourceTimerTask(AppInstallDialogManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.timerTicks++;
        if (owner.activity == null) {
            owner.cancelTimer();
            return;
        }
        if (AppUtils.canInstallUnknownApps(owner.activity)) {
            owner.cancelTimer();
            Intent intent = new Intent(owner.activity, owner.activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            owner.activity.startActivity(intent);
            owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.reshowDialog();
                }
            });
        } else if (owner.timerTicks >= MAX_TICKS) {
            owner.cancelTimer();
        }
    }
}
