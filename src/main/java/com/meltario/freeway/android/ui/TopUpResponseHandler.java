/*
 * Handles the result of TopUpActivity's top-up request, with one path each for success, a failure
 * response and a transport error. All three dismiss progress dialog 502 and log. Failure and error
 * always record a TOPUP_ATTEMPT event with false as the first argument of buildEventParams, then
 * re-enable submit and clear submitting. On success with a topupId, it stores the pending top-up,
 * PIN and balance in settings2, records the attempt, starts polling, adds a catalog entry and
 * refreshes the view. TopUpClickListener later reads and clears those same keys.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.PendingClaimTracker;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.UnitRates;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;

import java.util.Map;

import org.json.JSONObject;

class TopUpResponseHandler extends ApiCallback<JSONObject> {

    final TopUpActivity activity;

    TopUpResponseHandler(TopUpActivity activity, Handler handler, DialogManager dialogManager, Activity currentActivity, boolean isLogged){
        super(handler, dialogManager, currentActivity, isLogged);
        this.activity = activity;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> entry) {
        super.onSuccess(statusCode, entry);
        logError(entry, statusCode, null);

        // 502 is the top-up progress dialog
        activity.dialogManager.dismissDialog(502);
        PendingClaimTracker pendingClaimTracker = Injector.get(PendingClaimTracker.class);
        // This runs before the has() check, so a response without topupId passes optInt's default
        // of 0.
        pendingClaimTracker.addPending(false, entry.data.optInt("topupId"));

        // Everything after this needs a topupId, including re-enabling submit and clearing
        // submitting.
        if (entry.data.has("topupId")) {
            // Both keys get the same id. TopUpClickListener blocks new submissions while
            // PENDING_TOPUP_ID is above 0, and its finish button sets both keys back to 0.
            activity.settings2.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID,entry.data.optInt("topupId"), true);
            activity.settings2.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID_FOR_EVENT,entry.data.optInt("topupId"), true);

            FileLogger.logInfo(TopUpActivity.TAG, "Topup Id GetTopup"+activity.settings2.getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, true));
            // optString gives an empty string when the response has no "balance", and that empty
            // string is what gets stored.
            activity.settings2.putString(PreferenceStore.PreferenceKey.BALANCE, entry.data.optString("balance").toString(), true);

            activity.onResumeExtra();
            Map<String, Object> params = activity.buildEventParams(true, true);
            activity.metricsTracker.trackEventWithProperties(MetricsTracker.EventType.TOPUP_ATTEMPT, params);
            // A PIN-based top-up stores its "pin" and "instructions". Otherwise only the PIN is
            // cleared, and the previous instruction text stays.
            if (entry.data.has("pin")) {
                activity.settings2.putString(PreferenceStore.PreferenceKey.TOPUP_PIN_CODE, entry.data.optString("pin"), true);
                activity.settings2.putString(PreferenceStore.PreferenceKey.PIN_BASED_TOPUP_INSTRUCTION, entry.data.optString("instructions"), true);
            } else {
                activity.settings2.putString(PreferenceStore.PreferenceKey.TOPUP_PIN_CODE, null, true);
            }

            // parseDouble throws NumberFormatException for a non-numeric amount.
            // TopUpClickListener only ensures it is non-empty.
            activity.settings2.putDouble(PreferenceStore.PreferenceKey.PENDING_TOPUP_AMOUNT, Double.parseDouble(activity.amount), true);
            activity.settings2.putString(PreferenceStore.PreferenceKey.PENDING_TOPUP_DATA_AMOUNT, activity.dataAmount, true);

            activity.dataRefresher.startPolling();

            // record the new top-up in the catalog
            CatalogData.Content content = new CatalogData.Content();
            content.setId(entry.data.optInt("topupId"));
            content.setContentType(FreewayTypes.PromotionType.TOPUPS);
            content.setTimestamp(entry.data.optString("redeemedOn"));
            // redeemedOn is read as an ISO-8601 timestamp with milliseconds and a literal Z.
            content.setTimestampMs(DateTimeUtils.parseTimeToMillis(
                    content.getTimestamp(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    true));
            content.setTrackingUsage(true);
            // A non-empty topupOption marks a credit top-up, type 1. Otherwise the type is 0 and
            // the rate is the entered amount itself.
            boolean isCreditTopup = !TextUtils.isEmpty(activity.topupOption);
            content.setType(isCreditTopup ? 1 : 0);
            if (isCreditTopup) {
                final double dataRate = UnitRates.parseRate(
                        activity.settings2.getString(PreferenceStore.PreferenceKey.DATA_RATE, true));
                final double additionalData = AppUtils
                        .bytesToUnitValue("1", activity.dataBytes);
                // The bonus is DATA_RATE times dataBytes converted by bytesToUnitValue. For
                // example, a rate of 2.0 and a converted value of 3.0 give 6.0.
                final double pendingBonus = dataRate * additionalData;
                content.setRate(pendingBonus);
            } else {
                content.setRate(Double.parseDouble(activity.amount));
            }
            FileLogger.logInfo(TopUpActivity.TAG, "TOPUP ID: " + entry.data.optInt("topupId") + "reedem on: " + content.getTimestamp());
            activity.catalogManager.addCampaign(content);

            activity.updateTopUpView();
            // Submit is re-enabled only after the view update and the catalog entry are done.
            FreewayUtils.setViewEnabled(activity.submitButton, true);
            activity.submitting = false;
        }
    }

    @Override
    protected boolean onFail(int statusCode, final ResultListener.Error error,
                             CacheEntry<JSONObject> entry) {
        activity.dialogManager.dismissDialog(502);

        logError(entry, statusCode, null);
        String message = null;

        // A message is read only when the body holds an "error" object.
        if (entry != null && entry.data != null && entry.data.optJSONObject("error") != null) {
            JSONObject errorObject = entry.data.optJSONObject("error");
            message = errorObject.optString("message");
        }

        Map<String, Object> params = activity.buildEventParams(false, true);
        activity.metricsTracker.trackEventWithProperties(MetricsTracker.EventType.TOPUP_ATTEMPT, params);

        // When "error" has no "message", optString returns an empty string, so only the
        // top_up_error text shows. With no error object at all, the error text is left as it was.
        if (message != null) {
            activity.errorText.setVisibility(View.VISIBLE);
            activity.errorText.setText(Html.fromHtml(activity.getResources().getString(R.string.top_up_error) + message));
        }

        FreewayUtils.setViewEnabled(activity.submitButton, true);
        activity.submitting = false;

        // The base onFail runs last, and its result is returned unchanged.
        return super.onFail(statusCode, error, entry);
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        activity.dialogManager.dismissDialog(502);
        // There is no response body here, so a null entry is logged together with the exception.
        logError(null, statusCode, e);
        Map<String, Object> params = activity.buildEventParams(false, true);
        activity.metricsTracker.trackEventWithProperties(MetricsTracker.EventType.TOPUP_ATTEMPT, params);

        FreewayUtils.setViewEnabled(activity.submitButton, true);
        activity.submitting = false;
        return super.onError(statusCode, e);
    }

}
