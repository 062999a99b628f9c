/*
 * Handles a tap on a featured offer's action. An offer with claimable apps is ignored. Any other
 * offer is logged and then either launched at once or shown on the detail screen.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

class FeaturedItemActionListener implements View.OnClickListener
{

	final FeaturedOffersAdapter adapter;
	
	final Content offer;
	
	FeaturedItemActionListener(FeaturedOffersAdapter adapter, Content offer)
	{
		this.adapter = adapter;
		this.offer = offer;
	}
	
	@Override
	public void onClick(View v) 
	{
		if(!offer.hasClaimableApps())
		{
			adapter.logCampaignEvent(offer.getId());

			// Visible non-reward offers and web offers launch directly. Rewards and campaigns that
			// are not visible go to the detail screen, which is told the tap came from the
			// featured list.
			if((!offer.isReward() && adapter.campaignService.isCampaignVisible(offer)) || offer.isWebOffer())
			{
				adapter.launchOffer(offer,0);
			}
			// Otherwise open the offer details
			else
			{
				Intent detailIntent=new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
				detailIntent.putExtra("campaignId", offer.getId());
				detailIntent.putExtra("from",OfferCategory.FEATURED.toString());
				detailIntent.putExtra("isReward",offer.isReward());
				adapter.activity.startActivity(detailIntent);
			}
		}
		
	}
}
