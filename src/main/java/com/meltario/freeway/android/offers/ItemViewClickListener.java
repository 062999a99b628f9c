/*
 * Opens a campaign from a category list item whose plain view tag holds its position as text. When
 * the operator block is on and the offer is in-app, it opens the grayed-out purchase screen
 * without tracking. Otherwise it records the click and opens OffersAndRewardDetailActivity with
 * the list's offer type, the campaign id and the reward flag.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.PurchaseSubscriptionOfferGrayedOutActivity;

/**
 * Click handler for offer items tagged with their list position
 */
class ItemViewClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter parent;

    ItemViewClickListener(CategoryOffersListAdapter parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        // Reads the unkeyed tag, not the keyed tags the other listeners use; a non-integer tag
        // makes parseInt throw, and positions past the list end are ignored.
        int position = Integer.parseInt(view.getTag().toString());
        if (position < parent.offers.size()) {
            Content offer = (Content) parent.offers.get(position);
            if (parent.appSettings.isBlockedByOperator() && offer.isInAppOffer()) {
                Intent intent = new Intent(parent.activity, PurchaseSubscriptionOfferGrayedOutActivity.class);
                parent.activity.startActivity(intent);
            } else {
                parent.trackCampaignClick(offer.getId());
                Intent intent = new Intent(parent.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("from", parent.offerType.toString());
                intent.putExtra("campaignId", offer.getId());
                intent.putExtra("isReward", offer.isReward());
                parent.activity.startActivity(intent);
            }
        }
    }
}
