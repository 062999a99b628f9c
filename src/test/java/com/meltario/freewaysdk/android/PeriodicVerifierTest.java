package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PeriodicVerifierTest extends SdkTestSupport {

    private static List<Map<String, String>> checks() {
        return StubServer.sdkCalls("checkEligibility");
    }

    @Test
    public void theVerifierFollowsTheServer() throws Exception {
        StubServer.sdkUpdateFrequency(1);
        initialize("[2]");
        await("initialization", () -> !initStatus.isEmpty());
        await("a periodic check", () -> checks().size() >= 1);
        assertEquals(SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP, Session.getEligibility());

        // 403: not eligible on this mobile network; the next answer makes it eligible again.
        StubServer.sdkFailNext("checkEligibility", 403);
        await("not eligible", () -> statuses.contains(SponsorshipStatus.INELIGIBLE_WWAN));
        await("eligible again", () -> statuses.lastIndexOf(SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP)
                > statuses.lastIndexOf(SponsorshipStatus.INELIGIBLE_WWAN));

        // 401: the token is gone, so the SDK asks for a new one and checks with it.
        String oldToken = checks().get(checks().size() - 1).get("");
        StubServer.sdkExpireTokens();
        await("a new token", () -> {
            List<Map<String, String>> c = checks();
            String last = c.get(c.size() - 1).get("");
            return last != null && !last.equals(oldToken) && c.size() > 2;
        });
        assertNotEquals(oldToken, checks().get(checks().size() - 1).get(""));
        await("eligible with the new token", () -> Session.getEligibility() == SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP);
    }
}
