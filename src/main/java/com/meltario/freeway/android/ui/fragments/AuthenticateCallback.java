/*
 * Handles the result of the authenticate request for an AuthenticateFragment. Every outcome passes
 * null to onStatusMessage, which in ManualAuthenticateFragment re-enables the OK button. A
 * successful body with a userId saves the user, hands the body to RegistrationResponseHandler and
 * posts message 1008 to the fragment's handler. A successful body without one sets the
 * activation-code flag and moves to VerificationActivity. Failures take error.message from the
 * body and show it in a dialog for 409 and 403; otherwise the parent class handles them.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freeway.android.ui.VerificationActivity;
import com.meltario.freeway.android.R;

import org.json.JSONException;
import org.json.JSONObject;

class AuthenticateCallback extends ApiCallback<JSONObject> {
    final AuthenticateFragment fragment;

    AuthenticateCallback(AuthenticateFragment outer, Handler handler, DialogManager dialogManager, Activity activity,
            boolean showProgress) {
        super(handler, dialogManager, activity, showProgress);
        fragment = outer;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> data) {
        super.onSuccess(statusCode, data);
        fragment.onStatusMessage(null);
        logError(data, statusCode, null);
        // A detached fragment or an empty body only hides the progress dialog, and nothing else is
        // done.
        if (fragment.getActivity() == null || data == null || data.data == null || !fragment.isAdded()) {
            fragment.hideAuthenticateDialog();
        } else if (data.data.has("userId")) {
            // Only the manual screen shows the completing-setup status text.
            if (fragment.statusView != null && fragment instanceof ManualAuthenticateFragment) {
                fragment.statusView.setText(AppUtils.getStringResource(R.string.dialog_completing_setup));
            }
            // The progress dialog is not hidden on this path.
            fragment.saveUserInfo();
            new RegistrationResponseHandler().handleRegistrationResponse(data.data);
            fragment.handler.obtainMessage(1008).sendToTarget();
        } else {
            // Without a user id the number still has to be verified with an activation code.
            fragment.setActivationCodeFlag();
            fragment.hideAuthenticateDialog();
            Intent intent = new Intent(fragment.getActivity(), VerificationActivity.class);
            // extraData holds the code given to setOtp, if any.
            intent.putExtra("otp", fragment.extraData);
            fragment.startActivity(intent);
            fragment.getActivity().finish();
        }
    }

    @Override
    protected boolean onFail(int statusCode, ResultListener.Error data, CacheEntry<JSONObject> errorCode) {
        // message stays null unless the body holds a string at error.message, as in
        // {"error":{"message":"..."}}.
        String message = null;
        fragment.onStatusMessage(null);
        fragment.hideAuthenticateDialog();
        logError(errorCode, statusCode, null);
        if (errorCode != null && errorCode.data != null && errorCode.data.has("error")) {
            try {
                message = errorCode.data.getJSONObject("error").getString("message");
                // Failures are tracked only for the automatic screen. When parsing fails, the JSON
                // exception text is tracked instead.
                if (fragment instanceof AutoAuthenticateFragment) {
                    RegistrationResponseHandler.trackRegistrationFailure(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (fragment instanceof AutoAuthenticateFragment) {
                    RegistrationResponseHandler.trackRegistrationFailure(e.toString());
                }
            }
        }
        // Without a server message, the parent's default failure handling runs.
        if (message == null) {
            super.onFail(statusCode, data, errorCode);
        } else if ((statusCode == 409 || statusCode == 403) && fragment.isAdded()) {
            if (fragment.dialogManager != null) {
                fragment.dialogManager.showOkDialog(AppUtils.getStringResource(R.string.dialog_heading_error),
                        message, 538);
                ErrorReporter.getInstance().reportServerError(message, R.string.error_cause_api_failure,
                        new Object[]{"authenticate", Integer.valueOf(statusCode), data});
            }
        } else {
            super.onFail(statusCode, data, errorCode);
        }
        // The failure is always reported as handled.
        return true;
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        // Hides the dialog and re-enables the button, then lets the parent handle the exception
        // and returns its result.
        logError(null, statusCode, e);
        fragment.hideAuthenticateDialog();
        fragment.onStatusMessage(null);
        return super.onError(statusCode, e);
    }
}
