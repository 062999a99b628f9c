/*
 * Runs one scheduled weather refresh. When the brand or isRoamFree check passes and an auth token
 * is stored, it fetches weather for the cached location; otherwise it stops the schedule.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.a.a.FileLogger;

class WeatherRefreshTask implements Runnable{

    final WeatherManager owner;

    WeatherRefreshTask(WeatherManager weatherManager) {
        owner = weatherManager;
    }

    @Override
    public void run() {
        if ((Brand.getBrand() == Brand.BrandType.ROAMFREE || owner.isRoamFree()) && !TextUtils.isEmpty(owner.appSettings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
            DownloadInfoData location = owner.getCachedLocation();
            if (location != null) {
                owner.fetchWeather(location);
            } else {
                FileLogger.logInfo(WeatherManager.TAG,"not able to fetch location. So scheduling for 5 seconds");
                // isFirst is false, so the next attempt comes after refreshIntervalSeconds rather
                // than at once.
                owner.scheduleRefresh(false);
            }
        } else {
            owner.stopRefresh();
        }
    }
}
