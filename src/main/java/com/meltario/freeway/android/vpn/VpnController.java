/*
 * Abstract base holding the state both controllers share: weatherManager, the CatalogManager and
 * FreewaySdkManager taken from Injector, and the connected and proxyEnabled flags that refresh
 * compares against. getInstance builds one subclass, chosen by brand, on first use.
 */
package com.meltario.freeway.android.vpn;

import android.content.Context;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.WeatherManager;

public abstract class VpnController {

    protected CatalogManager userState;

    /**
     * volatile ensures that other threads reading it outside the lock see either null or a fully
     * constructed controller.
     */
    private static volatile VpnController instance;

    /**
     * Field initializers run before the constructor body, so the constructor can already read
     * weatherManager.
     */
    protected WeatherManager weatherManager = WeatherManager.getInstance();

    protected FreewaySdkManager sessionManager;

    protected boolean connected = false;

    protected boolean proxyEnabled = false;

    // Roamfree builds get a controller that does nothing
    public static VpnController getInstance() {
        if(instance == null) {
            synchronized (VpnController.class) {
                if(instance == null) {
                    if(com.meltario.freeway.android.Brand.isRoamfree()) {
                        instance = new NoopVpnController();
                    } else {
                        instance = new LegacyVpnController();
                    }
                }
            }
        }
        return instance;
    }

    protected VpnController() {
        // connected starts as the current roam-free state, so the first refresh only disconnects
        // if that state changes later.
        this.connected = weatherManager.isRoamFree();
        userState = (CatalogManager) Injector.get(CatalogManager.class);
        sessionManager = Injector.get(FreewaySdkManager.class);
    }

    public abstract void loadVendingUids(Context context);

    public abstract boolean isRunning();

    public abstract void refresh();

}
