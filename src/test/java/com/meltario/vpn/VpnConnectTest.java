package com.meltario.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltario.vpn.control.InitializationStateManager;
import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import org.junit.Test;

public class VpnConnectTest extends VpnSessionTestBase {

    @Test
    public void connectWithStoredTokenReachesConnected() throws Exception {
        connect();

        assertEquals(VpnState.CONNECTED, VpnFacade.getConnectionState());
        assertEquals(VpnState.CONNECTED, states.get(states.size() - 1));
        assertEquals(ResultCode.NONE,
                InitializationStateManager.checkRequest(InitializationStateManager.RequestType.CLOSE));
        assertTrue(gateway.lastRequest().startsWith("CONNECT 127.0.0.1:" + gateway.port() + " HTTP/1.1"));
    }
}
