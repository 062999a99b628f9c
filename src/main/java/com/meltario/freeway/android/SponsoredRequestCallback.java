package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.d.a.a.FileLogger;

import org.json.JSONObject;

/**
 * Handles the result of uploading the stats for key. Every outcome sets uploadEnabled back to true
 * so later uploads can proceed.
 */
class SponsoredRequestCallback extends ApiCallback<JSONObject> {

    // Variables
    final String key;

    final NonSponsoredStats owner;

    SponsoredRequestCallback(NonSponsoredStats owner, Handler handler, DialogManager dialogManager, Activity activity, boolean foreground, String key)
    {
        super(handler, dialogManager, activity, foreground);
        this.owner = owner;
        this.key = key;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> response)
    {
        super.onSuccess(statusCode, response);
        logError(response, statusCode, null);
        owner.uploadEnabled = true;
        FileLogger.logInfo(NonSponsoredStats.TAG, (new StringBuilder()).append(" onSuccess: statusCode = ").append(String.valueOf(response.length)).toString());
    }

    @Override
    protected boolean onFail(int statusCode, ResultListener.Error error, CacheEntry<JSONObject> response)
    {
        FileLogger.logInfo(NonSponsoredStats.TAG, " On Fail");
        // On failure, the stats for key are restored from backup so the unsent usage stays
        // available for a later upload.
        owner.restoreFromBackup(key);
        owner.uploadEnabled = true;
        logError(response, statusCode, null);
        return super.onFail(statusCode, error, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception exception)
    {
        FileLogger.logInfo(NonSponsoredStats.TAG, " On onError");
        FileLogger.logException(exception);
        logError(null, statusCode, exception);
        // A transport error is treated like a failure: the backup is restored before uploads are
        // re-enabled.
        owner.restoreFromBackup(key);
        owner.uploadEnabled = true;
        return super.onError(statusCode, exception);
    }
}
