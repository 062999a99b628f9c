/*
 * Network callback for the setUserData call that AbuseTracker.postUserData makes. Success, failure
 * and error each pass the response, status code or exception to logError. The base ApiCallback
 * keeps its own handling, and onFail and onError return whatever the superclass returns.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONObject;

class AbuseReportRequest extends ApiCallback<JSONObject>{

	
	final AbuseTracker owner;
	AbuseReportRequest(AbuseTracker owner, Handler handler, 
			DialogManager dialogManager, Activity activity,boolean isFreeListRefreshingCall) {
		super(handler,dialogManager, activity, isFreeListRefreshingCall);
		this.owner = owner;
	}
	
	@Override
	protected void onSuccess(int statusCode, com.d.core.net.cache.CacheEntry<org.json.JSONObject> response) {
		// The base success handling runs before the response is logged.
		super.onSuccess(statusCode, response);
		logError(response,statusCode,null);
	};
	
	@Override
    protected boolean onFail(int statusCode,  com.d.core.net.ResultListener.Error error, com.d.core.net.cache.CacheEntry<org.json.JSONObject> response) {
		logError(response, statusCode, null);
		return super.onFail(statusCode, error, response);
    }
   
    @Override
    protected boolean onError(int statusCode, java.lang.Exception ex) {
    	logError(null, statusCode, ex);
    	return super.onError(statusCode, ex);    
    }

}
