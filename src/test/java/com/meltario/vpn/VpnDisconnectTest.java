package com.meltario.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.meltario.vpn.control.InitializationStateManager;
import com.meltario.vpn.control.InitializationStateManager.RequestType;
import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import org.junit.Test;

public class VpnDisconnectTest extends VpnSessionTestBase {

    @Test
    public void disconnectReturnsToIdleAndStopsTheService() throws Exception {
        connect();

        assertEquals(ResultCode.NONE, VpnFacade.disconnectVpn());
        await(() -> states.contains(VpnState.IDLE) && shadowOf(service.get()).isStoppedBySelf());

        assertEquals(VpnState.DISCONNECTING, states.get(states.size() - 2));
        assertEquals(VpnState.IDLE, VpnFacade.getConnectionState());
        // A second disconnect is refused; a new connect is accepted again.
        assertEquals(ResultCode.INVALID_STATE, VpnFacade.disconnectVpn());
        assertEquals(ResultCode.NONE, InitializationStateManager.checkRequest(RequestType.INIT));
    }
}
