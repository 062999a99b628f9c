/*
 * Decides when to verify the user's in-app subscriptions with the server, and records unsubscribe
 * events reported back. start3 must run before verify: it fetches the store and catalog manager
 * used by the task and the request, and registers a ForegroundListener that sets appForeground on
 * catalog changes. verify throttles calls using static timestamps and the static flags
 * checkPending and checkInProgress, then hands a SubscriptionCheckTask to a single-thread
 * executor. That task calls checkActiveSubscriptions, whose PurchaseCheckCallback reports invalid
 * bundles through trackUnsubscribe. Because the timing and flag fields are static, all instances
 * share one throttle.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.util.FreewayTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionChecker implements Injector.Component {

	final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "PurchaseProductTracker");

	Context context;
	/**
	 * Millisecond timestamp of the last request sent. 0 means not yet seeded.
	 */
	static long lastCheckTime = 0;
	static long lastForegroundCheckTime = 0;
	/**
	 * 2 * 60 * 1000 = 120000 ms.
	 */
	private static long minIdleIntervalMs = 2 * 60 * 1000; // min interval between checks for a given package
	/**
	 * 30 * 60 * 1000 = 1800000 ms.
	 */
	static long fullCheckIntervalMs = 30 * 60 * 1000;  // interval between checks of all subscriptions
	/**
	 * A single thread runs check tasks one at a time, in submission order.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Set just before a request is sent, and cleared by the callback or by the exception paths
	 * below.
	 */
	static boolean checkInProgress = false;
	/**
	 * Set by verify when a task is queued, and cleared by the task on each of its return paths.
	 */
	static boolean checkPending = false;

	PreferenceStore store;
	CatalogManager catalogManager;
	/**
	 * Set by the catalog listener. Cleared by an expired-mode task, or here when a full check is
	 * due.
	 */
	boolean appForeground = false;
	CatalogManager.CatalogListener foregroundListener = new ForegroundListener(this);

	public SubscriptionChecker(Context context) {
		super();
		this.context = context;
	}

	private boolean isCheckRunning() {
		return checkInProgress || checkPending;
	}

	public void requestVerify(String packageName) {
		verify(packageName);
	}

	public void verify(String packageName) {

		// check if running or pending verification
		if(isCheckRunning()) return;

		// check if need to check
		boolean needCheck = false;
		// The first call seeds both timestamps with the current time, so needCheck and doFullCheck
		// are false then. Only appForeground can start the first check.
		if(lastCheckTime == 0 || lastForegroundCheckTime == 0) {
			lastCheckTime = lastForegroundCheckTime = System.currentTimeMillis();
		}

		long now = System.currentTimeMillis();
		// Needs a package name and at least two minutes since the last request. Example: last
		// 1000000, now 1150000 gives 150000 ≥ 120000, so true.
		needCheck = (!TextUtils.isEmpty(packageName)) && now - lastCheckTime >= minIdleIntervalMs;
		// True once 30 minutes have passed since lastForegroundCheckTime.
		boolean doFullCheck = now - lastForegroundCheckTime >= fullCheckIntervalMs;

		if(!isCheckRunning() && (appForeground || needCheck || doFullCheck)) {
			checkPending = true;
			// A due full check takes precedence: clearing appForeground sends the task down the
			// package-or-all path instead of expired mode.
			if(appForeground && doFullCheck) {
				appForeground = false;
			}

			// Example: appForeground true and doFullCheck false give an expired-only task.
			boolean expiredSubscriptionCheck = appForeground;
			executor.execute(new SubscriptionCheckTask(this, expiredSubscriptionCheck, doFullCheck, packageName, now));
		}
	}

	/**
	 * Case-insensitive match against the offer's content app packages. productKey must not be
	 * null, because equalsIgnoreCase is called on it.
	 */
	final boolean hasProduct(String productKey, CatalogData.Content signedOffer) {
		List<CatalogData.AppInfo> info = signedOffer.getContentApps();
		if(info == null) return false;

		for(CatalogData.AppInfo i : info) {
			if(productKey.equalsIgnoreCase(i.getPackageName())) return true;
		}

		return false;
	}


	/**
	 * Expects checkInProgress to be set by the caller. Both catch blocks clear it, so a failure
	 * here does not leave verify blocked.
	 */
	void checkActiveSubscriptions(JSONArray activeSubscriptionIds, Map<Integer, CatalogData.Content> subscribedOffers,
			Map<String, CatalogData.Content> availableOffersByKey) {
		JSONObject params = new JSONObject();
		try {
			params.put("token", store.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true));
			params.put("activeSubscriptionIds", activeSubscriptionIds);
			// Sends STAGING when EnvironmentMode reports non-production; otherwise PRODUCTION.
			params.put("playStoreKey", EnvironmentMode.isNotProduction() ? FreewayTypes.ServerEnvironment.STAGING.toString() : FreewayTypes.ServerEnvironment.PRODUCTION.toString());

			// A dialog manager is passed only while an activity is current; the handler is null.
			WebApiRequests.verifySubscription(new PurchaseCheckCallback(this, null,
					BaseFreewayApplicationLib.currentActivity != null ? BaseFreewayApplicationLib.currentActivity.dialogManager : null,
							BaseFreewayApplicationLib.currentActivity, true, subscribedOffers, availableOffersByKey),
					params, new WebApiRequests.RequestOptions(store, false, false), true);

		} catch (InterruptedException e) {
			FileLogger.logInfo(TAG, " checkActiveSubscription InterruptedException");
			checkInProgress = false;
			e.printStackTrace();
		} catch (JSONException e) {
			FileLogger.logInfo(TAG, " checkActiveSubscription InterruptedException");
			checkInProgress = false;
			e.printStackTrace();
		}
	}

	@Override
	public void start3() {

		store = (PreferenceStore) Injector.get(PreferenceStore.class);
		catalogManager = (CatalogManager) Injector.get(CatalogManager.class);
		// Registering here is what lets catalog changes set appForeground.
		catalogManager.addCatalogListener(foregroundListener);
	}

	/**
	 * Requires purchase.getPurchasedProduct() to be non-null, because its recurring flag is read.
	 * The reason and transferredToUserId fields are added only when non-empty.
	 */
	void trackUnsubscribe(CatalogData.Content purchase, String msg, String transferedTo) {

		MetricsTracker met = (MetricsTracker) Injector.get(MetricsTracker.class);
		CatalogData.ProductInfo p = purchase.getPurchasedProduct();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(purchase.getId()));
		params.put(MetricsTracker.EventParam.productid.toString(), purchase.getProductId());
		params.put(MetricsTracker.EventParam.type.toString(), p.recurring ? FreewayTypes.BillingType.RECURRING.toString() : FreewayTypes.BillingType.ONE_TIME.toString());
		if (!TextUtils.isEmpty(msg))
			params.put(MetricsTracker.EventParam.reason.toString(), msg);
		if (!TextUtils.isEmpty(transferedTo))
			params.put(MetricsTracker.EventParam.transferredToUserId.toString(), transferedTo);

		met.trackEventInternal(MetricsTracker.EventType.UNSUBSCRIBE, params, TrackingOptions.Provider.All);

	}

}
