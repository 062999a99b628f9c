package com.meltario.freeway.android;

import com.d.core.util.Injector;

/**
 * The application base that wires the modules: the early ones (preferences, client config,
 * request factory) before the core ones that need them, the background ones after.
 */
public abstract class BaseFreewayApplication extends BaseFreewayApplicationLib {

    @Override
    public void onCreate() {
        // EarlyModules reads getApplicationContext, as the shared context is set only in
        // super.onCreate.
        Injector.bind(new EarlyModules(this));
        super.onCreate();
        Injector.bind(new BackgroundModules(this));
        EnvironmentMode.init(this);
        new AppContextInitThread(this).start();
        new DeferredInitThread(this).start();
    }

    /**
     * After a switch of server: the timers stop, the SDK session ends and the catalogue of the
     * old server is dropped (with the signed-in session when clearSession), then the catalogue is
     * fetched again. The bound components stay, as a module can be bound only once.
     */
    public void reinitialize(boolean clearSession) {
        stopTimers();
        Injector.get(FreewaySdkManager.class).stopSdk();
        if (clearSession) {
            clearSessionData(this);
        } else {
            catalogManager.releaseCatalog();
        }
        catalogManager.refreshNow();
    }
}
