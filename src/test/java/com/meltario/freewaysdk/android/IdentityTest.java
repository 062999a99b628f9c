package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;

import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest extends SdkTestSupport {

    @Test
    public void theIdentityGoesWithTheNetworkReport() throws Exception {
        StubServer.sdkUpdateFrequency(1);
        initialize("[2]");
        await("initialization", () -> !initStatus.isEmpty());
        Map<String, String> first = StubServer.sdkCalls("setNetworkInfo").get(0);
        assertEquals("15550001111", first.get("phone"));
        assertEquals(USER_ID, first.get("userId"));

        // A new app user id goes with the next token request (here after the old token expired).
        Session.setAppId("user-8");
        StubServer.sdkExpireTokens();
        await("a second report", () -> StubServer.sdkCalls("setNetworkInfo").stream()
                .filter(c -> "user-8".equals(c.get("userId"))).count() == 1);
        List<Map<String, String>> calls = StubServer.sdkCalls("setNetworkInfo");
        Map<String, String> second = calls.stream().filter(c -> "user-8".equals(c.get("userId"))).findFirst().get();
        assertEquals("15550001111", second.get("phone"));
        // Identity can only be set before the SDK is initialized.
        assertEquals(ErrorCode.INVALID_STATE, Session.setUserId("15550002222"));
    }
}
