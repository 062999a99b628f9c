package com.meltario.freeway.android;

import android.content.Context;

import com.d.core.util.Injector;

/**
 * Binds the early modules (preferences, config, request factory) before the base binds the core
 * ones, and the background modules after, then starts the environment mode and the two start-up
 * threads.
 */
public abstract class BaseFreewayApplication extends BaseFreewayApplication2 {

    @Override
    public void onCreate() {
        // CoreModules and their start3 read PreferenceStore and ConfigParams, so these come first.
        Injector.bind(new EarlyModules(this));
        super.onCreate();
        Injector.bind(new BackgroundModules(this));

        EnvironmentMode.init(this);

        new AppContextInitThread(this).start();
        new DeferredInitThread(this).start();
    }

    /**
     * Runs after a server switch. The modules stay bound (Injector binds once); the timers stop,
     * the environment is read again, and with signOut the session of the old server is cleared and
     * sign-in opens.
     */
    public void reinitialize(boolean signOut) {
        stopTimers();
        EnvironmentMode.init(this);
        if (signOut) {
            forceLogout(true);
        }
    }

    @Override
    protected void beforeLogout(Context context) {
        clearSessionData(context);
    }
}
