/*
 * Callback for one favorite or unfavorite call. It remembers the direction and the app id so that
 * the outcome can be published on the owning FavoriteAppsManager's stateChannel. Success publishes
 * FAV_SUCCESS or UNFAV_SUCCESS. Both failure and error publish FAV_FAIL or UNFAV_FAIL, which
 * FavoriteQueue turns into removing the app and sending the next request.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.FavoriteAppsManager.FavoriteActionResult;
import com.meltario.freeway.android.FavoriteAppsManager.FavoriteState;

import org.json.JSONObject;

class FavoriteRequest extends ApiCallback<JSONObject>{

	final FavoriteAppsManager owner;
	/**
	 * true for a favorite request and false for an unfavorite one; it picks which pair of states
	 * is published.
	 */
	final boolean favorite;
	final int appId;
	
	FavoriteRequest(FavoriteAppsManager owner, Handler handler, 
			DialogManager dialogManager, Activity activity,boolean isFreeListRefreshingCall,
			boolean fav,int appId) {
		super(handler,dialogManager, activity, isFreeListRefreshingCall);
		this.owner = owner;
		this.favorite = fav;
		this.appId = appId;
	}

	@Override
	protected void onSuccess(int statusCode, com.d.core.net.cache.CacheEntry<org.json.JSONObject> response) {
		logError(response,statusCode,null);
		// Publishing this final state is what lets FavoriteQueue remove the app and move on.
		FavoriteActionResult favRes = new FavoriteAppsManager.FavoriteActionResult(favorite?FavoriteState.FAV_SUCCESS:FavoriteState.UNFAV_SUCCESS,appId);
		owner.stateChannel.setValue(favRes);
		// The success message is logged only outside production.
		if (EnvironmentMode.isNotProduction()) {
			FileLogger.logInfo(FavoriteAppsManager.logTag,"Marked Fav on Server Successful for:"+Integer.toString(appId));
		}
	};
	
	@Override
    protected boolean onFail(int statusCode,  com.d.core.net.ResultListener.Error error, com.d.core.net.cache.CacheEntry<org.json.JSONObject> response) {
		FavoriteActionResult favRes = new FavoriteAppsManager.FavoriteActionResult(favorite?FavoriteState.FAV_FAIL:FavoriteState.UNFAV_FAIL,appId);	
		// The failure state is published before the base handling, so the queue moves on whatever
		// super.onFail returns.
		owner.stateChannel.setValue(favRes);
		logError(response, statusCode, null);
		if (EnvironmentMode.isNotProduction()) {
			FileLogger.logInfo(FavoriteAppsManager.logTag, "Marked Fav Failed for :"+Integer.toString(appId));
		}
		return super.onFail(statusCode, error, response);
    }
   
    @Override
    protected boolean onError(int statusCode, java.lang.Exception ex) {
    	logError(null, statusCode, ex);
    	// Errors are reported as the same failure state as onFail, so the queue treats both alike.
    	FavoriteActionResult favRes = new FavoriteAppsManager.FavoriteActionResult(favorite?FavoriteState.FAV_FAIL:FavoriteState.UNFAV_FAIL,appId);
    	owner.stateChannel.setValue(favRes);
    	return super.onError(statusCode, ex);    
    }
	
}
