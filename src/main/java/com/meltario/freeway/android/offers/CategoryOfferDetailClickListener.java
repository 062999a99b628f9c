package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.R;

//no actions on offer
class CategoryOfferDetailClickListener implements View.OnClickListener {

    final CategoryOffersListAdapter offersFragment;

    CategoryOfferDetailClickListener(CategoryOffersListAdapter offersFragment) {
        this.offersFragment = offersFragment;
    }

    @Override
    public void onClick(View v) {
        // The whole_item tag must hold the row position as text.
        int position = Integer.parseInt((v.getTag(R.id.whole_item)).toString());
        if (position < offersFragment.offers.size()) {
            CatalogData.Content content = offersFragment.offers.get(position);

            // Only offers without claimable apps react. Clicks on other rows are ignored.
            if (!content.hasClaimableApps()) {
                offersFragment.trackCampaignClick(content.getId());
                Intent intent = new Intent(offersFragment.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("from", offersFragment.offerType.toString());
                intent.putExtra("campaignId", offersFragment.offers.get(position).getId());
                intent.putExtra("isReward", offersFragment.offers.get(position).isReward());
                offersFragment.activity.startActivity(intent);
            }
        }
    }

}
