/*
 * Injector module that, when configured, creates one instance of each SDK service and binds it
 * under its class. Each service that takes a context receives the one given to the constructor,
 * and EligibilityManager also gets Session.debugFlag and Session.roamingFlag as they are when
 * configure runs. RequestBase is handled apart: ConnectionSocketFactory is bound only when looking
 * up RequestBase throws, so any existing binding is kept.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;

import com.d.core.util.Injector;
import com.d.core.net.RequestBase;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver;
import com.meltario.freewaysdk.android.base.SdkConfig;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.MobileNetworkManager;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.web.ConnectionSocketFactory;

/**
 * Registers the SDK services with the injector
 */
final class ServiceRegistry extends Injector.Module<Injector.Component> {
    /**
     * Shared by every context-taking service built in configure.
     */
    final Context context;

    ServiceRegistry(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        Logger.debug(Session.logTag, "");

        // The host app may have bound its own executor already; a second binding would throw.
        try {
            Injector.get(RequestBase.class);
        } catch (RuntimeException unbound) {
            addBinding(RequestBase.class, new ConnectionSocketFactory(), null);
        }
        // Services are constructed here, when configure runs, not on first lookup.
        addBinding(EligibilityManager.class, new EligibilityManager(this.context, Session.debugFlag, Session.roamingFlag), null);
        addBinding(PreferenceStore.class, new PreferenceStore(this.context), null);
        addBinding(SdkConfig.class, new SdkConfig(this.context), null);
        addBinding(DomainCacheManager.class, new DomainCacheManager(), null);
        addBinding(StatsManager.class, new StatsManager(this.context), null);
        addBinding(ConnectivityReceiver.class, new ConnectivityReceiver(this.context), null);
        addBinding(EligibilityChecker.class, new EligibilityChecker(), null);
        addBinding(VerizonEligibilityProcessor.class, new VerizonEligibilityProcessor(), null);
        addBinding(MobileNetworkManager.class, new MobileNetworkManager(this.context), null);
    }
}
