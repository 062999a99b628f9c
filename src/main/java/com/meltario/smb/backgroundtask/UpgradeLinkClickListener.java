package com.meltario.smb.backgroundtask;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.meltario.freeway.android.DialogManager;

/**
 * The upgrade button of the force-upgrade dialog: opens the upgrade link, then closes the screen.
 */
class UpgradeLinkClickListener implements DialogManager.ClickCallback {
    final ForceUpgradeActivity activity;
    final String upgradeUrl;

    UpgradeLinkClickListener(ForceUpgradeActivity activity, String upgradeUrl) {
        this.activity = activity;
        this.upgradeUrl = upgradeUrl;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        activity.finish();
    }
}
