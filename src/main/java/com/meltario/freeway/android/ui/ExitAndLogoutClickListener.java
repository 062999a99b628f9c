/*
 * Click handler that opens the Play Store page for the app's own package name and then finishes
 * the launcher activity.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AppUtils;

class ExitAndLogoutClickListener implements View.OnClickListener {

    final FreewayLauncherActivity activity;

    ExitAndLogoutClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AppUtils.openPlayStore(activity, AppUtils.getPackageNameStatic());

        activity.finish();
    }
}
