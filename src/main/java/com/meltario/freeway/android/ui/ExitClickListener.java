/*
 * Exit callback for the launcher's no-internet dialog; it finishes the launcher and, unlike the
 * server error dialog's listener, leaves retryShown as it is.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

/**
 * Listener to finish the launcher
 */
class ExitClickListener implements DialogManager.ClickCallback {
    final BaseLauncherActivity launcher;
    ExitClickListener(BaseLauncherActivity launcher){this.launcher = launcher;}

    @Override
    public void onClick(View v) {
        launcher.finish();
    }
}
