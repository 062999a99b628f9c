package com.meltario.vpn;

import static org.junit.Assert.assertEquals;

import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class VpnTokenExpiryTest extends VpnSessionTestBase {

    @Test
    public void expiredTokenFoundByTheEligibilityCheckEndsTheSession() throws Exception {
        VpnFacade.setVpnConfigs(Collections.singletonMap("productName", "DATAFLEX"));
        assertEquals(ResultCode.NONE, VpnFacade.setVpnConfigs(
                Collections.singletonMap("should_collect_non_sponsored_stats", "true")));
        AtomicBoolean expired = new AtomicBoolean();
        assertEquals(ResultCode.NONE, VpnFacade.setAuthTokenHandler(() -> expired.set(true)));
        token = "token-the-server-no-longer-knows";

        startSession();
        // The session is up before the main thread hands it to the eligibility manager.
        long end = System.currentTimeMillis() + 10000;
        while (VpnFacade.getConnectionState() != VpnState.CONNECTED && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertEquals(VpnState.CONNECTED, VpnFacade.getConnectionState());

        // The manifest check gets 401: the token handler is told and the VPN disconnects.
        await(() -> expired.get() && states.contains(VpnState.IDLE));
        assertEquals(VpnState.IDLE, VpnFacade.getConnectionState());
    }
}
