package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;

import com.meltario.freeway.android.MpccActivationHandler.MpccError;
import com.meltario.freeway.android.MpccActivationHandler.MpccRequestType;
import com.meltario.freeway.android.MpccActivationHandler.MpccResponse;
import com.meltario.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The roaming-pack portal (as MpccActivationHandlerTest) when its root redirects with no query. */
public class MpccPortalWithoutQueryTest extends ServerTestBase {

    private ServerSocket root;

    @Test
    public void aRedirectWithoutAVisitReachesTheListenerAsAnExpiredUrl() throws Exception {
        TestModules.startServer();
        // The portal root (reached through the JVM's http proxy) sends the device on to the
        // stand-in's portal page with no visit in the query.
        root = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final String location = StubServer.baseUrl() + "/mpcc/portal/welcome";
        Thread portalRoot = new Thread(() -> {
            while (!root.isClosed()) {
                try (Socket client = root.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // the request's head; it has no body
                    }
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 302 Found\r\nLocation: " + location
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception e) {
                    // closed at the end of the test
                }
            }
        });
        portalRoot.setDaemon(true);
        portalRoot.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(root.getLocalPort()));
        final List<MpccResponse> responses = new ArrayList<>();
        MpccActivationHandler mpcc = MpccActivationHandler.getInstance();

        mpcc.registerListener(responses::add);
        mpcc.activatePack();
        AppTestSupport.await(() -> responses.size() == 1);

        // The portal knows no visit without one; the listener hears that answer.
        assertEquals(MpccRequestType.ACTIVATE_PACK, responses.get(0).getRequest().getRequestType());
        assertEquals(MpccError.urlExpired, responses.get(0).getMpccError());
    }

    @After
    public void clearProxy() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (root != null) {
            root.close();
        }
    }
}
