/*
 * Opens a featured widget's offer. Web offers with usage tracking open WebViewOfferActivity, and
 * web offers without it are claimed in place through WebViewOfferClaimer under FEATURED. Every
 * other offer opens OffersAndRewardDetailActivity with its reward flag, and a null offer is
 * ignored.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.WebViewOfferClaimer;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.WebViewOfferActivity;

class WidgetItemClickListener implements View.OnClickListener {
    final FeaturedWidgetAdapter adapter;
    final Content offer;

    WidgetItemClickListener(FeaturedWidgetAdapter adapter, Content offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View v) {
        // Returns before any call on the offer, so a null offer leads to no navigation.
        if (offer == null) {
            return;
        }
        if(offer.isWebOffer()) {
            if(offer.isUsageTracked()) {
                Intent intent = new Intent(this.adapter.activity, WebViewOfferActivity.class);
                intent.putExtra("campaignId", offer.getId());
                intent.putExtra("from", OfferCategory.FEATURED.toString());
                this.adapter.activity.startActivity(intent);
            } else {
                WebViewOfferClaimer.getInstance().claimOffer(offer.getId(), AppUtils.OfferCategory.FEATURED);
            }
        } else {
            Intent intent = new Intent(this.adapter.activity, OffersAndRewardDetailActivity.class);
            intent.putExtra("campaignId", offer.getId());
            intent.putExtra("from", OfferCategory.FEATURED.toString());
            intent.putExtra("isReward", offer.isReward());
            this.adapter.activity.startActivity(intent);
        }
    }
}
