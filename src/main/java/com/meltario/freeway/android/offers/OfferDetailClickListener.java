/*
 * Opens OffersAndRewardDetailActivity for a featured offer, marked as coming from FEATURED, after
 * logging the campaign event through FeaturedOffersAdapter. Offers that have claimable apps are
 * ignored entirely, with no logging and no navigation.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

class OfferDetailClickListener implements View.OnClickListener {
    final FeaturedOffersAdapter adapter;
    final Content offer;

    OfferDetailClickListener(FeaturedOffersAdapter adapter, Content offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View view) {
        if (!offer.hasClaimableApps()) {
            this.adapter.logCampaignEvent(offer.getId());
            Intent intent = new Intent(this.adapter.activity, OffersAndRewardDetailActivity.class);
            intent.putExtra("campaignId", offer.getId());
            intent.putExtra("from", OfferCategory.FEATURED.toString());
            intent.putExtra("isReward", offer.isReward());
            this.adapter.activity.startActivity(intent);
        }
    }

}
