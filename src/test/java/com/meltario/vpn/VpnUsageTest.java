package com.meltario.vpn;

import static org.junit.Assert.assertEquals;

import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.usage.ExhaustionEvent;
import com.meltario.vpn.usage.UsageListener;
import com.meltario.vpn.usage.UsageRecord;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnUsageTest extends VpnSessionTestBase {

    private final List<ExhaustionEvent> exhausted = new CopyOnWriteArrayList<>();
    private final List<JSONObject> serverAnswers = new CopyOnWriteArrayList<>();

    @Test
    public void usageIsUploadedAndTheUsedUpLimitReported() throws Exception {
        // The sponsored content may use 50 bytes; one packet and its answer use more.
        VpnFacade.setSessionMap(Collections.singletonMap("com.example.sponsored",
                new UsageRecord(CONTENT_ID, CAMPAIGN_ID, 0, -1, 50)));
        VpnFacade.setJsonListener(serverAnswers::add);
        VpnFacade.addUsageListener(new UsageListener() {
            @Override
            public void onUsageUpdated(JSONObject dataUsedPerContent) {
            }

            @Override
            public void onDataExhausted(ExhaustionEvent event) {
                exhausted.add(event);
            }

            @Override
            public void onDataAccumulated(String packageName, int contentId, long bytes) {
            }
        });
        connect();
        byte[] packet = tcpPacket(40001, 20);
        send(SPONSORED_UID, packet);
        await(() -> tun().length == 2 * packet.length);

        assertEquals(ResultCode.NONE, VpnFacade.disconnectVpn());
        await(() -> !exhausted.isEmpty() && !serverAnswers.isEmpty());

        ExhaustionEvent event = exhausted.get(0);
        assertEquals(ExhaustionEvent.Reason.DATA, event.getReason());
        assertEquals(CONTENT_ID, event.getContentId());
        assertEquals(CAMPAIGN_ID, event.getCampaignId());
        // The stand-in server answers the upload with the bytes it was given.
        assertEquals(2 * packet.length, serverAnswers.get(0).getLong("bytes"));
        assertEquals(50, VpnFacade.getStatsByRange(activity, CAMPAIGN_ID, CONTENT_ID));
    }
}
