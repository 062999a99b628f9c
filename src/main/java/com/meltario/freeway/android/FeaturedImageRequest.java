/*
 * Callback for the featured-images JSON fetch. On a success that carries a body, it stores the
 * JSON on the provider and, if a listener is set, hands it the URL built for the locale captured
 * at construction. Failures and errors are only logged, and both return true.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;

import org.json.JSONObject;

class FeaturedImageRequest extends ApiCallback<JSONObject>{

	final FeaturedImageUrlProvider owner;
	/**
	 * Captured when the request is made and used to build the URL once the response arrives.
	 */
	final DownloadInfoData locale;
	
	@Override
	protected void onSuccess(int statusCode, com.d.core.net.cache.CacheEntry<org.json.JSONObject> response) {
		
		super.onSuccess(statusCode, response);

		FileLogger.logInfo("FeaturedImageUrlDownloader", "getFeaturedImageUrl onSuccess. Is response null => " + (response == null) + " Is response json null =>  " + (response == null || response.data == null));

		// A null response or null data leaves the stored JSON unchanged and does not call the
		// listener.
		if (response != null && response.data != null) {
			owner.featuredJson = response.data;
            FileLogger.logInfo("FeaturedImageUrlDownloader", "mJsonObject Url :: " + owner.featuredJson);
			if (owner.listener != null) {
				owner.listener.onUrlReady(owner.buildImageUrl(locale));
			}
		}
	}

	@Override
	protected boolean onFail(int statusCode,  com.d.core.net.ResultListener.Error error, com.d.core.net.cache.CacheEntry<org.json.JSONObject> response) {
		// this is a debug purpose statement.
		
		FileLogger.logInfo("FeaturedImageUrlDownloader", "onFail=> " + (response == null ? null : response.data));
		return true;
	}
	@Override
	protected boolean onError(int statusCode, Exception ex) {
		// this is a debug purpose statement.

		FileLogger.logInfo("FeaturedImageUrlDownloader", "onError=> " +ex);
		return true;
	}
	
    FeaturedImageRequest( FeaturedImageUrlProvider urlProvider,Handler handler, 
			DialogManager dialogManager, Activity activity,boolean isFreeListRefreshingCall, DownloadInfoData locale) {
		super(handler,dialogManager, activity, isFreeListRefreshingCall);
		this.owner = urlProvider;
		this.locale = locale;
	}
}
