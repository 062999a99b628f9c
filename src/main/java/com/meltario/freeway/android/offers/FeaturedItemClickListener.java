/*
 * Opens the detail screen for a tapped featured offer. The exception is an eligible in-app offer
 * while campaignService reports blocking by the operator, which shows the grayed-out screen
 * instead.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.PurchaseSubscriptionOfferGrayedOutActivity;

class FeaturedItemClickListener implements View.OnClickListener
{
	
	final FeaturedOffersAdapter adapter;

	final Content offer;
	
	FeaturedItemClickListener(FeaturedOffersAdapter adapter, Content offer)
	{
		this.adapter = adapter;
		this.offer = offer;
	}

	@Override
	public void onClick(View v) 
	{
		// The blocked path starts the grayed-out activity with no extras and logs no campaign
		// event; only the detail path calls logCampaignEvent.
		if(adapter.campaignService.isBlockedByOperator() && offer.isInAppOffer() && offer.isEligible())
		{
			// launch grayed out offer activity
			Intent offerGrayOutScreenIntent=new Intent(adapter.activity, PurchaseSubscriptionOfferGrayedOutActivity.class);
			adapter.activity.startActivity(offerGrayOutScreenIntent);
		}
		else
		{
			adapter.logCampaignEvent(offer.getId());
			
			Intent detailIntent=new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
			// The same three extras, campaignId, from and isReward, are passed by
			// FeaturedItemActionListener when it opens this screen.
			detailIntent.putExtra("campaignId", offer.getId());
			detailIntent.putExtra("from",OfferCategory.FEATURED.toString());
			detailIntent.putExtra("isReward",offer.isReward());
			adapter.activity.startActivity(detailIntent);
		}
	}

}
