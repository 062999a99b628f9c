/*
 * Runs a catalog load for one placement. It zeroes the sync time, narrows the places list on the
 * Roamfree brand, and rebuilds the campaign lists from the request URL and category. It then gives
 * the new lists and the current campaign to the data-pass tracker, and posts the display step to
 * the campaign store's handler.
 */
package com.meltario.freeway.android;

class AdsLoadRunnable implements Runnable {
	final CatalogManager catalogManager;
	final String placement;
	final String requestUrl;
	final AppUtils.OfferCategory category;
	final CatalogManager.CatalogState state;
	AdsLoadRunnable(CatalogManager catalogManager, String placement, String requestUrl, AppUtils.OfferCategory category, CatalogManager.CatalogState state) {
		this.catalogManager = catalogManager;
		this.placement = placement;
		this.requestUrl = requestUrl;
		this.category = category;
		this.state = state;
	}

	public void run() {
		catalogManager.lastSyncTime = 0;
		if (Brand.isRoamfree()) {
			TriposoPlacesManager.getInstance().filterByName(placement);
		}
		catalogManager.buildCampaignLists(requestUrl, placement, category);

		DataPassNotificationTracker.getInstance().updateCampaigns(catalogManager.listedCampaigns, catalogManager.getCurrentCampaign());

		// The display step is posted rather than run inline, so the state update and listener call
		// happen on the handler's thread and only after the tracker has the new lists.
		catalogManager.campaignStore.getHandler().post(new AdsDisplayRunnable(this));
	}
}
