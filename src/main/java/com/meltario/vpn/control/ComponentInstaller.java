package com.meltario.vpn.control;

import android.content.Context;

import com.d.core.util.Injector;
import com.d.core.net.DefaultRequest;
import com.d.core.net.RequestBase;
import com.d.core.net.SocketHttpExecutor;
import com.d.a.a.FileLogger;
import com.meltario.vpn.StatsCollector;
import com.meltario.vpn.StatsUploadManager;
import com.meltario.vpn.StatsUploader;
import com.meltario.vpn.api.PreferenceStore;
import com.meltario.vpn.eligibility.VpnEligibilityManager;
import com.meltario.vpn.usage.UsageTracker;

/**
 * Sets up juice components for VPN library
 */
final class ComponentInstaller extends Injector.Module<Injector.Component> {

    /**
     * Whether the eligibility is used for this instance of VPN lib or not
     */
    final boolean useEligibilityManagement;

    /**
     * Context passed to the components
     */
    final Context context;

    /**
     * Constructor
     *
     * @param useEligibilityManagement whether eligibility management is used
     * @param context                  context passed to the components
     */
    ComponentInstaller(boolean useEligibilityManagement, Context context) {
        this.useEligibilityManagement = useEligibilityManagement;
        this.context = context;
    }

    @Override
    protected void configure() {
        FileLogger.logInfo(VpnFacade.TAG,
            "Installing Juice Components, useEligibilityManagement = "
                + useEligibilityManagement);

        // Exactly one stats component is bound. StatsUploader takes precedence, then
        // StatsUploadManager, with StatsCollector as the fallback. The other two classes get no
        // binding.
        if (VpnFacade.platformInfo.isFreeway()) {
            addBinding(StatsUploader.class, new StatsUploader(context), null);
        } else if (VpnFacade.platformInfo.isDataFlex()) {
            addBinding(StatsUploadManager.class, new StatsUploadManager(context), null);
        } else {
            addBinding(StatsCollector.class, new StatsCollector(context), null);
        }

        addBinding(PreferenceStore.class, new PreferenceStore(context), null);

        // RequestBase is bound only when debugFlag is set.
        if (VpnFacade.debugFlag) {
            addBinding(RequestBase.class, new SocketHttpExecutor(), new DefaultRequest());
        }

        // VpnEligibilityManager is bound only when useEligibility is set.
        // VpnStateCallbackManager.start3 looks it up when non-sponsored stats are enabled and
        // relies on this binding existing.
        if (VpnFacade.useEligibility) {
            addBinding(VpnEligibilityManager.class, new VpnEligibilityManager(context,
                useEligibilityManagement), null);
        }
        addBinding(VpnStateCallbackManager.class, new VpnStateCallbackManager(), null);


        addBinding(UsageTracker.class,
            new UsageTracker(context), null);
    }
}
