package com.meltario.freeway.android;

import android.widget.Toast;

/**
 * Runs on the manager's handler thread and reads the live campaign count.
 */
class CampaignSizeToast implements Runnable {
    final CatalogProvider manager;

    CampaignSizeToast(CatalogProvider manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Toast.makeText(manager.context, "CampaignsList size = " + manager.campaigns.size(), Toast.LENGTH_SHORT).show();
    }
}
