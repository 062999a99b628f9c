/*
 * Activates the campaign shown in the offer detail activity for the app tapped in its icon grid.
 * It passes the campaign's usage limit and id along with the app's package, name and id.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.AdapterView;

import com.meltario.freeway.android.catalog.CatalogData;

class OfferItemClickListener implements AdapterView.OnItemClickListener {
    final OffersAndRewardDetailActivity activity;

    OfferItemClickListener(OffersAndRewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // These defaults are sent when the grid has no item at the tapped position: id 0 and an
        // empty package and name, so activation still runs.
        int appId = 0;
        String appPackage = "";
        String appName = "";

        CatalogData.AppInfo item = (CatalogData.AppInfo) activity.iconGridView.getItemAtPosition(position);
        if (item != null) {
            appPackage = item.getPackageName();
            appId = item.getId();
            appName = item.getName();
        }

        activity.activateOffer(activity.campaign.getUsageLimitBytes(),
                appPackage,
                appName,
                activity.campaign.getId(),
                appId);
    }
}
