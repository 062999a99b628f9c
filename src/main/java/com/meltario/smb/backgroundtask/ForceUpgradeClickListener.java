/*
 * Dialog click callback that finishes the force-upgrade activity on any click, whichever view is
 * passed in.
 */
package com.meltario.smb.backgroundtask;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

class ForceUpgradeClickListener implements DialogManager.ClickCallback {
    final ForceUpgradeActivity activity;

    ForceUpgradeClickListener(ForceUpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
