/*
 * Handles a purchase-style tap on a featured offer that has no claimable apps; other offers are
 * ignored. After logging the campaign, it launches the offer directly through the adapter when it
 * is a web offer or a visible non-reward offer. Any other offer opens the detail screen as coming
 * from FEATURED.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

class OfferPurchaseClickListener implements View.OnClickListener {
    final FeaturedOffersAdapter adapter;
    final Content offer;

    OfferPurchaseClickListener(FeaturedOffersAdapter adapter, Content offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View view) {
        if (!offer.hasClaimableApps()) {
            this.adapter.logCampaignEvent(offer.getId());

            // For example, a reward offer that is not a web offer always goes to the detail
            // screen, even when it is visible.
            if ((!offer.isReward() && this.adapter.campaignService.isCampaignVisible(offer)) || offer.isWebOffer()) {
                this.adapter.launchOffer(offer, 0);
            } else {
                Intent intent = new Intent(this.adapter.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("campaignId", offer.getId());
                intent.putExtra("from", OfferCategory.FEATURED.toString());
                intent.putExtra("isReward", offer.isReward());
                this.adapter.activity.startActivity(intent);
            }
        }
    }

}
