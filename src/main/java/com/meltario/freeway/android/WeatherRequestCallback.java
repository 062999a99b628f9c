/*
 * Receives the weather API reply for one fetchWeather call, keeping the location that request
 * used, and clears the manager's requestInProgress flag on every outcome.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;

import org.json.JSONObject;

class WeatherRequestCallback extends ApiCallback<JSONObject> {


    final  WeatherManager owner;
    final DownloadInfoData location;

    WeatherRequestCallback(WeatherManager weatherManager,Handler handler, DialogManager dialogManager, Activity activity, boolean navigateToLogin,DownloadInfoData downloadInfoData) {
        super(handler, dialogManager, activity, navigateToLogin);
        owner = weatherManager;
        location=downloadInfoData;
    }

    @Override
    protected void onSuccess(int requestId, CacheEntry<JSONObject> response) {
        super.onSuccess(requestId, response);
        boolean isNull = response == null;
        FileLogger.logInfo(WeatherManager.TAG,"getWeather api onSuccess. Is response null => "+isNull+" Is response json null =>  "+(isNull?true:response.data==null));
        // Only a non-null body is parsed. After parsing, syncManager refreshes and the city change
        // is reported, using the request location's two values as latitude and longitude.
        if (response != null && response.data != null) {
            owner.parseForecast(response.data, location);
            owner.syncManager.refreshNow();
            owner.reportCityChange(location.fileSizeMb,location.downloadedMb);
        }
        // Cleared whether or not a body arrived, so the next scheduled run can send a new request.
        owner.requestInProgress = false;
    }

    @Override
    protected boolean onFail(int requestId, ResultListener.Error error, CacheEntry<JSONObject> response) {
        FileLogger.logInfo(WeatherManager.TAG,"onFail=> "+(response == null ? null : response.data));
        // The flag is cleared before the base class handles the failure; onError does the same.
        owner.requestInProgress = false;
        return super.onFail(requestId, error, response);
    }

    @Override
    protected boolean onError(int requestId, Exception exception) {
        FileLogger.logInfo(WeatherManager.TAG,"onError=> ");
        owner.requestInProgress = false;
        return super.onError(requestId, exception);
    }
}
