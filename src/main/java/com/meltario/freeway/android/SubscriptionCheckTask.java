/*
 * Runnable that SubscriptionChecker.verify submits to its single-thread executor to pick which
 * in-app offers to verify with the server. It returns early if a request is already in flight.
 * Otherwise it collects eligible offers that have no purchased product or a recurring one, and
 * sends one of three requests: expired offers only, the single offer covering a given package, or
 * all collected offers. Both return paths clear checkPending. Any request it starts first sets
 * checkInProgress, which PurchaseCheckCallback clears.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.util.DateTimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

class SubscriptionCheckTask implements Runnable {

	final SubscriptionChecker owner;
	/**
	 * Receives verify's doFullCheck value. When true, the single-package request is skipped.
	 */
	final boolean foregroundOnly;
	final boolean expiredOnly;
	final String packageName;
	/**
	 * The time of the verify call. It is written to both check timestamps when a non-expired
	 * request is sent.
	 */
	final long requestTime;

	SubscriptionCheckTask(SubscriptionChecker owner, boolean expiredOnly, boolean foregroundOnly, String packageName,
			long requestTime) {
		super();

		this.owner = owner;
		this.expiredOnly = expiredOnly;
		this.foregroundOnly = foregroundOnly;
		this.packageName = packageName;
		this.requestTime = requestTime;
	}

	@Override
	public void run() {

		if (SubscriptionChecker.checkInProgress) {
			FileLogger.logInfo(SubscriptionChecker.TAG, "verifySubscription api is already in progress");
			// Clearing the pending flag lets a later verify schedule again once the running
			// request finishes.
			SubscriptionChecker.checkPending = false;
			return;
		}

		// The byPackage map serves both the package lookup here and the callback's foreground
		// match.
		Map<String, CatalogData.Content> contentsForPackages = owner.catalogManager.buildCampaignIndex().byPackage;
		Map<Integer, CatalogData.Content> inAppContentForAccount = owner.catalogManager.getInAppCampaignsByKey();

		// With no in-app offers nothing is sent, and only checkPending is cleared.
		if (inAppContentForAccount.size() > 0) {

			Map<Integer, CatalogData.Content> subscribedOffers = new HashMap<Integer, CatalogData.Content>();
			Map<Integer, CatalogData.Content> foregroundOffers = null;
			JSONArray offers = new JSONArray();
			JSONArray asubIds = new JSONArray();

			// Server time is read once and used for every expiry comparison in the loop.
			long serverTime = owner.store.getLong(PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);

			for (int offerId : inAppContentForAccount.keySet()) {
				CatalogData.Content signedOffer = inAppContentForAccount.get(offerId);

				if (signedOffer == null
						|| !signedOffer.isInAppOffer()
						|| !signedOffer.isEligible())
					continue;

				// One-time purchases are skipped; only offers not yet purchased or on a recurring
				// product are checked.
				if ((signedOffer.getPurchasedProduct() == null || signedOffer.getPurchasedProduct().recurring == true)) {

					if (!expiredOnly) {

						// For a package the offer covers, only that offer is sent. The map value
						// is the package's catalog content, keyed by this offer's id.
						if (!foregroundOnly && !TextUtils.isEmpty(packageName)
								&& owner.hasProduct(packageName, signedOffer) && contentsForPackages.get(packageName) != null) {

							foregroundOffers = new HashMap<Integer, CatalogData.Content>();
							asubIds.put(signedOffer.getId());
							foregroundOffers.put(signedOffer.getId(),  contentsForPackages.get(packageName));
							// The break ends the loop. Offers already gathered in offers go
							// unused, because asubIds takes priority below.
							break;
						}

						// Offers that don't cover the package are gathered for a possible request
						// covering all of them.
						offers.put(signedOffer.getId());
						subscribedOffers.put(signedOffer.getId(), signedOffer);

						continue;
					}

					// In expired mode, offers without end-time text cannot be compared and are
					// skipped.
					if (TextUtils.isEmpty(signedOffer.getEndTimeText())) continue;

					long campaignEndTime = DateTimeUtils.parseTimeToMillis(signedOffer.getEndTimeText(),
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);

					// A negative parse result is ignored. Example: an end of 1000 and a server
					// time of 1500 put the offer in the request.
					if (campaignEndTime > -1 && serverTime > campaignEndTime) {
						offers.put(signedOffer.getId());
						subscribedOffers.put(signedOffer.getId(), signedOffer);
					}

				}
			}

			if (expiredOnly) {  // Check for expired subscriptions

				// Clearing appForeground means the next verify won't choose expired mode until the
				// catalog listener sets it again.
				owner.appForeground = false;
				if (offers.length() > 0) {
					FileLogger.logInfo(SubscriptionChecker.TAG, "For Expired subs offers " + offers);
					SubscriptionChecker.checkInProgress = true;
					owner.checkActiveSubscriptions(offers, subscribedOffers, contentsForPackages);
				}

				// Check for all or only for foreground package
			} else {

				// Check subscription status only for foreground app
				if (asubIds.length() > 0) {
					FileLogger.logInfo(SubscriptionChecker.TAG, "For foreground subs offer " + asubIds);
					// Both timestamps move to requestTime, which restarts the idle and full-check
					// intervals measured in verify.
					SubscriptionChecker.lastCheckTime = requestTime;
					SubscriptionChecker.lastForegroundCheckTime = SubscriptionChecker.lastCheckTime;
					SubscriptionChecker.checkInProgress = true;
					owner.checkActiveSubscriptions(asubIds, foregroundOffers, contentsForPackages);
				} else if(SubscriptionChecker.lastForegroundCheckTime >= SubscriptionChecker.fullCheckIntervalMs
						&& offers.length() > 0) {

					// Every collected offer id and the map of those offers are sent together.
					FileLogger.logInfo(SubscriptionChecker.TAG, "For all subs offers " + offers);
					SubscriptionChecker.lastCheckTime = requestTime;
					SubscriptionChecker.lastForegroundCheckTime = SubscriptionChecker.lastCheckTime;
					SubscriptionChecker.checkInProgress = true;
					owner.checkActiveSubscriptions(offers, subscribedOffers, contentsForPackages);
				}
			}
		}

		// Reached after any request has been started, so checkInProgress keeps further verify
		// calls out until the callback clears it.
		SubscriptionChecker.checkPending = false;
	}

}
