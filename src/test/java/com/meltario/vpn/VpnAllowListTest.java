package com.meltario.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.meltario.vpn.control.VpnFacade;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VpnAllowListTest extends VpnSessionTestBase {

    static final int BLOCKED_UID = 10300;

    @Test
    public void onlyAllowedAndSponsoredAppsPassWhileOthersAreBlocked() throws Exception {
        VpnFacade.setIntList(Collections.singletonList(OTHER_UID));
        VpnFacade.setPolling(true);
        connect();

        byte[] blocked = tcpPacket(40003, 10);
        send(BLOCKED_UID, blocked);
        await(() -> tunReadPosition() == blocked.length);
        byte[] allowed = tcpPacket(40002, 20);
        send(OTHER_UID, allowed);
        await(() -> tun().length == blocked.length + 2 * allowed.length);
        assertEquals(1, gateway.received().size());
        assertArrayEquals(allowed, gateway.received().get(0));

        // Sponsoring the blocked app during the session lets its next packet through.
        Map<Integer, Integer> sponsored = new HashMap<>();
        sponsored.put(SPONSORED_UID, CONTENT_ID);
        sponsored.put(BLOCKED_UID, CONTENT_ID + 1);
        VpnFacade.setIntegerConfigs(sponsored);
        byte[] now = tcpPacket(40004, 30);
        send(BLOCKED_UID, now);
        await(() -> gateway.received().size() == 2);
        assertArrayEquals(now, gateway.received().get(1));
    }
}
