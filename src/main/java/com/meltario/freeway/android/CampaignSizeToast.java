package com.meltario.freeway.android;

import android.widget.Toast;

/**
 * Runs on the provider's handler thread and reads the live campaign count.
 */
class CampaignSizeToast implements Runnable {
    final CatalogProvider provider;

    CampaignSizeToast(CatalogProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        Toast.makeText(provider.context, "CampaignsList size = " + provider.campaigns.size(), Toast.LENGTH_SHORT).show();
    }
}
