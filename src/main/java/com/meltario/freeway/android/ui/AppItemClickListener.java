/*
 * Handles a tap on one row of the offer list. It copies that product's recurring flag, price and
 * product id into the owning detail activity, records the row as the selected offer, and then has
 * the adapter rebind its rows. The adapter's context must be that activity, or each cast throws.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class AppItemClickListener implements View.OnClickListener {

	final OffersAndRewardDetailActivity.OfferListAdapter adapter;
	final int position;
	AppItemClickListener(OffersAndRewardDetailActivity.OfferListAdapter adapter, int position){
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(final View view) {
        ((OffersAndRewardDetailActivity) adapter.getContext()).selectedOfferIndex = position;
        ((OffersAndRewardDetailActivity) adapter.getContext()).isRecurring = ((OffersAndRewardDetailActivity) adapter.getContext()).campaign.getProducts().get(position).recurring;
        ((OffersAndRewardDetailActivity) adapter.getContext()).price = ((OffersAndRewardDetailActivity) adapter.getContext()).campaign.getProducts().get(position).price;
        ((OffersAndRewardDetailActivity) adapter.getContext()).productId = ((OffersAndRewardDetailActivity) adapter.getContext()).campaign.getProducts().get(position).productId;
        adapter.notifyDataSetChanged();
    }
}
