/*
 * Passes a click on a featured offer's tagged view to the adapter's onOfferAction, along with the
 * offer bound to this listener and the clicked view.
 */
package com.meltario.freeway.android.offers;

import android.view.View;

import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.R;

class FeaturedItemTagClickListener implements View.OnClickListener
{
	final FeaturedOffersAdapter adapter;

	final Content offer;
	
	FeaturedItemTagClickListener(FeaturedOffersAdapter adapter, Content offer)
	{
		this.adapter = adapter;
		this.offer = offer;
	}


	@Override
	public void onClick(View v) 
	{
		Integer.parseInt(v.getTag(R.id.whole_item).toString());

		adapter.onOfferAction(offer, v);
	}
}
