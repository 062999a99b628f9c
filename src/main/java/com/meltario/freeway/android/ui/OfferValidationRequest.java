/*
 * Handles the server's answer to a purchase validation request for the offer detail activity, on
 * top of the base ApiCallback handling. Every outcome dismisses progress dialog 502, logs through
 * logError and re-enables the claim button. Success queues the product for consumption when the
 * purchase is not recurring, passes the response and purchase SKU to onPurchaseVerified, and
 * refreshes the view. Failure and error record a purchase failure with a message and show a toast.
 * A 410 Gone failure also refreshes the campaign store.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ConsumableProductManager;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.billing.Purchase;
import com.meltario.smb.appsupport.FreewayUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

class OfferValidationRequest extends ApiCallback<JSONObject> {
    final OffersAndRewardDetailActivity activity2;
    final Purchase purchase;

    OfferValidationRequest(OffersAndRewardDetailActivity activity, Handler handler,
                           DialogManager dialogManager, Activity hostActivity,
                           boolean showErrorDialog, Purchase purchase) {
        super(handler, dialogManager, hostActivity, showErrorDialog);
        activity2 = activity;
        this.purchase = purchase;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> response) {
        super.onSuccess(statusCode, response);

        FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4, response.data.toString());

        activity2.dialogManager.dismissDialog(502);

        this.logError(response, statusCode, null);

        if (!activity2.isRecurring) {
            ConsumableProductManager consumableManager = Injector.get(ConsumableProductManager.class);
            consumableManager.queueConsumeId(activity2.productId);
            consumableManager.startConsumeTimer(0);
        }

        activity2.onPurchaseVerified(response.data, purchase.getSku());

        activity2.refreshOfferView();

        FreewayUtils.setViewEnabled(activity2.claimButton, true);
        activity2.isProduction();
    }

    @Override
    protected boolean onFail(int statusCode, ResultListener.Error error, CacheEntry<JSONObject> response) {

        activity2.dialogManager.dismissDialog(502);

        this.logError(response, statusCode, null);

        // The message comes from the response's error.message field, else from the error's string
        // form, else stays empty. For example, a body of {"error":{"message":"Expired"}} yields
        // Expired.
        String message = "";
        if (response != null && response.data != null && response.data.optJSONObject("error") != null) {
            message = response.data.optJSONObject("error").optString("message");

        } else if (error != null && !TextUtils.isEmpty(error.toString())) {
            message = error.toString();
        }
        activity2.trackPurchaseFailWithCode(statusCode, message);

        // HTTP_GONE is 410. For it the campaign store is refreshed, and an empty message falls
        // back to the offer_no_longer_available string.
        if (statusCode == HttpURLConnection.HTTP_GONE) {
            activity2.campaignStore.refreshNow();

            if (TextUtils.isEmpty(message)) {
                AppUtils.showToastResId(R.string.offer_no_longer_available,
                        Toast.LENGTH_SHORT, false);
            } else {
                AppUtils.showToast(message, Toast.LENGTH_SHORT, false);
            }

        } else {
            // Any other status shows the generic validation toast whatever message was parsed, so
            // that message is only recorded in tracking.
            AppUtils.showToastResId(R.string.other_issue_in_validating_offer,
                    Toast.LENGTH_SHORT, false);
        }

        // response can be null here, so its data is logged only when it is present.
        if(response != null) {
            FileLogger.logError(OffersAndRewardDetailActivity.TAG4, "response: "+String.valueOf(response.data));
        } else{
            FileLogger.logError(OffersAndRewardDetailActivity.TAG4, "********response is null **********");
        }

        FreewayUtils.setViewEnabled(activity2.claimButton, true);

        // The base class decides the return value after this class's handling has run.
        return super.onFail(statusCode, error, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception exception) {
        activity2.dialogManager.dismissDialog(502);

        this.logError(null, statusCode, exception);

        activity2.trackPurchaseFailWithCode(statusCode, "internel client onError method");
        FileLogger.logException(exception);
        FileLogger.logError(OffersAndRewardDetailActivity.TAG4, "statusCode: " +statusCode);
        // Unlike onFail, this toast is built directly against the activity rather than through
        // AppUtils.
        Toast.makeText(activity2, AppUtils.getStringResource(R.string.other_issue_in_validating_offer),
                Toast.LENGTH_SHORT).show();
        FreewayUtils.setViewEnabled(activity2.claimButton, true);
        return super.onError(statusCode, exception);
    }
}
