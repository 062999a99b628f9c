/*
 * Handles the outcome of a session-state request: each of the three callbacks passes the data,
 * status code and any exception to reportResult.
 */
package com.meltario.vpn;

import android.os.Handler;

import org.json.JSONObject;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.vpn.api.VpnCallback;
import com.meltario.vpn.eligibility.VpnSettings;

/**
 * Interpret the results of the set session state calls.
 *
 */
final class SessionStateCallback extends VpnCallback<JSONObject> {
    SessionStateCallback(Handler callingLooper){
        super(callingLooper);
    }
    @Override
    protected void onSuccess(int statuscode, CacheEntry<JSONObject> entry){
        FileLogger.logInfo(VpnSession.logTag, "seSessionState Successful. statusCode = " + statuscode);
        reportResult(entry, statuscode, null);
    }

    @Override
    protected boolean onFail(int statusCode, ResultListener.Error error, CacheEntry<JSONObject> data){
        reportResult(data, statusCode, null);
        // A 401 status also signals through VpnSettings that the token has expired.
        if(statusCode == 401) {
            VpnSettings.postTokenExpired();
        }
        return true;
    }

    @Override
    protected boolean onError(int statucCode, Exception exception){
        reportResult(null, statucCode, exception);
        // Unlike onFail, which always returns true, this leaves the return value to the
        // superclass.
        return super.onError(statucCode, exception);
    }
}
