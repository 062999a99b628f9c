package com.meltario.freeway.android.ui;

import android.view.View;

/**
 * Selects one product of the campaign. Position is fixed when the listener is created, so the
 * products list must still hold that index.
 */
class AppItemClickListener implements View.OnClickListener {

	final OffersAndRewardDetailActivity.OfferListAdapter adapter;
	final int position;
	AppItemClickListener(OffersAndRewardDetailActivity.OfferListAdapter adapter, int position){
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(final View view) {
        adapter.activity.selectedOfferIndex = position;
        adapter.activity.isRecurring = adapter.activity.campaign.getProducts().get(position).recurring;
        adapter.activity.price = adapter.activity.campaign.getProducts().get(position).price;
        adapter.activity.productId = adapter.activity.campaign.getProducts().get(position).productId;
        // Redraws all rows so the selection change is shown.
        adapter.notifyDataSetChanged();
    }
}
