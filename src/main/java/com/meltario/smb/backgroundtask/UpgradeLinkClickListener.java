package com.meltario.smb.backgroundtask;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.meltario.freeway.android.DialogManager;

/**
 * Upgrade button of the forced-upgrade dialog: opens the upgrade URL, then closes the screen.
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
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
        activity.finish();
    }
}
