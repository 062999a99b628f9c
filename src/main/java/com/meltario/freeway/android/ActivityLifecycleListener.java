package com.meltario.freeway.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the application's appActive flag: true while at least one of its activities is started.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private static int startedCount = 0;
    private final BaseFreewayApplicationLib application;

    public ActivityLifecycleListener(BaseFreewayApplicationLib application) {
        this.application = application;
    }

    public static boolean isAppActive() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        application.appActive = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount = Math.max(0, startedCount - 1);
        application.appActive = startedCount > 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (BaseFreewayApplicationLib.currentActivity == activity) {
            BaseFreewayApplicationLib.currentActivity = null;
        }
    }
}
