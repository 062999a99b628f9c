/*
 * Handles the result of a metadata upload started by MetaDataManager. Success, failure and error
 * each log timing and notify the manager's listener. When checkOffersAfterSync is set, each also
 * sends the CHECKING_FOR_OFFERS step, resets an AVAILABLE catalog and refreshes it, so offers are
 * rechecked whether or not the upload worked. Every path clears checkOffersAfterSync and delegates
 * to ApiCallback.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.util.StepListener;

import org.json.JSONObject;

class MetaDataResponseCallback extends ApiCallback<JSONObject> {
    final MetaDataManager manager;
    final long startTime;
    final JSONObject profile;
    final StepListener listener;

    MetaDataResponseCallback(MetaDataManager callback, Handler handler, DialogManager dialogManager, Activity currentActivity, boolean isUserInitiated, long startTime, JSONObject profile, StepListener syncListener) {
        super(handler, dialogManager, currentActivity, isUserInitiated);
        this.manager = callback;
        this.startTime = startTime;
        this.profile = profile;
        this.listener = syncListener;
    }

    @Override
    protected void onSuccess(int requestId, CacheEntry<JSONObject> data) {
        // Records the same app version and device string that the upload sent, read again from
        // their sources.
        manager.preferences.putString(PreferenceStore.PreferenceKey.APP_VERSION, AppUtils.getVersionName(BaseFreewayApplicationLib.getContext()), true);
        manager.preferences.putString(PreferenceStore.PreferenceKey.DEVICE_VERSION, Fonts.getCachedString(), true);

        FileLogger.logInfo(MetaDataManager.LOG_TAG, "onSuccess");
        AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "setMetaData");

        logError(data, requestId, null);
        // onMetaDataSent needs a profile; an upload without one succeeds without telling listener.
        if (manager.listener != null && profile != null) {
            manager.listener.onMetaDataSent(profile.toString());
        }
        // ApiCallback's own success handling runs after the listener and before any catalog
        // refresh.
        super.onSuccess(requestId, data);

        if (manager.checkOffersAfterSync) {
            if(listener!=null){
                listener.onStep(StepListener.Step.CHECKING_FOR_OFFERS);
            }
            // reset offers catalog if available
            if (manager.catalogManager.stateHolder.getValue() == CatalogManager.CatalogState.AVAILABLE) {
                manager.catalogManager.resetCatalog();
            }
            manager.catalogManager.refreshNow();
        }
        // Cleared on every outcome, so the next upload refreshes offers only if
        // setCheckOffers(true) is called again.
        manager.checkOffersAfterSync = false;
    }

    @Override
    protected boolean onFail(int requestId, ResultListener.Error error, CacheEntry<JSONObject> data) {
        FileLogger.logInfo(MetaDataManager.LOG_TAG, "onFail");
        if (manager.listener != null) {
            manager.listener.onMetaDataFailed();
        }
        logError(data, requestId, null);
        AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "setMetaData");
        // data may be null here; its payload is logged only when present.
        if (data != null) {
            FileLogger.logInfo(MetaDataManager.LOG_TAG, "onFail: WebResponse" + data.data.toString());
        }
        if (manager.checkOffersAfterSync) {
            if(listener!=null){
                listener.onStep(StepListener.Step.CHECKING_FOR_OFFERS);
            }
            if (manager.catalogManager.stateHolder.getValue() == CatalogManager.CatalogState.AVAILABLE) {
                manager.catalogManager.resetCatalog();
            }
            manager.catalogManager.refreshNow();
        }
        manager.checkOffersAfterSync = false;
        return super.onFail(requestId, error, data);
    }

    @Override
    protected boolean onError(int requestId, Exception ex) {
        // A thrown exception comes with no response data, so null is passed in its place.
        logError(null, requestId, ex);

        if (manager.listener != null) {
            manager.listener.onMetaDataFailed();
        }

        AppUtils.logApiTiming(System.currentTimeMillis(), startTime, "setMetaData");
        FileLogger.logInfo(MetaDataManager.LOG_TAG, "onError");
        FileLogger.logException(ex);
        if (manager.checkOffersAfterSync) {
            if(listener!=null){
                listener.onStep(StepListener.Step.CHECKING_FOR_OFFERS);
            }
            if (manager.catalogManager.stateHolder.getValue() == CatalogManager.CatalogState.AVAILABLE) {
                manager.catalogManager.resetCatalog();
            }
            manager.catalogManager.refreshNow();
        }
        manager.checkOffersAfterSync = false;
        return super.onError(requestId, ex);
    }
}
