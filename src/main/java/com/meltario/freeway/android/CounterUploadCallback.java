/*
 * Handles the server reply to an upload started by EarnedBytesUploader.uploadEarnedBytes. On
 * success with data it stores the server balance, clears the saved in-process bytes, adds the
 * amount to the local counter balance, sends a credits event and notifies the owner's listener.
 * Every path clears owner.uploading, so the next timer tick can upload again.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.util.FreewayTypes;

import org.json.JSONObject;

class CounterUploadCallback extends ApiCallback<JSONObject> {
    /**
     * Receives the converted amount from uploadEarnedBytes, not a byte count; it is what gets
     * added to the local balance.
     */
    final double earnedBytes;
    final String amountText;
    final EarnedBytesUploader owner;

    CounterUploadCallback(EarnedBytesUploader owner, Handler handler, DialogManager dm, Activity activity, boolean doDialog,
            double earnedBytes, String amountText) {
        super(handler, dm, activity, doDialog);
        this.owner = owner;
        this.earnedBytes = earnedBytes;
        this.amountText = amountText;
    }

    @Override
    protected void onSuccess(int startId, CacheEntry<JSONObject> result) {
        super.onSuccess(startId, result);
        FileLogger.logInfo(EarnedBytesUploader.LOG_TAG, " On Success");
        logError(result, startId, null);

        // Without data the in-process bytes stay saved, so they are sent again with the next
        // upload.
        if (result != null && result.data != null) {
            final String balance = result.data.optString("balance");
            FileLogger.logInfo(EarnedBytesUploader.LOG_TAG, "balance from server response: " + balance);
            owner.prefs.putString(PreferenceStore.PreferenceKey.BALANCE, balance, true);
            owner.prefs.putLong(PreferenceStore.PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, 0, true);

            // updateBalance must run before sendCreditsEvent, which reports the balance just
            // updated.
            owner.updateBalance(earnedBytes);
            owner.sendCreditsEvent(amountText);

            if (owner.listener != null) {
                owner.listener.onResult(FreewayTypes.ReferralSource.RUNNING_COUNTER);
            }
        }
        owner.uploading = false;
    }

    @Override
    protected boolean onFail(int startId, ResultListener.Error error, CacheEntry<JSONObject> result) {
        // The in-process bytes are left saved, so a failed upload is retried together with the
        // next one.
        owner.uploading = false;
        logError(result, startId, null);
        FileLogger.logInfo(EarnedBytesUploader.LOG_TAG, " On Fail");
        return super.onFail(startId, error, result);
    }

    @Override
    protected boolean onError(int startId, Exception e) {
        owner.uploading = false;
        logError(null, startId, e);
        FileLogger.logInfo(EarnedBytesUploader.LOG_TAG, " onError: statusCode="+startId);
        FileLogger.logException(e);
        return super.onError(startId, e);
    }
}
