/*
 * Handles the server's reply to a subscription verification request sent by
 * SubscriptionChecker.checkActiveSubscriptions. On success it walks the "invalid" array and looks
 * up each entry's purchaseId in purchasesById. It records an unsubscribe event for switched and
 * cancelled bundles and checks whether the invalid offer covers the app in the foreground. After
 * the loop it asks the catalog to refresh. If a foreground app matched and a message is present,
 * it starts the invalid-subscription activity, provided one resolves. Each of the three callbacks
 * clears the shared checkInProgress flag so verify can schedule another check.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.util.FreewayTypes;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PurchaseCheckCallback extends ApiCallback<JSONObject> {

	final SubscriptionChecker owner;
	/**
	 * Offer id to CatalogData.Content for the offers sent in the request. The map is raw, so every
	 * lookup is cast.
	 */
	final Map purchasesById;
	/**
	 * Package name to catalog content, used only to find the offer behind the foreground app.
	 */
	final Map offersByPackage;

	PurchaseCheckCallback(SubscriptionChecker owner, Handler handler, DialogManager dialogManager, Activity activity, boolean isProgressDialog,
			Map purchasesById, Map offersByPackage) {
		super(handler, dialogManager, activity, isProgressDialog);

		this.owner = owner;
		this.purchasesById = purchasesById;
		this.offersByPackage = offersByPackage;
	}

	@Override
	protected void onSuccess(int requestId, CacheEntry<JSONObject> response) {
		super.onSuccess(requestId, response);

		// logError runs before the null check, so it also sees a null response.
		logError(response, requestId, null);

		if (response != null && response.data != null) {
			FileLogger.logInfo(SubscriptionChecker.TAG, " checkActiveSubscription onSuccess: " + response.data);

			JSONArray invalidBundles = response.data.optJSONArray("invalid");
			if (invalidBundles != null && invalidBundles.length() > 0) {

				JSONObject bundle = null;
				CatalogData.Content subcribedOffer;
				String message = null;
				String invalidMessage = null;
				// The foreground package is read once, and every invalid entry is compared against
				// this single value.
				String foregroundPackage = AppUtils.getForegroundPackageName(owner.context);
				String packageToBeTerminatedName = null;
				String packageToBeTerminated = null;
				boolean foregroundMatched = false;

				for (int idx = 0; idx < invalidBundles.length(); idx++) {
					bundle = invalidBundles.optJSONObject(idx);

					if (bundle != null && bundle.has("purchaseId")) {
						// optInt is autoboxed to an Integer key, so lookups match only when the
						// map is keyed by Integer ids. Entries without a known offer are skipped
						// entirely.
						subcribedOffer = (CatalogData.Content) purchasesById.get(bundle.optInt("purchaseId"));

						if (subcribedOffer == null)
							continue;

						message = bundle.optString("message");

						if (bundle.optInt("code") == FreewayTypes.BundleError.EXPIRED_BUNDLE.getCode()) {
							// Expired bundles record no unsubscribe event here, but they still
							// take part in the foreground match below.
							subcribedOffer.getPurchasedProduct();

						} else if (bundle.optInt("code") == FreewayTypes.BundleError.SWITCHED_BUNDLE.getCode()) {

							String transferredToId = null;
							// transferredToUserId is passed on as a string only when the field
							// exists and is not JSON null.
							transferredToId = !bundle.isNull("transferredToUserId") ? String.valueOf(bundle
									.optInt("transferredToUserId")) : null;

							// The placeholder is replaced only when the offer has a product name;
							// otherwise the message keeps the placeholder text.
							if (!TextUtils.isEmpty(message) && message.contains("<OVERPASS_OFFER_NAME>")) {
								String offerName = subcribedOffer.getProductName();
								if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(offerName))
									message = message.replace("<OVERPASS_OFFER_NAME>", offerName);
							}

							owner.trackUnsubscribe(subcribedOffer, message, transferredToId);

						} else if (bundle.optInt("code") == FreewayTypes.BundleError.CANCELLED_BUNDLE.getCode()) {
							owner.trackUnsubscribe(subcribedOffer, message, null);
						}

						// Once a foreground app has matched, later entries are still tracked but
						// skip matching, so the first match wins.
						if (foregroundMatched || TextUtils.isEmpty(foregroundPackage)
								|| !offersByPackage.containsKey(foregroundPackage)) {
							continue;
						}

						CatalogData.Content firstInvalidOffer = (CatalogData.Content) offersByPackage.get(foregroundPackage);

						if (firstInvalidOffer != null && subcribedOffer != null) {

							// The foreground package's offer must be the same offer as the invalid
							// purchase, compared by id.
							if (firstInvalidOffer.getId() == subcribedOffer.getId()) {

								// The app's display name comes from the content app whose package
								// equals the foreground package, ignoring case.
								for (CatalogData.AppInfo info : subcribedOffer.getContentApps()) {
									if (info != null && !TextUtils.isEmpty(info.getPackageName())
											&& info.getPackageName().equalsIgnoreCase(foregroundPackage)) {
										packageToBeTerminated = foregroundPackage;
										packageToBeTerminatedName = info.getName();
										foregroundMatched = true;
										break;
									}
								}
								// invalidMessage is set when the ids match even if no content app
								// matched. In that case foregroundMatched stays false, so a later
								// entry can still match and overwrite the message.
								invalidMessage = message;
							}
						}
					}
				}

				// The refresh runs whenever the invalid array is non-empty, whether or not
				// anything matched.
				owner.catalogManager.refreshNow();

				if (foregroundMatched && !TextUtils.isEmpty(invalidMessage)) {
					Intent intent = new Intent();
					intent.setAction("com.meltario.subscription.invalid.message.activity.roamfree");
					intent.putExtra("usage.data.limit.exhausted.app.name.roamfree", packageToBeTerminatedName);
					intent.putExtra("usage.data.limit.exhausted.app.package.roamfree", packageToBeTerminated);
					intent.putExtra("subscription_invalid_message", invalidMessage);

					// Starting the intent only when an activity resolves avoids
					// ActivityNotFoundException.
					List<ResolveInfo> resolveInfo = owner.context.getPackageManager().queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);
					boolean isIntentSafe = resolveInfo.size() > 0;

					if (isIntentSafe) {
						// FLAG_ACTIVITY_NEW_TASK is needed because owner.context is a plain
						// Context, not necessarily an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						owner.context.startActivity(intent);
					}

				}
			}
		} else {
			FileLogger.logInfo(
					SubscriptionChecker.TAG,
					" checkActiveSubscription onSuccess: "
							+ (response == null ? "response is null" : response.data));

		}

		// This clear runs for null and non-null responses alike, which lets the next verify
		// proceed.
		SubscriptionChecker.checkInProgress = false;
	}

	@Override
	protected boolean onFail(int requestId, ResultListener.Error error, CacheEntry<JSONObject> response) {

		// The flag is cleared first, before logging and before the superclass handles the failure.
		SubscriptionChecker.checkInProgress = false;

		FileLogger.logInfo(
				SubscriptionChecker.TAG,
				" checkActiveSubscription onFail: " + (response != null ? response.data : "") + " statusCode: "
						+ requestId);
		logError(response, requestId, null);
		return super.onFail(requestId, error, response);
	}

	@Override
	protected boolean onError(int requestId, Exception ex) {

		FileLogger.logInfo(SubscriptionChecker.TAG, " checkActiveSubscription onError: statusCode=" + requestId);
		logError(null, requestId, ex);
		FileLogger.logException(ex);
		SubscriptionChecker.checkInProgress = false;
		return super.onError(requestId, ex);
	}
}
