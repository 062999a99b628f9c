/*
 * The OK handler for the manual-settings alert (dialog id 522), which UsageAccessClickListener
 * shows when the settings screen throws SecurityException. It closes that alert and shows the
 * usage-permission dialog again.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

class ManualSettingsClickListener implements DialogManager.ClickCallback {

    final UsageAccessClickListener accessDialog;

    ManualSettingsClickListener(UsageAccessClickListener accessDialog){
        this.accessDialog = accessDialog;
    }

    @Override
    public void onClick(View v) {
        accessDialog.dialog.dialogManager.dismissDialog(522);
        accessDialog.dialog.dialog.show();
    }

}
