/*
 * Handles the outcome of the authenticate request for VerificationActivity on top of ApiCallback.
 * Success, failure and error each close dialog 523 and call logError, then fall back to the
 * ApiCallback handling. On failure it first looks for a server message in an "error" object of the
 * JSON body. A 401 with errorCode 2, or any 403, that carries such a message is shown in an OK
 * dialog and reported to ErrorReporter instead of taking the default failure path.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.events.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Callback for the authenticate request made by {@link VerificationActivity}.
 */
class AuthenticateCallback extends ApiCallback<JSONObject> {
    final VerificationActivity activity;

    AuthenticateCallback(VerificationActivity activity, Handler handler, DialogManager dialogManager,
            Activity hostActivity, boolean showProgress) {
        super(handler, dialogManager, hostActivity, showProgress);
        this.activity = activity;
    }

    @Override
    protected void onSuccess(int code, CacheEntry<JSONObject> result) {
        super.onSuccess(code, result);
        activity.dialogManager.dismissDialog(523);
        logError(result, code, null);

    }

    @Override
    protected boolean onFail(int code, ResultListener.Error error, CacheEntry<JSONObject> result) {
        activity.showStatusOnUi(null);
        activity.dialogManager.dismissDialog(523);
        logError(result, code, null);

        String message = null;
        int errorCode = 0;
        // A missing body, missing data or absent "error" key leaves message null, which sends
        // control to super.onFail below. If "error" is not an object or lacks "message", the
        // JSONException is printed and message also stays null.
        if (result != null && result.data != null && result.data.has("error")) {
            try {
                JSONObject errorObject = result.data.getJSONObject("error");
                message = errorObject.getString("message");
                // optInt yields 0 when errorCode is absent or not numeric, so a 401 without it
                // falls through to super.onFail.
                errorCode = errorObject.optInt("errorCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (message != null) {
            // Example: a 401 with errorCode 2 and message M shows M in dialog 538, while a 401
            // with errorCode 0 goes to super.onFail. A 403 shows the dialog whatever its
            // errorCode.
            if ((code == HttpURLConnection.HTTP_UNAUTHORIZED && errorCode == 2)
                    || code == HttpURLConnection.HTTP_FORBIDDEN) {
                activity.dialogManager.showOkDialog(
                        activity.getResources().getString(R.string.dialog_heading_error), message,
                        538);
                ErrorReporter.getInstance().reportServerError(message,
                        R.string.error_cause_api_failure, new Object[] { "authenticate",
                        Integer.valueOf(code), error });
            } else {
                super.onFail(code, error, result);
            }
        } else {
            super.onFail(code, error, result);
        }
        // Returns true whichever branch ran, discarding the value super.onFail gave.
        return true;
    }

    @Override
    protected boolean onError(int code, Exception e) {
        activity.dialogManager.dismissDialog(523);
        if (e != null) {
            e.getMessage();
        }
        logError(null, code, e);
        return super.onError(code, e);
    }

}
