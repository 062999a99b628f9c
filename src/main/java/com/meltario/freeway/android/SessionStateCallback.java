/*
 * Handles the response to a session-state request by logging it and recording it through logError.
 * Depending on a flag fixed at construction, a 401 failure can be absorbed here instead of being
 * handed to the base ApiCallback.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.d.a.a.FileLogger;

import org.json.JSONObject;

class SessionStateCallback extends ApiCallback<JSONObject> {

    final SessionStateManager manager;
    /**
     * Set by the caller of SessionStateManager.setSessionState and passed along unchanged.
     */
    final boolean retryOnUnauthorized;

    SessionStateCallback(SessionStateManager manager, Handler handler, DialogManager dialogManager, Activity activity, boolean withDialog, boolean retryOnUnauthorized) {
        super(handler, dialogManager, activity, withDialog);
        this.manager = manager;
        this.retryOnUnauthorized = retryOnUnauthorized;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> result) {
        // Only logs. Unlike the failure paths, it does not defer to the base class, and the
        // response body is not read.
        FileLogger.logInfo(SessionStateManager.TAG, "seSessionState Successful. statusCode = " + statusCode);
        logError(result, statusCode, null);
    }

    @Override
    protected boolean onFail(int errorCode, ResultListener.Error error, CacheEntry<JSONObject> result) {
        FileLogger.logInfo(SessionStateManager.TAG, "seSessionState Failed. statusCode = " + errorCode);
        logError(result, errorCode, null);
        // With the flag set, an unauthorized response returns true directly and skips
        // super.onFail; other codes still go to the base class.
        if (retryOnUnauthorized && 401 == errorCode) {
            return true;
        }
        return super.onFail(errorCode, error, result);
    }

    @Override
    protected boolean onError(int statusCode, Exception ex) {
        FileLogger.logInfo(SessionStateManager.TAG, "seSessionState exception. ex = " + (ex != null ? ex.getMessage() : ""));
        logError(null, statusCode, ex);
        return super.onError(statusCode, ex);
    }
}
