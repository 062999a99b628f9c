/*
 * Passes a tap to FeaturedOffersAdapter.onOfferAction with the offer given at construction first
 * and the tapped view second, so the adapter decides the action.
 */
package com.meltario.freeway.android.offers;

import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData.Content;

class OfferStatusClickListener implements View.OnClickListener {
    final FeaturedOffersAdapter adapter;
    final Content offer;

    OfferStatusClickListener(FeaturedOffersAdapter adapter, Content offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View view) {
        this.adapter.onOfferAction(offer, view);
    }

}
