/*
 * Sends favorite and unfavorite requests for catalog apps and publishes their progress on
 * stateChannel. submitFavAction first publishes IN_PROGESS for the app, then calls
 * WebApiRequests.setFavorite with a FavoriteRequest callback. That callback later publishes a
 * success or failure state for the same app id. FavoriteQueue observes stateChannel to move its
 * one-at-a-time queue forward.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Looper;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.catalog.WebApiRequests;

public class FavoriteAppsManager implements Injector.Component{

	static final String logTag= LogTags.formatMessage(LogTags.LogModule.SPON_LIB,"FavoriteAppsManager");
	/**
	 * Observable single value: each setValue replaces the previous result, and observers read the
	 * latest one through getValue.
	 */
	public Observables.Value<FavoriteActionResult> stateChannel = Observables.create(Observables.Policy.DEFAULT);
	private Handler mainHandler;
	private CatalogManager catalogManager;
	private WebApiRequests.RequestOptions cachedOptions;
	private WebApiRequests.RequestOptions uncachedOptions;
    

	/**
	 * IN_PROGESS marks a request that has been sent; each of the other four states is the final
	 * outcome for one direction.
	 */
	public enum FavoriteState{IN_PROGESS, FAV_SUCCESS, UNFAV_SUCCESS, FAV_FAIL, UNFAV_FAIL};

	/**
	 * Pairs a state with its app id so that observers can tell which request a result belongs to.
	 */
	public static class FavoriteActionResult {
		private FavoriteState state;
		private final int appId;
		FavoriteActionResult(FavoriteState state, int appId){
			this.state = state;
			this.appId = appId;
		}
		public FavoriteState getState() {
			return state;
		}
		public int getAppId() {
			return appId;
		}
	}
	
    private void submitFavAction(int appId, boolean fav) throws InterruptedException {
    	// Published before the request is built, so observers see the app as in flight even if the
    	// call is then interrupted.
    	stateChannel.setValue(new FavoriteActionResult(FavoriteState.IN_PROGESS,appId));
		
		FavoriteRequest request = new FavoriteRequest(this, mainHandler,
		 		BaseFreewayApplicationLib.currentActivity!= null?BaseFreewayApplicationLib.currentActivity.dialogManager:null,
				BaseFreewayApplicationLib.currentActivity, 
				false,fav,appId);
		// Uses uncachedOptions, the options built with a false third argument.
		WebApiRequests.setFavorite(request, appId, fav, uncachedOptions, true);
	}

    /**
     * Must run before favorite or unfavorite, because those read mainHandler and uncachedOptions
     * set here.
     */
    @Override
	public void start3() {
		catalogManager = Injector.get(CatalogManager.class);
		mainHandler = new Handler(Looper.getMainLooper());
		cachedOptions = new WebApiRequests.RequestOptions(
				Injector.get(PreferenceStore.class), true, true);
		uncachedOptions = new WebApiRequests.RequestOptions(
				Injector.get(PreferenceStore.class), true, false);
	}
	
	/**
	 * An interruption is printed and swallowed; by then IN_PROGESS may already have been published
	 * for the app.
	 */
	public void favorite(AppInfo info) {
		try {
			submitFavAction(info.getId(), true);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} 
	}
	public void unfavorite(AppInfo info) {
		try {
			submitFavAction(info.getId(), false);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} 
	
	}
}
