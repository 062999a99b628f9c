/*
 * Handles the verify-code request for VerificationActivity. A successful response with a body
 * clears the activation code flag, passes the JSON to RegistrationResponseHandler, logs the API
 * timing and posts message 1008 to the activity's handler; an empty body only closes dialog 502.
 * Failures and errors log the timing, close dialog 502 and clear the status text. On failure, a
 * server message from the "error" object is tracked as a registration failure. For a 401 with
 * errorCode 2, a 409 or a 403, that message is shown in an OK dialog and reported; otherwise
 * ApiCallback's default handling runs.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Callback for the verify-code request made by {@link VerificationActivity}.
 */
class VerificationCallback extends ApiCallback<JSONObject> {
    final VerificationActivity activity;
    /**
     * Timestamp supplied by the caller; each outcome compares it with the current time to log how
     * long verifyCode took.
     */
    final long startTime;

    VerificationCallback(VerificationActivity activity, Handler handler, DialogManager dialogManager,
            Activity hostActivity, boolean showProgress, long startTime) {
        super(handler, dialogManager, hostActivity, showProgress);
        this.activity = activity;
        this.startTime = startTime;
    }

    @Override
    protected void onSuccess(int code, CacheEntry<JSONObject> result) {
        activity.showStatusOnUi(null);
        super.onSuccess(code, result);
        logError(result, code, null);

        if (result != null && result.data != null) {
            // The flag is cleared before the response is processed.
            activity.clearActivationCodeFlag();
            new RegistrationResponseHandler().handleRegistrationResponse(result.data);
            AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "verifyCode");
            // Posting 1008 on the activity's messageHandler lets that step run after this callback
            // returns and after handleRegistrationResponse has run.
            activity.messageHandler.obtainMessage(1008).sendToTarget();
        } else {
            activity.dialogManager.dismissDialog(502);
        }
    }

    @Override
    protected boolean onFail(int code, ResultListener.Error error, CacheEntry<JSONObject> result) {
        AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "verifyCode");
        activity.showStatusOnUi(null);
        activity.dialogManager.dismissDialog(502);
        logError(result, code, null);
        String message = null;
        int errorCode = 0;
        if (result != null && result.data != null && result.data.has("error")) {
            try {
                JSONObject errorObject = result.data.getJSONObject("error");
                message = errorObject.getString("message");
                errorCode = errorObject.optInt("errorCode");
                // Either the server message or, when parsing fails, the exception text is tracked,
                // so every failure with an "error" key is recorded once.
                RegistrationResponseHandler.trackRegistrationFailure(message);
            } catch (JSONException e) {
                e.printStackTrace();
                RegistrationResponseHandler.trackRegistrationFailure(e.toString());
            }
        }

        if (message != null) {
            // Unlike the authenticate callback, 409 also qualifies here. Example: a 409 with
            // message M and no errorCode shows M in dialog 538, while a 500 with M goes to
            // super.onFail.
            if ((code == HttpURLConnection.HTTP_UNAUTHORIZED && errorCode == 2)
                    || code == HttpURLConnection.HTTP_CONFLICT || code == HttpURLConnection.HTTP_FORBIDDEN) {
                activity.dialogManager.showOkDialog(
                        activity.getResources().getString(R.string.dialog_heading_error), message,
                        538);
                ErrorReporter.getInstance().reportServerError(message,
                        R.string.error_cause_api_failure, new Object[] { "verifyCode",
                        Integer.valueOf(code), error });
            } else {
                super.onFail(code, error, result);
            }
        } else {
            super.onFail(code, error, result);
        }
        // Returns true on every branch, discarding the value super.onFail gave.
        return true;
    }

    @Override
    protected boolean onError(int code, Exception e) {
        AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "verifyCode");
        activity.dialogManager.dismissDialog(502);
        logError(null, code, e);
        activity.showStatusOnUi(null);
        return super.onError(code, e);
    }

}
