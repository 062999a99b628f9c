package com.meltario.vpn.control;

import android.os.Handler;
import android.os.Looper;

import com.d.core.util.Injector;
import com.d.core.util.Observables.ValueObserver;
import com.d.a.a.LogTags;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.VpnController;
import com.meltario.vpn.eligibility.VpnEligibilityManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Callback manager, when any state changes in VPN library
 */
class VpnStateCallbackManager implements Injector.Component {

    /**
     * Log tag
     */
    final String tag = LogTags
        .formatMessage(LogTags.LogModule.VPN_LIB, "VpnConnectionStateCallbackManager");

    /**
     * Registered callbacks
     */
    Set<ConnectionStateListener> callbacks = new HashSet<>();

    /**
     * Observer which checks the VPN connection state change
     */
    private final ValueObserver<VpnState> stateObserver = new VpnStateObserver(this);

    /**
     * Handler for main thread
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // Set in start3() when non-sponsored stats are enabled.
    VpnEligibilityManager eligibilityManager;

    /**
     * Registers a callback for VPN connection state change
     *
     * @param stateListener callback listener
     * @return {@link ResultCode#NONE} implies everything is ok
     */
    public ResultCode registerCallback(ConnectionStateListener stateListener) {
        // Returns INVALID_ARGUMENTS for null and INVALID_STATE for an already registered listener,
        // yet the duplicate still attaches the observer. The observer is attached only if a
        // service and session exist at this moment.
        ResultCode result = ResultCode.NONE;

        if (stateListener == null) {
            result = ResultCode.INVALID_ARGUMENTS;
        } else {
            if (!callbacks.add(stateListener)) {
                result = ResultCode.INVALID_STATE;
            }

            FreewayDataflexEnterpriseVpnService enterpriseVpnService = FreewayDataflexEnterpriseVpnService.getInstance();
            VpnController controller = null;

            if (enterpriseVpnService != null) {

                controller = enterpriseVpnService.getVpnSession();
            }

            if (controller != null) {

                // The same stateObserver instance is passed on every registration.
                controller.addStateListener(stateObserver);
            }
        }

        return result;
    }

    /**
     * Looks up the eligibility manager when non-sponsored stats are enabled.
     */
    @Override
    public void start3() {

        // Otherwise eligibilityManager stays null, and StateDispatchTask skips all eligibility
        // handling.
        if (VpnFacade.isNonSponsoredEnabled()) {
            eligibilityManager = Injector.get(VpnEligibilityManager.class);
        }
    }
}
