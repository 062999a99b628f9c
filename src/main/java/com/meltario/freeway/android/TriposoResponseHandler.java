/*
 * Receives the places reply for TriposoPlacesManager. A body is parsed into the manager's parser
 * and the catalog manager is told of the change. Every outcome clears the manager's
 * fetchInProgress flag, so the next location update may fetch again.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.util.Injector;
import com.d.core.net.cache.CacheEntry;

import org.json.JSONObject;

class TriposoResponseHandler extends ApiCallback<JSONObject> {
    final TriposoPlacesManager manager;

    TriposoResponseHandler(TriposoPlacesManager manager, Handler apiHandler, DialogManager dialogManager, Activity activity, boolean showProgress) {
        super(apiHandler, dialogManager, activity, showProgress);
        this.manager = manager;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> jsonCacheEntry) {
        super.onSuccess(statusCode, jsonCacheEntry);
        FileLogger.logInfo("TriposoHandler", "Triposo api onSuccess. Is response null => " + (jsonCacheEntry == null)
                + " Is response json null =>  " + (jsonCacheEntry == null || jsonCacheEntry.data == null));
        // hasFetched is set only when a body arrived. The lists are rebuilt then, whose
        // filterByName call hands the new places to the manager's pois and the home.
        try {
            if(jsonCacheEntry != null && jsonCacheEntry.data != null) {
                // mark fetch info as completed
                manager.hasFetched = true;
                manager.parser.parse(jsonCacheEntry.data);
                Injector.get(CatalogManager.class).notifyCatalogChanged();
            }
        } finally {
            manager.fetchInProgress = false;
        }
    }

    @Override
    protected boolean onFail(int statusCode, ResultListener.Error error, CacheEntry<JSONObject> jsonCacheEntry) {
        FileLogger.logInfo("TriposoHandler", "onFail=> " + (jsonCacheEntry != null ? jsonCacheEntry.data : null));
        manager.fetchInProgress = false;
        // Fail and error both return true directly without deferring to ApiCallback, unlike
        // onSuccess, which calls super first.
        return true;
    }

    @Override
    protected boolean onError(int statusCode, Exception error) {
        FileLogger.logInfo("TriposoHandler", "onError=> " + error);
        manager.fetchInProgress = false;
        return true;
    }
}
