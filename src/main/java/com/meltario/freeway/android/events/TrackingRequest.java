/*
 * Response callback for one freeway tracking upload. Success is only logged. On a failure or an
 * error it logs, then notifies the owning tracker's callback with the event's policy, its name and
 * Provider.Freeway. After that it defers to ApiCallback and returns the superclass result
 * unchanged.
 */
package com.meltario.freeway.android.events;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.DialogManager;

import org.json.JSONObject;

class TrackingRequest extends ApiCallback<JSONObject> {
    /**
     * The tracker, policy and event name are kept only so that a failure notification can say
     * which event failed and under which policy.
     */
    final FreewayEventTracker tracker;
    final TrackingOptions.SendPolicy mode;
    final String eventName;

    TrackingRequest(FreewayEventTracker tracker, Handler handler, DialogManager dialogManager,
                    Activity debugActivity, boolean showErrorDialog, TrackingOptions.SendPolicy mode, String eventName) {
        super(handler, dialogManager, debugActivity, showErrorDialog);
        this.tracker = tracker;
        this.mode = mode;
        this.eventName = eventName;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> cacheEntry) {

        // Success produces no callback, so the tracker's callback only ever hears of failures.
        super.onSuccess(statusCode, cacheEntry);
        FileLogger.logInfo(FreewayEventTracker.logTag, "On Success");
    }

    @Override
    protected boolean onFail(int statusCode, ResultListener.Error errorCode, CacheEntry<JSONObject> errorResponse) {

        FileLogger.logInfo(FreewayEventTracker.logTag, "On Fail");
        // Needs tracker.callback to be set. It runs before the superclass handling, so the
        // notification is sent whatever that handling returns.
        tracker.callback.onEvent(mode, eventName, TrackingOptions.Provider.Freeway);
        return super.onFail(statusCode, errorCode, errorResponse);
    }

    @Override
    protected boolean onError(int statusCode, Exception exception) {

        FileLogger.logInfo(FreewayEventTracker.logTag, "onError: statusCode=" + statusCode);
        // The exception's details are logged separately from the status code line above.
        FileLogger.logException(exception);
        tracker.callback.onEvent(mode, eventName, TrackingOptions.Provider.Freeway);
        return super.onError(statusCode, exception);

    }
}
