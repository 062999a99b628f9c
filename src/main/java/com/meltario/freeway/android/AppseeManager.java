/*
 * Singleton wrapper around the Appsee library, created at class load, which reads ConfigParams
 * from the injector. Starting a session depends on the enableAppsee config flag. Forcing or
 * finishing a session depends on the library's opt-out status. applyOptOutStatus brings that
 * opt-out status in line with the config flag. When recording is turned on while the app is in the
 * foreground, it refreshes the current activity on the main thread.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Looper;

import com.appsee.Appsee;
import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;

import java.util.Map;

public class AppseeManager {

    private final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "AppseeHandler");
    /**
     * Eager, so the injector lookup in the constructor runs on first class initialisation.
     */
    private static final AppseeManager INSTANCE = new AppseeManager();
    private ConfigParams config;

    private static final String APPSEE_API_KEY = "YOUR_APPSEE_API_KEY";

    public static AppseeManager getInstance() {
        return INSTANCE;
    }

    private AppseeManager() {
        config = Injector.get(ConfigParams.class);
    }

    /**
     * Example: a test user with id 42 is reported as "Test-42".
     */
    public void setUserId(boolean testUser, String userId) {
        if (testUser) {
            userId = "Test-" + userId;
        }
        Appsee.setUserId(userId);
    }

    public boolean isOptedIn() {
        // Opted in means the library reports an opt-out status of false.
        return Appsee.getOptOutStatus() == false;
    }

    public void startNewSession() {
        if (isOptedIn()) {
            FileLogger.logInfo(TAG, "Forcefully start new session");
            Appsee.forceNewSession();
        }
    }

    public void stopSession(boolean finishOrCancel, boolean clearStored) {
        if (isOptedIn()) {
            FileLogger.logInfo(TAG, "Forcefully Stop Previous session");
            Appsee.finishSession(finishOrCancel, clearStored);
        }
    }

    public void logEvent(String key, Map<String, Object> metaData) {
        Appsee.addEvent(key, metaData);
    }

    public void restartSessionIfEnabled() {
        // Starts only when the config flag is true; nothing is stopped when it is false.
        start(isEnabledInConfig());
    }

    public void start(boolean shouldStart) {
        if (shouldStart) {
            FileLogger.logInfo(TAG, "Appsee Started.");
            Appsee.start(APPSEE_API_KEY);
        }
    }

    public boolean isEnabledInConfig() {
        // parseBoolean returns false for a null or non-"true" value, so recording stays off unless
        // the flag is "true", ignoring case.
        return Boolean.parseBoolean(config.getParam(ConfigParams.ParamKey.enableAppsee));
    }

    public void applyOptOutStatus() {
        boolean shouldEnableAppsee = Boolean.parseBoolean(config.getParam(ConfigParams.ParamKey.enableAppsee));
        FileLogger.logInfo(TAG, "shouldEnableAppsee => " + shouldEnableAppsee);
        // Equal values mean config and opt-out disagree. Example: enable=true with opt-out=true
        // sets opt-out to false and may refresh the activity; enable=true with opt-out=false
        // changes nothing.
        if (Appsee.getOptOutStatus() == shouldEnableAppsee) {
            // Check opt-out status and config key matches or not
            // If not, then set opt out status accordingly
            Appsee.setOptOutStatus(!shouldEnableAppsee);
            if (shouldEnableAppsee) {
                // If enabling and app is in foreground, refresh the current activity
                if (AppUtils.isAppInForegroundState(BaseFreewayApplicationLib.getContext(), null)) {
                    // On the main thread the activity is refreshed directly; otherwise the refresh
                    // is posted to the main looper.
                    if (AppUtils.isMainThread()) {
                        if (BaseFreewayApplicationLib.currentActivity != null) {
                            BaseFreewayApplicationLib.currentActivity.refreshResume();
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(new StopTimersRunnable(this));
                    }
                }
            }
        }
    }

}
