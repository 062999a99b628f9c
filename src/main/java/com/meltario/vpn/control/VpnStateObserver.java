/*
 * Receives VPN state value changes and moves their handling onto the main thread. It posts a
 * StateDispatchTask carrying the change arguments, so eligibility handling and listener calls run
 * there.
 */
package com.meltario.vpn.control;

import com.d.core.util.Observables.ValueObserver;
import com.d.core.util.Observables.Value;

class VpnStateObserver extends ValueObserver<VpnState> {

    final VpnStateCallbackManager manager;

    /**
     * @param manager manager whose callbacks are notified
     */
    VpnStateObserver(VpnStateCallbackManager manager) {
        this.manager = manager;
    }

    @Override
    public void onChange(Value<VpnState> value, Object... arg) {

        manager.mainHandler.post(new StateDispatchTask(this, arg));
    }
}
