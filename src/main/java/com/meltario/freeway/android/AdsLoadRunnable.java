package com.meltario.freeway.android;

class AdsLoadRunnable implements Runnable {
	final CatalogManager ads;
	final String placement;
	final String requestUrl;
	final AppUtils.OfferCategory result;
	final CatalogManager.CatalogState callback;
	AdsLoadRunnable(CatalogManager ads, String placement, String requestUrl, AppUtils.OfferCategory result, CatalogManager.CatalogState callback) {
		this.ads = ads;
		this.placement = placement;
		this.requestUrl = requestUrl;
		this.result = result;
		this.callback = callback;
	}

	/**
	 * Resets lastSyncTime, builds the campaign lists on this thread, then hands display to the
	 * campaign store's handler.
	 */
	public void run() {
		ads.lastSyncTime = 0;
		// Place filtering applies only to the Roamfree brand.
		if (Brand.isRoamfree()) {
			TriposoPlacesManager.getInstance().filterByName(placement);
		}
		ads.buildCampaignLists(requestUrl, placement, result);

		DataPassNotificationTracker.getInstance().updateCampaigns(ads.listedCampaigns, ads.getCurrentCampaign());

		ads.campaignStore.getHandler().post(new AdsDisplayRunnable(this));
	}
}
