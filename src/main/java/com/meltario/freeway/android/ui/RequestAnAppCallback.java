package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.R;

/**
 * Handles the result of the app request. Every outcome is logged, and failures and errors also
 * advance the permission queue with their code.
 */
class RequestAnAppCallback extends ApiCallback<JSONObject> {

    final RequestAnAppActivity activity;

    RequestAnAppCallback(RequestAnAppActivity activity, Handler refHandler, DialogManager dialogManager, Activity appActivity, boolean flag) {
        super(refHandler, dialogManager, appActivity, flag);
        this.activity = activity;
    }

    @Override
    protected void onSuccess(int code, CacheEntry<JSONObject> cachedResult) {
        super.onSuccess(code, cachedResult);
        // This is logged before the switch, so success codes other than 200 are recorded too.
        logError(cachedResult, code, null /*nothing*/);
        // confirm the request to the user and schedule the delayed task
        switch (code) {
            // Only HTTP 200 marks the button as received and schedules the finish message; other success
            // codes leave the screen unchanged.
            case HttpURLConnection.HTTP_OK:
                activity.sendButton.setText(activity.getResources().getString(R.string.request_received));
                activity.sendButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
                // run the task after 1 sec.
                activity.timeoutFuture = activity.appRequestService.scheduleOnce(activity.requestFinishedHandler, 1, TimeUnit.SECONDS);
                break;
        }
    }

    @Override
    protected boolean onFail(int code, ResultListener.Error error, CacheEntry<JSONObject> cached) {
        // The queue advances before the base class handles the failure, and the base class's
        // return value is passed through.
        activity.onRequestFinished(code);
        // log it
        logError(cached, code, null /*nothing*/);
        return super.onFail(code, error, cached);
    }

    @Override
    protected boolean onError(int code, Exception e) {
        super.onError(code, e);
        // log it
        logError(null /*nothing*/, code, e);
        activity.onRequestFinished(code);
        // The error is always reported as handled, whatever the base class returned.
        return true;
    }

}
