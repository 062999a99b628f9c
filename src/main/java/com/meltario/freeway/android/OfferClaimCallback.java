/*
 * Handles the server's answer to a claim for one offer id and category. On success it works out
 * the claim's end time from the claim date and the shorter of the server and catalogue durations,
 * records the purchase in the catalogue, and publishes CLAIM_SUCCESS on the owner's event bus. It
 * then either notifies catalogue listeners or, when the offer is absent from the catalogue, asks
 * for a refresh. On failure or error it publishes CLAIM_FAIL or CLAIM_ERROR and shows a toast;
 * status 410 also forces a catalogue refresh.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.OfferManager.ClaimStatus;
import com.meltario.freeway.android.OfferManager.OfferCategory;
import com.meltario.freeway.android.OfferManager.OfferClaimEvent;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.util.AppRatingHelper;
import com.meltario.freeway.android.util.DateTimeUtils;

import org.json.JSONObject;

/**
 * Handles the response of an offer claim request.
 */

class OfferClaimCallback extends ApiCallback<JSONObject> {

	final OfferManager owner;
	final int offerId;
	final OfferCategory category;

	OfferClaimCallback (
			final OfferManager owner,
			final Handler uiHandler,
			DialogManager dialogManager,
			Activity activity,
			final boolean showProgress,
			final int offerId, OfferCategory category) {
		super(uiHandler, dialogManager, activity, showProgress);
		this.owner = owner;
		this.offerId = offerId;
		this.category = category;
	}

	@Override
	protected void onSuccess(
			int statusCode, CacheEntry<JSONObject> responseObj) {

		super.onSuccess(statusCode, responseObj);

		logError(responseObj, statusCode, null);
		//log result

		String claimDate = null;
		// -1 means no known duration. The server's expiresAfter is in seconds, so 3600 becomes
		// 3600000 ms; a negative value keeps -1.
		long claimDuration = -1;
		if(responseObj!=null && responseObj.data!=null){
			claimDate = responseObj.data.optString("claimedOn");
			if(responseObj.data.has("expiresAfter")){
				long exp = responseObj.data.optLong("expiresAfter");

				if(exp>-1){
					claimDuration = exp*1000l; //convert from sec to mills
				}

			}
		}
		// When claimedOn is missing or empty, the current time is used, formatted in the same
		// pattern that is parsed below.
		if(TextUtils.isEmpty(claimDate)){
			claimDate = DateTimeUtils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true);
		}


		CatalogData.Content c2 = owner.catalogApi.findCampaignById(offerId, false, false);
		if(c2!=null){
			// The shorter known duration wins. Catalogue 7200000 with server 3600000 gives
			// 3600000. If only one side is known, that one is used; if neither is known, the end
			// time is cleared to -1.
			long originalExpiry = c2.getDurationMs();
			if(originalExpiry>-1 && claimDuration>-1){
				claimDuration = (originalExpiry<claimDuration)?originalExpiry:claimDuration; //use smaller duration
			} else {
				if(originalExpiry>-1){
					claimDuration = originalExpiry;
				} else if(claimDuration<=-1){
					claimDuration = -1;
				}
			}

			if(!TextUtils.isEmpty(claimDate)){
				long claimDateMills = DateTimeUtils.parseTimeToMillis(claimDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
				if(claimDuration>-1){
					// End time is the claim time plus the duration, so a claim at t with 3600000
					// ms ends at t plus one hour; it is stored both as millis and as formatted
					// text.
					long endTime = claimDateMills+claimDuration;
					c2.setEndTime(endTime);
					String endTimeStr = DateTimeUtils.formatTimeFromMillis(endTime,
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true);
					c2.setEndTimeText(endTimeStr);
				} else {
					c2.setEndTimeText(null);
					c2.setEndTime(-1);
				}
			}
		}

		// The claim date is recorded against the offer whether or not the catalogue lookup found
		// it.
		owner.catalogApi.updateCampaignPurchase(offerId, -1, claimDate);

		OfferClaimEvent e = new OfferClaimEvent(ClaimStatus.CLAIM_SUCCESS, category, this.offerId);
		// Only success events get -1 here; fail and error events keep the int default of 0.
		e.setResultCode(-1);
		owner.eventBus.setValue(e);

		AppRatingHelper.showRatingIfNeeded();

		if(EnvironmentMode.isNotProduction()){
			String message = owner.context.getResources().getString(R.string.text_debug_success_for_claim);
			String toMsg;

			toMsg = String.format(message, offerId);

			AppUtils.showToast(toMsg, Toast.LENGTH_SHORT, true);

			FileLogger.logInfo(OfferManager.logTag, toMsg);
		}

		if(c2!=null){
			owner.catalogApi.notifyAvailable();
		} else {
			//offer not in current catalog: refresh the catalog now so that it is visible in UI
			FileLogger.logInfo(OfferManager.logTag, "offer is not available in current catalog. So scheduling immediate call to catalog api");
			owner.catalogApi.refreshNow();
		}
	}

	@Override
	protected boolean onFail(
			int statusCode, ResultListener.Error error,
			CacheEntry<JSONObject> responseObj) {
		//log result

		logError(responseObj, statusCode, null);

		// The fail event is published before the message is read, the toast is shown and the
		// response is logged.
		owner.eventBus.setValue(new OfferClaimEvent(ClaimStatus.CLAIM_FAIL, category, this.offerId));

		// msg stays empty unless the body holds error.message. It is shown only for status 410;
		// every other code gets the generic text.
		String msg = "";
		if(responseObj!=null && responseObj.data!=null && responseObj.data.has("error")){
			JSONObject errorObj = responseObj.data.optJSONObject("error");
			if(errorObj!=null){
				msg = errorObj.optString("message");
			}
		}
		if(statusCode==410){

			//refresh now
			owner.catalogApi.refreshNow();

			if(TextUtils.isEmpty(msg)){
				AppUtils.showToastResId(R.string.offer_no_longer_available,
						Toast.LENGTH_SHORT, false);
			} else {
				AppUtils.showToast(msg, Toast.LENGTH_SHORT, false);
			}
		} else {
			AppUtils.showToastResId(R.string.other_issue_in_validating_offer,
					Toast.LENGTH_SHORT, false);
		}
		if(responseObj!=null){
			FileLogger.logError(OfferManager.logTag, "response: "+ responseObj.data);
		} else {
			FileLogger.logError(OfferManager.logTag, "********response is null **********");
		}
		return super.onFail(statusCode, error, responseObj);
	}

	@Override
	protected boolean onError(int statusCode, Exception ex) {

		// Publishes the error event first, then logs and shows the generic toast.
		owner.eventBus.setValue(new OfferClaimEvent(ClaimStatus.CLAIM_ERROR, category, this.offerId));

		logError(null, statusCode, ex);
		FileLogger.logException(ex);

		FileLogger.logError(OfferManager.logTag, "statusCode: "+statusCode);

		AppUtils.showToastResId(R.string.other_issue_in_validating_offer,
				Toast.LENGTH_SHORT, false);

		return super.onError(statusCode, ex);
	}
}
