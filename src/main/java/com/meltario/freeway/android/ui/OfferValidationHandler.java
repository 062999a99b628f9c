/*
 * Handles the reply to the offer claim request for the detail screen. Every outcome closes
 * progress dialog 502, logs through logError, re-enables the claim button and ends in the matching
 * base-class method. Success passes the JSON body to the activity; failure shows a toast chosen by
 * status code.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;

import org.json.JSONObject;

class OfferValidationHandler extends ApiCallback<JSONObject> {
    final  OffersAndRewardDetailActivity activity;
	OfferValidationHandler(final OffersAndRewardDetailActivity activity, Handler handler, DialogManager dialogManager,
						   Activity parentActivity, boolean silentErrors) {
		super(handler, dialogManager, parentActivity, silentErrors);
		this.activity = activity;
	}

	@Override
	protected void onSuccess(final int statusCode, final CacheEntry<JSONObject> entry) {
		// The base handling runs first. entry.data is then read without a null check, while onFail
		// checks both entry and data.
		super.onSuccess(statusCode, entry);
        FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4, entry.data.toString());
        logError(entry, statusCode, null);
        activity.dialogManager.dismissDialog(502);
        activity.onClaimSuccess(entry.data);
        FreewayUtils.setViewEnabled(activity.claimButton, true);
	}

	@Override
	protected boolean onFail(final int statusCode, final  ResultListener.Error error, final CacheEntry<JSONObject> entry) {
        activity.dialogManager.dismissDialog(502);
        logError(entry, statusCode, null);
        String errorMessage = "";
        // The server message is read from error.message in the body; it stays empty when the body,
        // the error object or the message is absent.
        if (entry != null && entry.data != null && entry.data.optJSONObject("error") != null) {
            errorMessage = entry.data.optJSONObject("error").optString("message");
        }
        // 410 (Gone) refreshes the catalog store and shows the server text, or the
        // no-longer-available string when that text is empty. Any other status shows the generic
        // validation-issue toast instead.
        if(statusCode == 410){
            activity.campaignStore.refreshNow();
            if(TextUtils.isEmpty(errorMessage)) {
                AppUtils.showToastResId(R.string.offer_no_longer_available,
                        Toast.LENGTH_SHORT, false);
            }else{
                AppUtils.showToast(errorMessage,Toast.LENGTH_SHORT, false);
            }
        }else{
            AppUtils.showToastResId(R.string.other_issue_in_validating_offer,
                    Toast.LENGTH_SHORT, false);
        }
        if (entry != null) {
            FileLogger.logError(OffersAndRewardDetailActivity.TAG4, "response: " + entry.data);
        } else {
            FileLogger.logError(OffersAndRewardDetailActivity.TAG4, "********response is null **********");
        }
        FreewayUtils.setViewEnabled(activity.claimButton, true);
		// The return value comes from the base class, after this method has already shown its own
		// toast.
		return super.onFail(statusCode, error, entry);
	}

	@Override
	protected boolean onError(final int httpStatusCode, Exception e) {
        // A transport-level error has no body to parse, so it always shows the generic validation
        // message, built directly with the activity as context.
        activity.dialogManager.dismissDialog(502);
        logError(null, httpStatusCode, e);
        FileLogger.logException(e);
        FileLogger.logError(OffersAndRewardDetailActivity.TAG4, "statusCode: " + httpStatusCode);
        Toast
                .makeText(
                        activity,
                        AppUtils.getStringResource(R.string.other_issue_in_validating_offer),
                        Toast.LENGTH_SHORT).show();
        FreewayUtils.setViewEnabled(activity.claimButton, true);
		return super.onError(httpStatusCode, e);
	}
}
