/*
 * Dialog callback for the silent logout error. It stores -1 as the saved error code and dismisses
 * dialog 505. For the RoamFree brand it then re-initializes the launcher unless
 * handleRoamFreeErrors(false) returns true. Other brands stop after the dismiss.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.PreferenceStore;

class LogoutErrorClickListener implements DialogManager.ClickCallback {
    final  FreewayLauncherActivity  activity;

    LogoutErrorClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.settings2.putInt(PreferenceStore.PreferenceKey.SILENT_LOGOUT_ERROR_CODE, -1, true);

        activity.dialogManager.dismissDialog(505);

        // Only re-initialize when the error was not handled by the RoamFree flow.
        if (Brand.isRoamfree()) {
            boolean isWapi = activity.handleRoamFreeErrors(false);
            if (!isWapi) {
                activity.initialize();
            }
        }
    }
}
