/*
 * Opens the offer detail screen for one offer fixed at construction. Unlike the row listeners, it
 * reads no position tag and records no campaign click.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

class HistoryItemClickListener implements View.OnClickListener {

    final CategoryOffersListAdapter adapter;
    final CatalogData.Content offer;

    HistoryItemClickListener(CategoryOffersListAdapter adapter, CatalogData.Content offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
        // The "from" extra is always the history category, not the adapter's own offer type.
        intent.putExtra("from", AppUtils.OfferCategory.HISTORY.toString());
        intent.putExtra("campaignId", offer.getId());
        intent.putExtra("isReward", offer.isReward());
        adapter.activity.startActivity(intent);
    }

}
