/*
 * Handles the server response to an offer validation request made for a RewardClaimer. Every
 * outcome dismisses dialog 502 on the dialog manager passed as the sixth constructor argument and
 * logs the response. Every outcome then ends by notifying the claimer's listeners with the
 * campaign id, reward type, promotion type and auto-claim flag, so listeners get one true or false
 * result per callback. Success also hands the response JSON to the claimer. Failure and error show
 * a toast and then defer to the superclass for its own handling and return value.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.util.FreewayTypes;

import org.json.JSONObject;

class OfferValidationHandler extends ApiCallback<JSONObject> {
    final boolean autoClaim;
    final int campaignId;
    final DialogManager dialogManager;
    final FreewayTypes.PromotionType promotionType;
    final int rewardType;
    final RewardClaimer rewardClaimer;
    final BaseActivity baseActivity;

    /**
     * dialogHost goes to the superclass; dialogManager is the one this class dismisses.
     */
    OfferValidationHandler(RewardClaimer rewardClaimer, Handler handler, DialogManager dialogHost, Activity activity, boolean showDialog, DialogManager dialogManager, int campaignId, int rewardType, FreewayTypes.PromotionType promotionType, boolean autoClaim, BaseActivity baseActivity) {
        super(handler, dialogHost, activity, showDialog);
        this.rewardClaimer = rewardClaimer;
        this.dialogManager = dialogManager;
        this.campaignId = campaignId;
        this.rewardType = rewardType;
        this.promotionType = promotionType;
        this.autoClaim = autoClaim;
        this.baseActivity= baseActivity;
    }

    @Override
    protected void onSuccess(int httpResponseCode, CacheEntry<JSONObject> entry) {
        super.onSuccess(httpResponseCode, entry);
        FileLogger.logInfo(RewardClaimer.TAG, entry.data.toString());
        logError(entry, httpResponseCode, null);
        this.dialogManager.dismissDialog(502);
        // onClaimSuccess runs before notifyListeners, so listeners hear of success only after the
        // claimer has processed the response data.
        this.rewardClaimer.onClaimSuccess(entry.data);
        this.rewardClaimer.notifyListeners(true, this.campaignId, this.rewardType, this.promotionType, this.autoClaim);
    }

    @Override
    protected boolean onFail(int httpResponseCode, ResultListener.Error errorType, CacheEntry<JSONObject> entry) {
        String errorMessage = "";
        this.dialogManager.dismissDialog(502);
        logError(entry, httpResponseCode, null);
        // The server message is read from data.error.message. If any level is missing,
        // errorMessage stays empty and a fixed string resource is shown instead.
        if (entry != null && entry.data != null && entry.data.optJSONObject("error") != null) {
            errorMessage = entry.data.optJSONObject("error").optString("message");
        }
        // HTTP 410 (Gone) refreshes the catalog at once and prefers the server's message over the
        // local text when there is one. Any other failure code gets the generic validation-issue
        // toast and ignores the server message.
        if (httpResponseCode == 410) {
            this.rewardClaimer.catalogManager.refreshNow();
            if (TextUtils.isEmpty(errorMessage)) {
                AppUtils.showToastResId(R.string.offer_no_longer_available, 0, false);
            } else {
                AppUtils.showToast(errorMessage, 0, false);
            }
        } else {
            AppUtils.showToastResId(R.string.other_issue_in_validating_offer, 0, false);
        }
        // entry can be null on this path, so the raw response is logged only when it is present.
        if (entry != null) {
            FileLogger.logError(RewardClaimer.TAG, "response: " + entry.data);
        } else {
            FileLogger.logError(RewardClaimer.TAG, "********response is null **********");
        }
        this.rewardClaimer.notifyListeners(false, this.campaignId, this.rewardType, this.promotionType, this.autoClaim);
        return super.onFail(httpResponseCode, errorType, entry);
    }

    @Override
    protected boolean onError(int httpResponseCode, Exception e) {
        this.dialogManager.dismissDialog(502);
        logError(null, httpResponseCode, e);
        FileLogger.logException(e);
        FileLogger.logError(RewardClaimer.TAG, "statusCode: " + httpResponseCode);
        // Unlike onFail, this path builds the toast directly against baseActivity, with duration 0
        // (Toast.LENGTH_SHORT).
        Toast.makeText(this.baseActivity, AppUtils.getStringResource(R.string.other_issue_in_validating_offer), 0).show();
        this.rewardClaimer.notifyListeners(false, this.campaignId, this.rewardType, this.promotionType, this.autoClaim);
        return super.onError(httpResponseCode, e);
    }
}
