/*
 * Stand-in for the app's backend, which can't be had: one small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) that serves, from its own state and the data file
 * stubs/server/data/catalogue.json, every endpoint the code calls:
 *   /scspsd/v2/<name>, /scspsd/v3/getContentCatalogue  the app API and the VPN's calls (AppApi)
 *   .../freeway/sdk/.../<name>, .../click2sdx/sdk/.../<name>, /sd/v2/sdAuthorizeAppv2  the SDK (SdkApi)
 *   /conversion, /ip, /images.json, .../local_highlights.json, /mpcc/..., /img/..., /apk/..., /web/...
 *                                                      the outside hosts (OutsideHosts)
 * The one port speaks plain HTTP and, when the first byte is a TLS handshake, HTTPS with a
 * certificate made at start (SelfSignedCert), because the SDK sends https and http to one host:
 * the port passes each connection on to an inner HttpServer or HttpsServer.
 *
 * Tests: String base = StubServer.start(0) ("http://127.0.0.1:PORT"), StubServer.lastCode(msisdn),
 * StubServer.stop(). README: java -cp <test class path> com.meltario.stubs.server.StubServer [port]
 *
 * How each client is pointed here (PORT from hostPort()):
 *   app API   pref PreferenceStore.PreferenceKey.FREEWAY_API_ENDPOINT = "127.0.0.1:PORT"
 *             (catalog.ApiUrls.getApiUrl) and catalog.ApiUrls.setSecure(false) for http
 *   VPN API   VpnFacade.setCustomEndpoint("127.0.0.1:PORT/scspsd/v2/") (pref CUSTOM_ENDPOINT of
 *             "preferenceslib", read by vpn.api.EndpointConfig) and VpnFacade.setHttpsMode(false)
 *   SDK       freewaysdk.android.web.ApiUrls.setGenericHost / setConnectorHost / setAttHost /
 *             setBaseUrl("127.0.0.1:PORT"); it sends https (call trustOwnCertificate() first)
 *             and http for setManifest/verifyManifest, both on this port
 *   outside   server-given URLs (conversionUrl, freewayUrlPrefix, icon URLs, MPCC serverUrl)
 *             point here; the fixed hosts (images.example, the places API, the roaming portal,
 *             the public-IP lookup, the carrier authorisation host) have no setting in the code,
 *             so their paths are served here for a caller that is handed the URL; the public-IP
 *             lookup and the roaming portal root are also answered by their Host header when the
 *             JVM's http proxy (http.proxyHost/http.proxyPort) points here.
 */
