package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.meltario.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest extends SdkTestSupport {

    /** An IPv4/UDP packet of the given total length from port 40000. */
    private static ByteBuffer udpPacket(int length) {
        byte[] p = new byte[length];
        p[0] = 0x45;
        p[2] = (byte) (length >> 8);
        p[3] = (byte) length;
        p[9] = 17;
        p[12] = 10; p[15] = 2;
        p[16] = 93; p[17] = (byte) 184; p[18] = (byte) 216; p[19] = 34;
        p[20] = (byte) (40000 >> 8); p[21] = (byte) (40000 & 0xff);
        p[22] = 0; p[23] = 53;
        return ByteBuffer.wrap(p);
    }

    private static long sponsoredOut(JSONObject body) {
        long total = 0;
        JSONObject usage = body.optJSONObject("usage");
        for (Iterator<String> feeds = usage.keys(); feeds.hasNext(); ) {
            JSONArray entries = usage.optJSONArray(feeds.next());
            for (int i = 0; i < entries.length(); i++) {
                JSONArray sponsored = entries.optJSONObject(i).optJSONArray("sponsoredUsage");
                for (int j = 0; j < sponsored.length(); j++) {
                    JSONObject cells = sponsored.optJSONObject(j);
                    for (Iterator<String> ids = cells.keys(); ids.hasNext(); ) {
                        JSONArray samples = cells.optJSONArray(ids.next());
                        for (int k = 0; k < samples.length(); k++) {
                            total += samples.optJSONObject(k).optLong("outBytes");
                        }
                    }
                }
            }
        }
        return total;
    }

    @Test
    public void sponsoredTrafficIsCollectedAndUploaded() throws Exception {
        StubServer.sdkUpdateFrequency(1);
        // The device is on mobile data (310/410); the system's sticky connectivity broadcast
        // reaches the SDK's receiver when it registers.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        initialize("[2]");
        await("initialization", () -> !initStatus.isEmpty());
        assertEquals(ErrorCode.NONE, Session.startSponsorship());

        // The VPN hands the app's packets to the native side.
        NativeDataSink sink = new NativeDataSink();
        sink.passData(10123, 40000, udpPacket(300), 300, true);
        sink.passData(10123, 40000, udpPacket(200), 200, true);

        // A move to sandbox mode stops the collection, which collects and uploads what is left.
        StubServer.sdkMode("sandbox");
        await("the upload", () -> !StubServer.sdkCalls("setUsageStats").isEmpty());
        JSONObject body = new JSONObject(StubServer.sdkCalls("setUsageStats").get(0).get("json"));
        assertEquals(500, sponsoredOut(body));
        // The usage is counted on the mobile network the device is on.
        assertEquals("310-410", NativeProbe.state().get("network"));
        String feed = body.getJSONObject("usage").keys().next();
        JSONObject statsInfo = body.getJSONObject("usage").getJSONArray(feed).getJSONObject(0).getJSONObject("statsInfo");
        assertEquals("WWAN", statsInfo.getString("connectionType"));
    }
}
