/*
 * Observes catalog state for WebViewOfferActivity. On AVAILABLE or UI_UPDATE it looks up the
 * activity's campaignId and stores any match on the activity. Only when markCampaignShown returns
 * true does it show the data-limit-exhausted view and report a session with true. A missing
 * campaign or any other state leaves the activity unchanged.
 */
package com.meltario.freeway.android.ui;

import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.catalog.CatalogData;

/**
 * Catalog update callback
 */
class CatalogStateCallback extends Observables.ValueObserver<CatalogManager.CatalogState> {
    final WebViewOfferActivity activity;

    CatalogStateCallback(WebViewOfferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChange(Observables.Value<CatalogManager.CatalogState> value, Object... args) {
        switch (value.getValue()) {
                case  AVAILABLE: case  UI_UPDATE:
                    CatalogData.Content campaign = activity.campaignManager.findCampaignByIdAny(activity.campaignId);
                    if (campaign != null) {
                        activity.campaign = campaign;
                        if (activity.markCampaignShown(campaign)) {
                            activity.showDataLimitExhausted();
                            activity.reportSession(true);
                        }
                    }
                    break;
                default:
                    break;
            }
    }

}
