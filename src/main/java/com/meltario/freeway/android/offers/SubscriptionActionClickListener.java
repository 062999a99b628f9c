package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.PurchaseSubscriptionOfferGrayedOutActivity;
import com.meltario.freeway.android.R;

/**
 * Click handler for subscription offer buttons.
 * Shows a tooltip for offers with several apps, otherwise launches the offer or opens its details.
 */
class SubscriptionActionClickListener implements View.OnClickListener {

    final CategoryOffersListAdapter parent;

    SubscriptionActionClickListener(CategoryOffersListAdapter parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        // The tag is parsed before the operator check, so a non-numeric tag throws even while
        // blocked.
        int position = Integer.parseInt(view.getTag(R.id.active_subscription_btn).toString());

        // While the operator blocks, every tap opens the grayed-out screen, with no range check
        // and no logging.
        if (this.parent.appSettings.isBlockedByOperator()) {
            Intent intent = new Intent(this.parent.activity, PurchaseSubscriptionOfferGrayedOutActivity.class);
            this.parent.activity.startActivity(intent);
        } else if (position < this.parent.offers.size()) {
            Content campaign = (Content) this.parent.offers.get(position);
            this.parent.trackCampaignClick(campaign.getId());

            // Campaigns with more than one content app show a tooltip instead of navigating. The
            // tapped position is stored on the parent first.
            if (campaign.getContentApps().size() > 1) {

                this.parent.tooltipPosition = position;

                // Current carousel position and item count, when a listener is set
                int carouselCurrentPosition = 0;
                int totalDataBundels = 0;
                // Without a listener, both the carousel position and the count stay 0.
                if (this.parent.listener != null) {
                    final int[] scrollPositions = this.parent.listener.getPositions();
                    carouselCurrentPosition = scrollPositions[0];
                    totalDataBundels = scrollPositions[1];
                }

                // Without a listener the tooltip always shows in place. Otherwise it shows in place
                // unless the carousel sits at the tapped position, one
                // past it, or at 3. Example: with the carousel at 5, tapping 4 takes the scrolling
                // branch.
                if (this.parent.listener == null
                        || (carouselCurrentPosition != position
                        && (carouselCurrentPosition - 1) != position
                        && carouselCurrentPosition != 3)) {
                    this.parent.showTooltip(view, this.parent.activity, campaign, position, false);

                } else {

                    // The offset is computed first because setSelection reads tooltipOffset. The
                    // last index passed is the ready campaign count minus 1.
                    this.parent.calculateTooltipOffset(campaign,
                            carouselCurrentPosition, totalDataBundels, position);

                    this.parent.listener.onSeek(position, this.parent.appSettings.getReadyCampaigns().size() - 1, this.parent.tooltipOffset);

                    this.parent.showTooltip(view, this.parent.activity, campaign, position, true);
                }
            } else if ((!campaign.isInAppOffer() || campaign.getFirstContentApp().getId() == 11111) && !campaign.isWebOffer()) {

                // Single-app campaigns that are not in-app, or whose first app id is 11111, open
                // details unless they are web offers. Web offers and the remaining in-app offers
                // go through handleOfferClick.
                Intent intent = new Intent(this.parent.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("from", this.parent.offerType.toString());
                // The id and reward flag are read again from the list at the same position, so
                // they match campaign.
                intent.putExtra("campaignId", ((Content) parent.offers.get(position)).getId());
                intent.putExtra("isReward", ((Content) parent.offers.get(position)).isReward());
                this.parent.activity.startActivity(intent);
            } else {
                this.parent.handleOfferClick(campaign, 0);
            }
        }
    }
}
