package com.meltario.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.d.core.net.DefaultRequest;
import com.d.core.net.RequestBase;
import com.d.core.net.SocketHttpExecutor;
import com.d.core.util.Injector;
import com.meltario.stubs.gateway.StubGateway;
import com.meltario.stubs.server.StubServer;
import com.meltario.vpn.control.ConnectionStateListener;
import com.meltario.vpn.control.InitializationStateManager;
import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.usage.ExhaustionEvent;
import com.meltario.vpn.usage.UsageListener;
import com.meltario.vpn.usage.UsageRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The VPN session as the app drives it: VpnFacade.connectVpn with a stored token, the service
 * started from the recorded intent, the gateway stand-in on loopback, the API stand-in server,
 * the native stand-in between the tun (a file here, as Builder.establish gives nothing under
 * Robolectric) and the gateway. Each job's test is its own class, so each gets a fresh process
 * (the library's state is process-wide).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnSessionTestBase.ShadowVpnBuilder.class)
public abstract class VpnSessionTestBase {

    static final String SECRET = "s3cret";
    static final int SPONSORED_UID = 10123;
    static final int OTHER_UID = 10200;
    static final int APP_UID = 10050;
    static final int CONTENT_ID = 77;
    static final int CAMPAIGN_ID = 5;
    static final int OWN_CONTENT_ID = 88;

    /**
     * The tun is a file; addresses and routes are taken as given (Android's parser is not here);
     * the allowed apps are recorded.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        public static File tunFile;
        public static final List<String> allowed = new CopyOnWriteArrayList<>();
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowed.add(packageName);
            return builder;
        }

        static ParcelFileDescriptor tun;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            tun = ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
            return tun;
        }
    }

    static final String TUN_ADDRESS = "10.8.0.2";

    StubGateway gateway;
    String token;
    Activity activity;
    final List<VpnState> states = new CopyOnWriteArrayList<>();
    final ConnectionStateListener stateListener = states::add;
    ServiceController<FreewayDataflexEnterpriseVpnService> service;

    @Before
    public void setUp() throws Exception {
        // The app starts the SDK first, whose Session loads the native library.
        Class.forName("com.meltario.freewaysdk.android.Session");
        ShadowVpnBuilder.tunFile = File.createTempFile("tun", ".bin");
        // The app's core module binds the HTTP client once per process.
        try {
            Injector.get(RequestBase.class);
        } catch (RuntimeException unbound) {
            Injector.bind(new Injector.Module<Injector.Component>() {
                @Override
                protected void configure() {
                    addBinding(RequestBase.class, new SocketHttpExecutor(), new DefaultRequest());
                }
            });
        }
        String base = StubServer.start(0);
        token = signIn(base, "5550100");
        gateway = StubGateway.start(SECRET, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowVpnService.setPrepareResult(null);

        Map<String, String> product = new HashMap<>();
        product.put("productName", "FREEWAY");
        VpnFacade.setVpnConfigs(product);
        Map<String, String> configs = new LinkedHashMap<>();
        configs.put("setVpnIp", "127.0.0.1");
        configs.put("setVpnPort", String.valueOf(gateway.port()));
        configs.put("setVpnSecret", SECRET);
        configs.put("addPacketLength", "true");
        assertEquals(ResultCode.NONE, VpnFacade.setVpnConfigs(configs));
        VpnFacade.setCustomEndpoint(StubServer.hostPort() + "/scspsd/v2/");
        VpnFacade.setHttpsMode(false);
        StatsSettings stats = new StatsSettings();
        stats.setMetered(true);
        VpnFacade.setStatsSettings(stats);
        VpnFacade.setAttemptCount(APP_UID);
        VpnFacade.setCurrentMin(OWN_CONTENT_ID);
        VpnFacade.setCurrentMax(CAMPAIGN_ID);
        VpnFacade.setIntegerConfigs(Collections.singletonMap(SPONSORED_UID, CONTENT_ID));
        VpnFacade.setIdMap(Collections.singletonMap(CONTENT_ID, CAMPAIGN_ID));
        VpnFacade.setStringConfigs(Collections.singletonMap(SPONSORED_UID, "com.example.sponsored"));
    }

    @After
    public void tearDown() {
        if (service != null && FreewayDataflexEnterpriseVpnService.getInstance() != null) {
            service.destroy();
        }
        gateway.stop();
        StubServer.stop();
    }

    // ---- helpers ----

    /** Connects the way VpnBaseActivity does, and waits for the session to settle. */
    void connect() throws Exception {
        startSession();
        await(() -> states.contains(VpnState.CONNECTED) || states.contains(VpnState.FAILED));
    }

    /** VpnFacade.connectVpn with the stored token, then the service it asked for. */
    void startSession() {
        ResultCode result = VpnFacade.connectVpn(activity, 222, token,
                () -> VpnFacade.dispatchRequest(stateListener), () -> { }, null);
        assertEquals(ResultCode.NONE, result);
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        service = Robolectric.buildService(FreewayDataflexEnterpriseVpnService.class, started)
                .create().startCommand(0, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The workers poll with 1 ms delays on the (paused) system clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String signIn(String base, String phone) throws Exception {
        post(base + "/scspsd/v2/authenticate", "phoneNumber=" + phone + "&countryCode=1");
        String code = StubServer.lastCode("1" + phone);
        JSONObject answer = new JSONObject(post(base + "/scspsd/v2/verifyCode",
                "phoneNumber=" + phone + "&countryCode=1&code=" + URLEncoder.encode(code, "UTF-8")));
        return answer.getString("token");
    }

    static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (java.io.InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    /** An IPv4 TCP packet from the tun's address and the given port to 192.0.2.10:443. */
    public static byte[] tcpPacket(int srcPort, int payload) {
        int length = 40 + payload;
        ByteBuffer b = ByteBuffer.allocate(length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0);
        b.put((byte) 64).put((byte) 6).putShort((short) 0);
        b.put(new byte[]{10, 8, 0, 2}).put(new byte[]{(byte) 192, 0, 2, 10});
        b.putShort((short) srcPort).putShort((short) 443).putInt(1).putInt(0);
        b.put((byte) 0x50).put((byte) 0x18).putShort((short) 0xFFFF).putInt(0);
        while (b.hasRemaining()) {
            b.put((byte) 'x');
        }
        return b.array();
    }

    /** The packet as the far end answers it: addresses and ports swapped. */
    static byte[] answerTo(byte[] packet) {
        byte[] a = packet.clone();
        System.arraycopy(packet, 16, a, 12, 4);
        System.arraycopy(packet, 12, a, 16, 4);
        System.arraycopy(packet, 22, a, 20, 2);
        System.arraycopy(packet, 20, a, 22, 2);
        return a;
    }

    /** The app with the given uid sends the packet: the device writes it to the tun. */
    static void send(int uid, byte[] packet) throws IOException {
        int port = ((packet[20] & 0xFF) << 8) | (packet[21] & 0xFF);
        // The workers' cache of the /proc/net lookup, keyed by the device-side endpoint.
        VpnWorkerBase.connectionUids.put(TUN_ADDRESS + ":" + port, uid);
        try (FileOutputStream out = new FileOutputStream(ShadowVpnBuilder.tunFile, true)) {
            out.write(packet);
        }
    }

    /**
     * How far the VPN has read the tun (the file keeps no packet boundaries, so a test that needs
     * one packet per read waits for this before sending the next).
     */
    static long tunReadPosition() {
        try {
            for (String line : Files.readAllLines(new File("/proc/self/fdinfo/" + ShadowVpnBuilder.tun.getFd()).toPath())) {
                if (line.startsWith("pos:")) {
                    return Long.parseLong(line.substring(4).trim());
                }
            }
            return -1;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Everything written to the tun so far: the device's packets and the answers after them. */
    static byte[] tun() {
        try {
            return Files.readAllBytes(ShadowVpnBuilder.tunFile.toPath());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