package com.meltario.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class StubServer {

    private static StubServer running;

    private final HttpServer inner;
    private final HttpsServer innerTls;
    private final ServerSocket front;
    /**
     * A connection that comes in while the server stops is dropped: a rejected task would reach
     * the app's crash handler, which ends the test's process.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<>(), r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }, new ThreadPoolExecutor.DiscardPolicy());
    /** One certificate per class loader, so that a trust store set once stays good. */
    private static SelfSignedCert cert;
    final String base;
    final JSONObject data;
    final AppApi app;
    final SdkApi sdk;
    final OutsideHosts outside;
    boolean verbose;

    private StubServer(int port) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(loopback, port), 50);
        base = "http://127.0.0.1:" + front.getLocalPort();
        data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base));
        if (cert == null) {
            cert = new SelfSignedCert();
        }
        app = new AppApi(this);
        sdk = new SdkApi(this);
        outside = new OutsideHosts(this);
        inner = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        innerTls = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
        innerTls.setHttpsConfigurator(new HttpsConfigurator(cert.serverContext));
        for (HttpServer http : new HttpServer[]{inner, innerTls}) {
            http.createContext("/", this::serve);
            http.setExecutor(pool);
            http.start();
        }
        pool.execute(this::acceptLoop);
    }

    private void serve(HttpExchange exchange) {
        try {
            Call call = new Call(exchange);
            if (verbose) {
                System.out.println("[stub-server] " + call.method + " " + exchange.getRequestURI());
            }
            route(call);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the answer was already started
            }
            exchange.close();
        }
    }

    private void route(Call call) throws Exception {
        String path = call.path;
        if (path.contains("/sdk/") || path.startsWith("/sd/")) {
            sdk.handle(call);
        } else if (path.startsWith("/scspsd/") || path.equals("/conversion")) {
            app.handle(call);
        } else {
            outside.handle(call);
        }
    }

    /** The data file: system property stubserver.data, else stubs/server/data/catalogue.json
     * found from the working directory or one of its parents. */
    private static File dataFile() throws IOException {
        String property = System.getProperty("stubserver.data");
        if (property != null) {
            return new File(property);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (int i = 0; dir != null && i < 4; i++, dir = dir.getParentFile()) {
            File file = new File(dir, "stubs/server/data/catalogue.json");
            if (file.isFile()) {
                return file;
            }
        }
        throw new IOException("stubs/server/data/catalogue.json not found; set -Dstubserver.data");
    }

    // ---- the front port: plain HTTP is passed on, TLS is unwrapped first ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            HttpServer target = first == 0x16 ? innerTls : inner;
            try (Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), target.getAddress().getPort())) {
                OutputStream toUpstream = upstream.getOutputStream();
                if (target == inner) {
                    // A proxied request for a bare host ("GET http://host HTTP/1.1", the SDK's
                    // public-IP lookup) gets the path "/", which the inner server needs.
                    StringBuilder line = new StringBuilder().append((char) first);
                    for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
                        line.append((char) b);
                    }
                    String request = line.toString().replaceFirst("^(\\S+ https?://[^/\\s]+)( )", "$1/$2");
                    toUpstream.write((request + "\n").getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    toUpstream.write(first);
                }
                pool.execute(() -> {
                    try {
                        in.transferTo(toUpstream);
                        // A keep-alive client that is done lets the inner server close too.
                        upstream.shutdownOutput();
                    } catch (IOException ignored) {
                        // the client or the server closed
                    }
                });
                upstream.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException ignored) {
            // the peer went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void shutdown() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        inner.stop(0);
        innerTls.stop(0);
        pool.shutdownNow();
    }

    // ---- the static face used by the tests and the README ----

    /** Starts the server on 127.0.0.1 (port 0 = any free port); returns "http://127.0.0.1:PORT". */
    public static synchronized String start(int port) throws Exception {
        stop();
        running = new StubServer(port);
        return running.base;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    /** "http://127.0.0.1:PORT"; the same port answers https. */
    public static synchronized String baseUrl() {
        return running == null ? null : running.base;
    }

    /** "127.0.0.1:PORT", the form the host settings take. */
    public static synchronized String hostPort() {
        return running == null ? null : running.base.substring("http://".length());
    }

    /** The last one-time code issued for a number (country code plus number, or the number). */
    public static synchronized String lastCode(String msisdn) {
        return running == null ? null : running.app.lastCode(msisdn);
    }

    /** Test control, since the store is not here: records the user's subscription to an offer as
     * bought, and renewing or cancelled at the store. */
    public static synchronized void setSubscription(String token, int offerId, boolean renewing) {
        running.app.setSubscription(token, offerId, renewing);
    }

    /** Test control: a new app version is out, and the server answers older apps 308 (upgrade). */
    public static synchronized void requireAppVersion(String version) {
        running.app.requireAppVersion(version);
    }

    /** How many analytics events logEvent has received, signed in or not. */
    public static synchronized int eventsReceived() {
        return running == null ? 0 : running.app.eventsReceived();
    }

    /** The last setUserdata body of the user signed in with token, or null. */
    public static synchronized JSONObject userData(String token) {
        return running == null ? null : running.app.userData(token);
    }

    /** Makes this JVM trust the server's certificate (javax.net.ssl.trustStore); call it before
     * the first https request of the process. */
    public static synchronized void trustOwnCertificate() throws Exception {
        if (cert == null) {
            cert = new SelfSignedCert();
        }
        File trustStore = cert.writeTrustStore();
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", SelfSignedCert.password());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Makes this JVM's http proxy (http.proxyHost/http.proxyPort) this server, which answers the
     * fixed hosts the code names (the public-IP lookup, the roaming portal root) by their Host
     * header; loopback requests still go direct. */
    public static synchronized void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.front.getLocalPort()));
    }

    /** The parameters (form or query, and the JSON body under "json") of each SDK call to an
     * endpoint so far, oldest first. */
    public static synchronized java.util.List<Map<String, String>> sdkCalls(String endpoint) {
        java.util.List<Map<String, String>> list = new java.util.ArrayList<>();
        for (Call call : running.sdk.calls(endpoint)) {
            Map<String, String> params = new java.util.LinkedHashMap<>(call.params);
            if (call.json != null) {
                params.put("json", call.json.toString());
            }
            list.add(params);
        }
        return list;
    }

    /** Answers the next SDK call to the endpoint with this HTTP status. */
    public static synchronized void sdkFailNext(String endpoint, int status) {
        running.sdk.failNext(endpoint, status);
    }

    /** The verifier period (s) setNetworkInfo hands out; 3600 by default. */
    public static synchronized void sdkUpdateFrequency(int seconds) {
        running.sdk.setUpdateFrequency(seconds);
    }

    /** The mode ("sandbox" or "production") the SDK calls answer from now on; null: by dev key. */
    public static synchronized void sdkMode(String mode) {
        running.sdk.setMode(mode);
    }

    /** Drops every issued SDK access token, so the next call with one gets 401. */
    public static synchronized void sdkExpireTokens() {
        running.sdk.expireTokens();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String base = start(port);
        running.verbose = true;
        System.out.println("[stub-server] listening on " + base + " (http and https)");
        System.out.println("[stub-server] app: FREEWAY_API_ENDPOINT=" + hostPort()
                + "  vpn: " + hostPort() + "/scspsd/v2/  sdk hosts: " + hostPort());
        Thread.currentThread().join();
    }
}
