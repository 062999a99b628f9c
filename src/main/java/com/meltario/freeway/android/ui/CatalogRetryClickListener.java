package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;

/**
 * Listener for the Retry click in the no internet dialog
 */
class CatalogRetryClickListener implements DialogManager.ClickCallback {

    final BaseLauncherActivity launcher;
    CatalogRetryClickListener(BaseLauncherActivity launcher){this.launcher = launcher;}

            @Override
            public void onClick(View v) {
                // Closes dialog 503 directly, since the dismissDialog override would keep it.
                // checkNetworkAndLoadCatalog may reopen it.
                launcher.dialogManager.dismissDialog(503);
                launcher.checkNetworkAndLoadCatalog();
            }
        }
