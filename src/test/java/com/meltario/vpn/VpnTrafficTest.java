package com.meltario.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.usage.ExhaustionEvent;
import com.meltario.vpn.usage.UsageListener;
import com.meltario.vpn.usage.UsageRecord;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnTrafficTest extends VpnSessionTestBase {

    private final List<String> accumulated = new CopyOnWriteArrayList<>();

    @Test
    public void packetsReachGatewayAndAnswersAreCountedPerApp() throws Exception {
        Map<String, UsageRecord> records = new HashMap<>();
        records.put("com.example.sponsored", new UsageRecord(CONTENT_ID, CAMPAIGN_ID, 0, -1, -1));
        records.put("com.example.own", new UsageRecord(OWN_CONTENT_ID, CAMPAIGN_ID, 0, -1, -1));
        VpnFacade.setSessionMap(records);
        // Not sponsored, but let through (like the store's uids); its bytes count as the app's own.
        VpnFacade.setIntList(Collections.singletonList(OTHER_UID));
        VpnFacade.setPolling(true);
        VpnFacade.setReachable(true);
        VpnFacade.addUsageListener(new UsageListener() {
            @Override
            public void onUsageUpdated(JSONObject dataUsedPerContent) {
            }

            @Override
            public void onDataExhausted(ExhaustionEvent event) {
            }

            @Override
            public void onDataAccumulated(String packageName, int contentId, long bytes) {
                accumulated.add(packageName + "/" + contentId + "/" + bytes);
            }
        });
        connect();

        byte[] sponsored = tcpPacket(40001, 20);
        send(SPONSORED_UID, sponsored);
        await(() -> tun().length == 2 * sponsored.length);
        byte[] other = tcpPacket(40002, 60);
        send(OTHER_UID, other);
        await(() -> tun().length == 2 * (sponsored.length + other.length));

        assertArrayEquals(sponsored, gateway.received().get(0));
        assertArrayEquals(other, gateway.received().get(1));
        byte[] tun = tun();
        assertArrayEquals(answerTo(sponsored), Arrays.copyOfRange(tun, sponsored.length, 2 * sponsored.length));
        assertArrayEquals(answerTo(other), Arrays.copyOfRange(tun, tun.length - other.length, tun.length));

        assertEquals(ResultCode.NONE, VpnFacade.disconnectVpn());
        await(() -> accumulated.size() == 2);
        assertTrue(accumulated.toString(), accumulated.contains("com.example.sponsored/" + CONTENT_ID + "/" + 2 * sponsored.length));
        assertTrue(accumulated.toString(), accumulated.contains("null/" + OWN_CONTENT_ID + "/" + 2 * other.length));
        assertEquals(VpnState.IDLE, VpnFacade.getConnectionState());
    }
}
