package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeHandOverTest extends SdkTestSupport {

    @Test
    public void directDomainsAndTheDnsCacheReachTheNativeSide() throws Exception {
        initialize("[2]");
        await("initialization", () -> !initStatus.isEmpty());

        Session.setAllowedHosts(Collections.singleton("cdn.example"));
        List<String> domains = Arrays.asList(NativeProbe.state().get("directDomains").split(","));
        assertTrue(domains.contains("cdn.example"));
        assertTrue(domains.contains(StubServer.hostPort()));
        assertTrue(domains.contains("auth.svcs.verizon.com"));

        // The API host and the operator's proxy (both the server here) resolved and passed on.
        String port = StubServer.hostPort().substring(StubServer.hostPort().indexOf(':') + 1);
        await("the proxy endpoint", () -> NativeProbe.state().get("csp").equals("127.0.0.1/127.0.0.1:" + port));
        Map<String, String> nativeSide = NativeProbe.state();
        assertEquals(StubServer.hostPort() + "/127.0.0.1", nativeSide.get("api"));
        assertEquals("2", nativeSide.get("proxyProtocol"));
    }
}
