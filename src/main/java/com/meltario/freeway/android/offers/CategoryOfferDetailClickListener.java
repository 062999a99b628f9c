/*
 * Handles taps on an offer row: an offer with no claimable apps gets a recorded campaign click and
 * opens the offer detail screen, and an offer with claimable apps is left alone.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.R;

//no actions on offer
class CategoryOfferDetailClickListener implements View.OnClickListener {

    final CategoryOffersListAdapter adapter;

    CategoryOfferDetailClickListener(CategoryOffersListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The row position is stored as a tag under the whole_item id and parsed from its text, so
        // a missing or non-numeric tag throws here.
        int position = Integer.parseInt((v.getTag(R.id.whole_item)).toString());
        if (position < adapter.offers.size()) {
            CatalogData.Content content = adapter.offers.get(position);

            if (!content.hasClaimableApps()) {
                adapter.trackCampaignClick(content.getId());
                Intent intent = new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("from", adapter.offerType.toString());
                intent.putExtra("campaignId", adapter.offers.get(position).getId());
                intent.putExtra("isReward", adapter.offers.get(position).isReward());
                adapter.activity.startActivity(intent);
            }
        }
    }

}
