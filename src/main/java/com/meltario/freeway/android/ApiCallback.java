/*
 * Turns the network library's result listener into the app's shared failure handling. Retries are
 * always allowed; success, progress and cancel show nothing. onFail reads an optional "error"
 * object from the response body to choose the dialog text, then branches on the HTTP status, or on
 * the error kind when there is no result. onError handles thrown exceptions with a generic
 * server-error dialog. Dialogs and reports need both the dialog host and the activity, so without
 * either a case can still return handled while nothing is shown.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.events.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Base network callback that shows error dialogs and reports API failures.
 */
public class ApiCallback<T> extends ResultListener<T> {

    /**
     * May be null; when it is, error dialogs and the reports sent with them are skipped.
     */
    private final DialogManager dialogHost;
    /**
     * When true, the no-network branch and onError leave the failure unhandled and show nothing;
     * the HTTP status branches ignore it.
     */
    private final boolean suppressErrors;
    private final Activity activity;

    private final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "BaseNetworkCallback");

    /**
     * Constructor
     *
     * @param handler        Handler to dispatch callback to.
     * @param dialogHost     Interface to dialog manager.
     * @param activity       in which dialog will be shown.
     * @param suppressErrors Should suppress the error or not.
     */
    public ApiCallback(Handler handler, DialogManager dialogHost, Activity activity, boolean suppressErrors) {
        super(handler);
        this.dialogHost = dialogHost;
        this.activity = activity;
        this.suppressErrors = suppressErrors;
    }

    @Override
    protected boolean shouldRetry() {

        // Returns true on every call, so this callback never refuses a retry.
        return true;
    }

    @Override
    protected void onRetry(int currentAttempt) {

        if (EnvironmentMode.isNotProduction()) {
        }
    }

    @Override
    protected void onProgress() {
    }

    @Override
    protected void onSuccess(int code, CacheEntry<T> result) {
        if (EnvironmentMode.isNotProduction()) {
        }
    }

    @Override
    protected void onCancel() {

        if (EnvironmentMode.isNotProduction()) {
        }
    }

    @Override
    protected boolean onFail(int code, Error error, CacheEntry<T> result) {

        // Stays false for any status not listed in the switch, so the base listener sees those
        // failures as unhandled.
        boolean handled = false;
        int errorCode = 0;

        // Extracting message from response body to show in the Dialog for the following status codes.
        String message = null;

        if (result != null) {

            // The cast assumes non-null data is a JSONObject. getString throws when "message" is
            // missing, and the catch then leaves message null and errorCode 0, because optInt
            // comes after it. Example: {"error":{"errorCode":1}} gives the stock dialog text and
            // errorCode 0.
            if (result.data != null && ((JSONObject) result.data).has("error")) {
                try {
                    JSONObject rootObject = (JSONObject) result.data;
                    JSONObject errorObject = rootObject.getJSONObject("error");
                    message = errorObject.getString("message");
                    errorCode = errorObject.optInt("errorCode");
                    if (errorObject.has("updateUrl")) {
                        errorObject.getString("updateUrl");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Example: a 503 whose body is {"error":{"message":"Down"}} shows "Down" and goes
            // through reportServerError. The same 503 with no message shows the stock server-error
            // text and goes through reportError.
            switch (code) {
                case HttpURLConnection.HTTP_BAD_REQUEST: // 400
                case HttpURLConnection.HTTP_NOT_FOUND: // 404
                case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED: // 501
                case HttpURLConnection.HTTP_BAD_GATEWAY: // 502
                case HttpURLConnection.HTTP_UNAVAILABLE: // 503
                    handled = true;
                    if (dialogHost != null && activity != null) {
                        dialogHost.showOkDialog(activity.getResources().getString(R.string.dialog_heading_error), !TextUtils.isEmpty(message) ? message : activity.getResources().getString(R.string.dialog_server_error_message), 510);

                        ErrorReporter errorReporter = ErrorReporter.getInstance();
                        // url comes from the base listener; only its last path segment goes into
                        // the report.
                        String lastSegment = com.d.a.a.AppUtils.getLastPathSegment(url);
                        if (!TextUtils.isEmpty(message)) {
                            errorReporter.reportServerError(message, R.string.error_cause_api_failure, lastSegment, code, error);
                        } else {
                            errorReporter.reportError(R.string.dialog_server_error_message, R.string.error_cause_api_failure, lastSegment, code, error);
                        }
                    }
                    break;

                // Logs out only while an auth token is still stored, so a 401 after the session
                // was cleared causes no second logout. Passing false selects the dialog path in
                // forceLogout.
                case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                    handled = true;

                    PreferenceStore store = Injector.get(PreferenceStore.class);
                    String token = store.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);
                    if (token != null) {
                        BaseFreewayApplicationLib.getInstance().forceLogout(false, errorCode);
                    }
                    break;

                // No code is passed, so forceLogout falls back to the stored silent-logout code.
                case HttpURLConnection.HTTP_PAYMENT_REQUIRED: // 402
                    handled = true;
                    BaseFreewayApplicationLib.getInstance().forceLogout(false);
                    break;

                // openLauncherActivity clears the session, flags a forced upgrade and starts the
                // launcher. It is skipped when there is no activity.
                case 308:
                    handled = true;
                    if (activity != null) {
                        BaseFreewayApplicationLib application = (BaseFreewayApplicationLib) activity.getApplication();
                        application.openLauncherActivity(activity);
                    }
                    break;
            }
        } else {

            // A null result means there was no HTTP response. Only NO_NETWORK is handled; every
            // other error kind returns false.
            switch (error) {
                case NO_NETWORK:
                    if (suppressErrors) {
                        break;
                    }

                    handled = true;
                    if (dialogHost != null && activity != null) {
                        dialogHost.showOkDialog(activity.getResources().getString(R.string.dialog_no_internet_connection_heading), activity.getResources().getString(R.string.dialog_no_internet_connection_message), 508);
                        ErrorReporter.getInstance().reportError(R.string.dialog_no_internet_connection_message, R.string.error_cause_api_failure, com.d.a.a.AppUtils.getLastPathSegment(url), code, error);
                    }
                    break;
            }
        }

        return handled;
    }

    @Override
    protected boolean onError(int code, Exception e) {

        boolean handled = false;

        // Logging comes before the suppress check, so suppressed failures are still logged.
        FileLogger.logInfo(TAG, "onError: statusCode=" + code);
        FileLogger.logException(e);

        if (EnvironmentMode.isNotProduction()) {
        }

        if (!suppressErrors) {

            handled = true;
            if (dialogHost != null && activity != null) {
                dialogHost.showOkDialog(activity.getResources().getString(R.string.dialog_heading_error), activity.getResources().getString(R.string.dialog_server_error_message), 509);
                ErrorReporter.getInstance().reportError(R.string.dialog_server_error_message, R.string.error_cause_api_failure, com.d.a.a.AppUtils.getLastPathSegment(url), code, e);
            }
        }

        return handled;
    }

    /**
     * Sends request details from the base listener (url, name, byte counters) to the event
     * handler. A null error sends a null message.
     */
    public void logError(CacheEntry<JSONObject> taskResult, int statusCode, Throwable error) {

        // Capture event for Server Error.
        ApiEventHandler.getInstance().sendEvent(taskResult, statusCode, this.url, this.name, this.bytesDone, this.bytesTotal, error != null ? error.getMessage() : null);
    }
}
