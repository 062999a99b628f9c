/*
 * Handles a tap on an offer row by reading the row position from the view's tag and ignoring
 * positions past the end of the adapter's offers list. It then routes on the campaign captured at
 * construction. Web offers that are usage-tracked or eligible open the web-view screen. Other web
 * offers bump the adapter counter and are claimed through the claimer singleton. Sponsored non-web
 * campaigns do nothing, and all remaining cases open the detail screen.
 */
package com.meltario.freeway.android.offers.click;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.WebViewOfferClaimer;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.WebViewOfferActivity;

class OfferClickListener implements View.OnClickListener {
  final OfferListAdapter adapter;
  final CatalogData.Content campaign;

  /*package*/OfferClickListener(OfferListAdapter adapter, CatalogData.Content campaign) {
    this.adapter = adapter;
    this.campaign = campaign;
  }

  @Override
  public void onClick(View view) {
    // The tag under whole_item must be present and hold a decimal integer, since a null tag throws
    // NullPointerException and other text throws NumberFormatException.
    int pos = Integer.parseInt(view.getTag(R.id.whole_item).toString());
    if (pos >= adapter.offers.size()) {
      return;
    }
    if (campaign.hasSponsor() || campaign.isWebOffer()) {
      if (campaign.isWebOffer()) {
        if (campaign.isUsageTracked() || campaign.isEligible()) {
          Intent detailIntent = new Intent(adapter.activity, WebViewOfferActivity.class);
          detailIntent.putExtra("from", adapter.offerListType.toString());
          detailIntent.putExtra("campaignId", campaign.getId());
          adapter.activity.startActivity(detailIntent);
        } else {
          adapter.updateCounter(campaign.getId());
          WebViewOfferClaimer.getInstance().claimOffer(campaign.getId(), AppUtils.OfferCategory.CURRENT);
        }
      }
    } else {
      // This branch reads the item at the tapped position rather than the captured campaign, and
      // the cast assumes that element is a Content.
      CatalogData.Content content = (CatalogData.Content) adapter.offers.get(pos);
      adapter.updateCounter(content.getId());
      Intent detailIntent = new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
      detailIntent.putExtra("from", adapter.offerListType.toString());
      detailIntent.putExtra("campaignId", content.getId());
      detailIntent.putExtra("isReward", content.isReward());
      adapter.activity.startActivity(detailIntent);
    }
  }

}
