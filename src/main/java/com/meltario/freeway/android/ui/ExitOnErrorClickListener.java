package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

/**
 * Listener for the Exit click in the server error dialog
 */
class ExitOnErrorClickListener implements DialogManager.ClickCallback {
    final BaseLauncherActivity launcher;

    ExitOnErrorClickListener(BaseLauncherActivity launcher){this.launcher = launcher;}

    @Override
    public void onClick(View v) {
        // Clears the retry flag so a later launch gets its automatic retry again.
        launcher.retryShown = false;
        launcher.finish();
    }
}
