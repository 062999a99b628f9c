/*
 * Handles a tap on a campaign row in the category list, using the row position stored in the
 * view's whole_item tag and the offers list and services of CategoryOffersListAdapter.
 * Non-clickable offers and web offers never open the detail screen. A web offer that has started
 * is tracked and claimed in place; other such offers are ignored. Any other tap is tracked and
 * opens OffersAndRewardDetailActivity for the campaign at that position.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.WebViewOfferClaimer;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.R;

/**
 * Click handler for standard campaign offers in the category list.
 * Opens the offer detail screen or claims a web offer.
 */
class CampaignClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter parent;
    final Content offer;

    CampaignClickListener(CategoryOffersListAdapter parent, Content offer) {
        this.parent = parent;
        this.offer = offer;
    }

    @Override
    public void onClick(View view) {
        // The tag must hold a decimal integer string or parseInt throws; a position at or past the
        // list size is dropped by the next check.
        int position = Integer.parseInt(view.getTag(R.id.whole_item).toString());
        if (position < this.parent.offers.size()) {
            if (offer.isNonClickable() || offer.isWebOffer()) {
                // A web offer that isNotYetStarted reports as not started falls through to the
                // plain return, so it gets no tracking and no claim.
                if (offer.isWebOffer() && !this.parent.appSettings.isNotYetStarted(offer)) {
                    this.parent.trackCampaignClick(offer.getId());
                    WebViewOfferClaimer.getInstance().claimOffer(offer.getId(), AppUtils.OfferCategory.CURRENT);
                    return;
                }
                return;
            }
            // The checks above use the offer bound at construction, but the detail screen opens
            // for whatever the list holds at the tapped position now.
            Content campaign = (Content) this.parent.offers.get(position);
            this.parent.trackCampaignClick(campaign.getId());
            Intent intent = new Intent(this.parent.activity, OffersAndRewardDetailActivity.class);
            intent.putExtra("from", this.parent.offerType.toString());
            intent.putExtra("campaignId", campaign.getId());
            intent.putExtra("isReward", campaign.isReward());
            this.parent.activity.startActivity(intent);
        }
    }

}
