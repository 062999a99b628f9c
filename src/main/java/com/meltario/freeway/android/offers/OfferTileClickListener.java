/*
 * Passes a tile tap to FeaturedOffersAdapter.onOfferClicked with the tapped view and the offer
 * given at construction; the adapter decides what opens.
 */
package com.meltario.freeway.android.offers;

import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData.Content;

class OfferTileClickListener implements View.OnClickListener {
    final FeaturedOffersAdapter adapter;
    final Content offer;

    OfferTileClickListener(FeaturedOffersAdapter adapter, Content offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View view) {
        this.adapter.onOfferClicked(view, offer);
    }

}
