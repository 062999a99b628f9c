package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;

import com.meltario.freewaysdk.android.base.SdkSettings;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarrierRefreshTest extends SdkTestSupport {

    private static long tokenRequests(String devKey) {
        return StubServer.sdkCalls("setNetworkInfo").stream().filter(c -> devKey.equals(c.get("devKey"))).count();
    }

    @Test
    public void aChangedCarrierListRunsEligibilityAgain() throws Exception {
        SdkSettings.setEndpoint("connector-key");
        initialize("[2]");
        await("initialization", () -> !initStatus.isEmpty());
        assertEquals(1, tokenRequests(DEV_KEY));

        // The same list without force changes nothing.
        Session.refreshEligibility("[2]", false);
        Thread.sleep(500);
        assertEquals(0, tokenRequests("connector-key"));

        // Only the connector is allowed now: the cached generic operator no longer counts.
        Session.refreshEligibility("[1004]", false);
        await("the connector's check", () -> tokenRequests("connector-key") == 1);
        await("eligible through the connector", () -> Session.getEligibility() == SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP);
        assertEquals(1, tokenRequests(DEV_KEY));
    }
}
