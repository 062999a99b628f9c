package com.meltario.freeway.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that finishes the activity when the finish action is broadcast.
 */
class FinishActivityReceiver extends BroadcastReceiver {
    final BaseActivity launcher;
    FinishActivityReceiver(BaseActivity launcher){this.launcher = launcher;}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this exact action finishes the launcher. Calling equals on the constant also
        // handles a null action.
        if("com.meltario.freeway.android.action.finish.self_freeway_2.0.roamfree".equals(intent.getAction())) {
            launcher.finish();
        }
    }
}
