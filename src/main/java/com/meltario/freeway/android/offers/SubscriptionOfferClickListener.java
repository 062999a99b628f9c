/*
 * Handles a tap on a subscription offer in the featured list; offer is the tapped item and
 * targetOffer is the one actually opened. An operator block on an eligible in-app offer sends the
 * user to the grayed-out purchase screen with no logging. Otherwise targetOffer is launched,
 * opened as a web offer or shown in the detail screen, and the tapped offer's campaign event is
 * logged afterward.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.PurchaseSubscriptionOfferGrayedOutActivity;

/**
 * Click handler for subscription offer tap actions.
 * Routes to the appropriate target offer or redirects to subscription purchase flow.
 */
class SubscriptionOfferClickListener implements View.OnClickListener {
    final FeaturedOffersAdapter adapter;
    final Content offer;
    final Content targetOffer;

    SubscriptionOfferClickListener(FeaturedOffersAdapter adapter, Content offer, Content targetOffer) {
        this.adapter = adapter;
        this.offer = offer;
        this.targetOffer = targetOffer;
    }

    @Override
    public void onClick(View view) {
        if (this.adapter.campaignService.isBlockedByOperator() && offer.isInAppOffer() && offer.isEligible()) {
            Intent intent = new Intent(this.adapter.activity, PurchaseSubscriptionOfferGrayedOutActivity.class);
            this.adapter.activity.startActivity(intent);
        } else {
            // A direct launch needs a visible target and a tapped offer whose usage limit is not
            // -1. With a limit of -1, a web target still opens through openWebOffer and any other
            // target opens the detail screen.
            if (this.adapter.campaignService.isCampaignVisible(targetOffer) && offer.getUsageLimitBytes() != -1) {
                this.adapter.launchOffer(targetOffer, 0);
            } else if(targetOffer.isWebOffer()){
                this.adapter.openWebOffer(targetOffer, this.adapter.activity);
            } else {
                Intent intent = new Intent(this.adapter.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("campaignId", targetOffer.getId());
                intent.putExtra("from", OfferCategory.FEATURED.toString());
                intent.putExtra("isReward", targetOffer.isReward());
                this.adapter.activity.startActivity(intent);
            }
            this.adapter.logCampaignEvent(offer.getId());
        }
    }
}
