/*
 * Starts offer claims and broadcasts their progress through an observable value that listeners
 * register on. claimOffer sends a claim whose payload carries stored anchor times, the auth token
 * and, when the offer's app is installed, whether it is signed by the store, then publishes an
 * IN_PROGESS event. OfferClaimCallback later publishes the outcome on the same eventBus. start3
 * must run first, because it assigns the catalogue, storage, main-thread handler and request
 * options that the claim path reads.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.WebApiRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferManager implements Injector.Component {

	static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, OfferManager.class.getSimpleName());

	public void addListener(Observables.ValueObserver<OfferClaimEvent> listener) {
		eventBus.addObserver(listener);
	}

	public void removeListener(Observables.ValueObserver<OfferClaimEvent> listener){
		eventBus.removeObserver(listener);
	}

	public enum ClaimStatus {
		NOT_AVAILABLE, IN_PROGESS, CLAIM_SUCCESS, CLAIM_FAIL, CLAIM_ERROR, 
	}

	CatalogManager catalogApi;
	/**
	 * Shared with OfferClaimCallback, which sets outcome events on it; observers register through
	 * addListener and removeListener.
	 */
	public Observables.Value<OfferClaimEvent> eventBus =
			Observables.create(Observables.Policy.DEFAULT);
	private int pendingCount = 0;
	private WebApiRequests.RequestOptions cachedFetcher;




	public void claimOffer(OfferCategory category, int offerId) {

		try {
			// keeps the checked InterruptedException handler reachable
			if (false) {
				throw (InterruptedException) null;
			}
			sendClaimRequest(category, offerId);
			OfferClaimEvent e = new OfferClaimEvent(ClaimStatus.IN_PROGESS, category, offerId);
			eventBus.setValue(e);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void sendClaimRequest(OfferCategory category, int offerId) {
		Handler handler = mainHandler;
		// The dialog manager and activity come from the current activity when there is one; with
		// none, both are passed as null.
		ApiCallback<JSONObject> callback = new OfferClaimCallback(this, handler, 
				(BaseFreewayApplication.currentActivity == null) ? null : BaseFreewayApplication.currentActivity.dialogManager,
				BaseFreewayApplication.currentActivity, true, offerId, category);

		WebApiRequests.claimCampaign(callback, buildClaimPayload(offerId), liveFetcher, true);
	}

	private Handler mainHandler;
	private WebApiRequests.RequestOptions liveFetcher;
	private PreferenceStore storage;

	/**
	 * isUnsignedApp is added only when the offer is in the catalogue, has a first app, and that
	 * package is installed; otherwise the key is absent. A JSONException leaves a partly filled
	 * object, which is still returned.
	 */
	private JSONObject buildClaimPayload(int id) {



		JSONObject json = new JSONObject();
		try {

			json.put("id", id);
			json.put("clientAnchorTime", storage.getString(PreferenceStore.PreferenceKey.CLIENT_ANCHOR_TIME));
			json.put("serverAnchorTime", storage.getString(PreferenceStore.PreferenceKey.SERVER_ANCHOR_TIME));
			// Sent with both stored anchor times, in epoch milliseconds.
			json.put("clientCurrentTime", System.currentTimeMillis());
			json.put("token", storage.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN));

			CatalogData.Content c = catalogApi.findCampaignById(id, false, false);
			if(c!=null){
				CatalogData.AppInfo appInfo = c.getFirstContentApp();
				if(appInfo!=null){
					Context context = BaseFreewayApplication.getContext();

					String packageName = appInfo.getPackageName();

					if(AppUtils.isPackageInstalled(context, packageName)){


						boolean isFromPlayStore = AppUtils.isSignedByPlayStore(packageName, appInfo.getSignature());
						json.put("isUnsignedApp", !isFromPlayStore);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}



	@Override
	public void start3() {
		catalogApi = Injector.get(CatalogManager.class);
		this.storage = Injector.get(PreferenceStore.class);
		context = BaseFreewayApplication.getContext();
		this.mainHandler = new Handler(Looper.getMainLooper());
		// Two option sets over the same storage; in this class, only liveFetcher is passed to a
		// request.
		this.cachedFetcher = new WebApiRequests.RequestOptions(storage, true,  true);
		this.liveFetcher = new WebApiRequests.RequestOptions(storage, false, false);
	}


	public enum OfferCategory {
		FEATURED, CURRENT, FAVORITES,

		UPCOMING, LOCATION,

		PAST,
	}

	Context context;

	/**
	 * Status, offer id and category are fixed at construction; resultCode can be set afterwards,
	 * but only from within the package.
	 */
	public static class OfferClaimEvent {

		OfferClaimEvent(ClaimStatus status, OfferCategory category, int offerId) {
			this.status = status;
			this.offerId = offerId;
			this.category = category;
		}

		private final ClaimStatus status;
		public ClaimStatus getStatus() {
			return status;
		}

		private final int offerId;
		public int getOfferId() {
			return offerId;
		}

		private int resultCode;
		final void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		private final OfferCategory category;
		public OfferCategory getCategory() {
			return category;
		}
	}
}
