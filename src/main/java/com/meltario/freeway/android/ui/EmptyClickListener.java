/*
 * A click callback that does nothing. UsagePermissionDialog.showError passes it as the OK callback
 * of its alert, so a press runs no extra action.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

class EmptyClickListener implements DialogManager.ClickCallback {

    final UsagePermissionDialog permissionDialog;
    EmptyClickListener(UsagePermissionDialog permissionDialog){
        this.permissionDialog = permissionDialog;
    }

    @Override
    public void onClick(View v) {}

}
