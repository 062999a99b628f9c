package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionCloseTest extends SdkTestSupport {

    @Test
    public void closeEndsTheSessionAndItsRouting() throws Exception {
        initialize("[2]");
        await("initialization", () -> !initStatus.isEmpty());
        assertEquals(ErrorCode.NONE, Session.startSponsorship());

        assertEquals(ErrorCode.NONE, Session.close());
        assertEquals(SponsorshipStatus.INELIGIBLE_UNKNOWN, Session.getEligibility());
        Map<String, String> nativeSide = NativeProbe.state();
        assertEquals("0", nativeSide.get("sponsoredSession"));
        assertEquals("0", nativeSide.get("hooked"));
        assertEquals(ErrorCode.INVALID_STATE, Session.startSponsorship());
        assertEquals(ErrorCode.INVALID_STATE, Session.close());

        // A closed SDK can be initialized again.
        initStatus.clear();
        assertEquals(ErrorCode.NONE, initialize("[2]"));
        await("the second initialization", () -> !initStatus.isEmpty());
        assertEquals(ErrorCode.NONE, initStatus.get(0));
    }
}
