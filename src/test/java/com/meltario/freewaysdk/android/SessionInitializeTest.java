package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltario.freewaysdk.android.utils.PublicIpFetcher;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionInitializeTest extends SdkTestSupport {

    @Test
    public void initializeReportsEligibilityFromTheServer() throws Exception {
        assertEquals(ErrorCode.NONE, initialize("[2]"));
        await("the initialization result", () -> !initStatus.isEmpty());

        assertEquals(ErrorCode.NONE, initStatus.get(0));
        assertEquals(SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP, Session.getEligibility());
        List<Map<String, String>> calls = StubServer.sdkCalls("setNetworkInfo");
        assertEquals(DEV_KEY, calls.get(0).get("devKey"));
        assertEquals("310", calls.get(0).get("networkMCC"));
        Map<String, String> nativeSide = NativeProbe.state();
        assertEquals("1", nativeSide.get("hooked"));
        assertEquals("OTHERS", nativeSide.get("verifier"));
        assertTrue(Integer.parseInt(nativeSide.get("appId")) >= 100);
        await("the public IP", () -> "127.0.0.1".equals(PublicIpFetcher.getCachedIp()));
    }
}
