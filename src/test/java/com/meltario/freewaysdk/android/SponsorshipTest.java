package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;

import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SponsorshipTest extends SdkTestSupport {

    private static String lastSessionState() {
        java.util.List<java.util.Map<String, String>> calls = StubServer.sdkCalls("setSessionState");
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).get("state");
    }

    @Test
    public void startAndStopAreSentAndRouted() throws Exception {
        // Not initialized yet: there is nothing to sponsor.
        assertEquals(ErrorCode.INVALID_STATE, Session.startSponsorship());
        initialize("[2]");
        await("initialization", () -> !initStatus.isEmpty());

        assertEquals(ErrorCode.NONE, Session.startSponsorship());
        assertEquals(SponsorshipStatus.SPONSORED, Session.getEligibility());
        assertEquals("1", NativeProbe.state().get("sponsoredSession"));
        await("START sent", () -> "START".equals(lastSessionState()));
        await("SPONSORED reported", () -> statuses.contains(SponsorshipStatus.SPONSORED));

        assertEquals(ErrorCode.NONE, Session.stopSponsorship(false));
        assertEquals(SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP, Session.getEligibility());
        assertEquals("0", NativeProbe.state().get("sponsoredSession"));
        await("STOP sent", () -> "STOP".equals(lastSessionState()));
        // Stopping twice is refused.
        assertEquals(ErrorCode.INVALID_STATE, Session.stopSponsorship(false));
    }
}
