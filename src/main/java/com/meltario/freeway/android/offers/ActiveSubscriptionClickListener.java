package com.meltario.freeway.android.offers;

import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.R;

/**
 * Click handler for active subscription widget taps.
 * Logs campaign event and triggers offer launch when the usage limit is -1.
 */
class ActiveSubscriptionClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter parent;

    ActiveSubscriptionClickListener(CategoryOffersListAdapter parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        // The active_subscription_btn tag must parse as an integer. Out-of-range taps are ignored.
        int position = Integer.parseInt(v.getTag(R.id.active_subscription_btn).toString());
        if (position < this.parent.offers.size()) {
            Content campaign = (Content) this.parent.offers.get(position);
            // Every in-range tap is logged. Only campaigns with a usage limit of -1 are handled
            // further; the rest stop here.
            this.parent.trackCampaignClick(campaign.getId());
            if (campaign.getUsageLimitBytes() == -1) {
                this.parent.handleOfferClick(campaign, 0);
            }
        }
    }
}
