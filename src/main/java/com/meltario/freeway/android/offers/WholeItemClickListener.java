/*
 * Handles a tap anywhere on a category list card whose whole_item tag holds its position. The
 * click is tracked before any branch, so operator-blocked in-app offers are counted too. Blocked
 * in-app offers open the grayed-out purchase screen; other offers open the detail screen or go to
 * handleOfferClick.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.PurchaseSubscriptionOfferGrayedOutActivity;
import com.meltario.freeway.android.R;

/**
 * Click handler for whole offer card taps.
 * Logs campaign event, handles blocked-by-operator state, and opens the offer detail screen.
 */
class WholeItemClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter parent;

    WholeItemClickListener(CategoryOffersListAdapter parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        int position = Integer.parseInt(view.getTag(R.id.whole_item).toString());

        if (position < this.parent.offers.size()) {
            Content campaign = (Content) this.parent.offers.get(position);
            this.parent.trackCampaignClick(campaign.getId());

            if (this.parent.appSettings.isBlockedByOperator() && campaign.isInAppOffer()) {
                Intent intent = new Intent(this.parent.activity, PurchaseSubscriptionOfferGrayedOutActivity.class);
                this.parent.activity.startActivity(intent);
            } else if (campaign.isReward() || !this.parent.appSettings.isCampaignVisible(campaign) || campaign.getContentIconUrls().size() != 1 || campaign.getFirstContentApp().getId() == 11111) {
                Intent intent = new Intent(this.parent.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("from", this.parent.offerType.toString());
                intent.putExtra("campaignId", ((Content) this.parent.offers.get(position)).getId());
                intent.putExtra("isReward", ((Content) this.parent.offers.get(position)).isReward());
                this.parent.activity.startActivity(intent);
            } else {
                this.parent.handleOfferClick(campaign, 0);
            }
        }
    }
}
