package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.CatalogManager.CatalogState;

import org.json.JSONObject;

/**
 * Handles the catalog request outcome. Successful responses are parsed on the provider's
 * single-thread executor instead of on the callback thread.
 */
class CatalogFetchCallback extends ApiCallback<JSONObject> {
    final long startTime;
    final CatalogProvider provider;

    CatalogFetchCallback(CatalogProvider provider, Handler handler, DialogManager dialogManager, Activity currentActivity, boolean show,
                         long timestamp) {
        super(handler, dialogManager, currentActivity, show);
        this.provider = provider;
        startTime = timestamp;

    }

    @Override
    protected void onSuccess(int state, CacheEntry<JSONObject> cacheEntry) {
        super.onSuccess(state, cacheEntry);
        logError(cacheEntry, state, null);

        if (cacheEntry != null) {
            FileLogger.logInfo(CatalogProvider.TAG, "getContentCatalogue: On Success");
            provider.logResponse(cacheEntry.toString());
            provider.executor.execute(new CatalogParseTask(this, cacheEntry));
        } else {
            provider.executor.execute(new CatalogFailTask(this));
        }

        // Runs on every success, even without an entry, and needs the locationTracker that initialize
        // sets.
        provider.locationTracker.requestLocationSettings();
    }

    @Override
    protected boolean onFail(int state, ResultListener.Error error, CacheEntry<JSONObject> cacheEntry) {
        FileLogger.logInfo(CatalogProvider.TAG, "getContentCatalogue: On Fail");
        logError(cacheEntry, state, null);
        AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "getContentCatalog");
        // HTTP 304 Not Modified keeps the current catalog. applyCatalog is not called, so loaded
        // and the saved files stay as they are; the catalogue listeners (pull to refresh) hear
        // that the fetch is over.
        if (state == 304) {
            provider.setState(CatalogState.NO_CHANGE, null);
            provider.catalogManager.refreshListeners(true);
        } else if (!super.onFail(state, error, cacheEntry)) {
            provider.applyCatalog(null, true);
        }
        // Always reports the failure as handled.
        return true;
    }

    @Override
    protected boolean onError(int state, Exception error) {
        AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "getContentCatalog");
        logError(null, state, error);

        FileLogger.logInfo(CatalogProvider.TAG, "GetCatalogTimer onError: statusCode=" + state);
        FileLogger.logException(error);

        if (EnvironmentMode.isNotProduction()) {
        }
        // Runs directly on the callback thread, not on the executor.
        provider.applyCatalog(null, true);
        return super.onError(state, error);
    }

}
