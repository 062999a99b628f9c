package com.d.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.d.core.app.ContextApplication;
import com.d.core.net.cache.CacheEntry;
import com.d.core.net.cache.CachePolicy;
import com.d.core.net.cache.StringCachePolicy;
import com.d.core.util.Injector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {

    /** Parses a body into JSON the way the app's response parsers do. */
    static final CachePolicy<JSONObject> JSON = (in, length) -> {
        CacheEntry<String> text = new StringCachePolicy().parse(in, length);
        try {
            return new CacheEntry<>(new JSONObject(text.data), length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    };

    private static boolean bound;
    private HttpServer server;
    private String base;
    private final List<String> requestLines = Collections.synchronizedList(new ArrayList<>());

    /** Records what the listener got. */
    static class Recorder extends ResultListener<JSONObject> {
        Object event;
        int status;
        Object detail;
        CacheEntry<JSONObject> entry;

        Recorder() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override protected void onRetry(int retryNumber) { }
        @Override protected void onProgress() { }
        @Override protected void onCancel() { }
        @Override protected boolean shouldRetry() { return true; }

        @Override
        protected void onSuccess(int statusCode, CacheEntry<JSONObject> cacheEntry) {
            record(Event.SUCCESS, statusCode, null, cacheEntry);
        }

        @Override
        protected boolean onFail(int statusCode, Error error, CacheEntry<JSONObject> cache) {
            record(Event.FAIL, statusCode, error, cache);
            return false;
        }

        @Override
        protected boolean onError(int statusCode, Exception exception) {
            record(Event.ERROR, statusCode, exception, null);
            return false;
        }

        private void record(Event e, int s, Object d, CacheEntry<JSONObject> c) {
            event = e;
            status = s;
            detail = d;
            entry = c;
        }
    }

    static Request<JSONObject> request(RequestBase.Method method, String url, Recorder listener,
            List<BasicNameValuePair> params) {
        return new Request<JSONObject>(method, url, listener, params, JSON) {
            @Override
            protected void addHeaders(Object response) {
            }
        };
    }

    @Before
    public void setUp() throws IOException {
        ContextApplication.setContext(RuntimeEnvironment.getApplication());
        if (!bound) {
            Injector.bind(new Injector.Module<Injector.Component>() {
                @Override
                protected void configure() {
                    addBinding(RequestBase.class, new SocketHttpExecutor(), null);
                }
            });
            bound = true;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        RequestExecutor.clearTimeListener();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestLines.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("Content-Type"));
        String body;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String sent = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/echo")) {
                body = new JSONObject().put("got", new JSONObject(sent)).toString();
            } else if (path.equals("/time")) {
                body = new JSONObject().put("q", exchange.getRequestURI().getQuery())
                        .put("serverTime", "2026-12-17T10:00:00Z").toString();
            } else {
                status = 404;
                body = "{\"message\":\"not found\"}";
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Recorder submit(Request<JSONObject> request, Recorder recorder) throws InterruptedException {
        new RequestExecutor().submit(request, null);
        long end = System.currentTimeMillis() + 10000;
        while (recorder.event == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder;
    }

    @Test
    public void asyncGetDeliversParsedBodyAndServerTime() throws Exception {
        CountDownLatch timeSeen = new CountDownLatch(1);
        String[] serverTime = new String[1];
        RequestExecutor.setTimeListener((time, local) -> {
            serverTime[0] = time;
            timeSeen.countDown();
        });
        Recorder recorder = new Recorder();
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("a", "x y"));
        params.add(new BasicNameValuePair("skip", null));

        submit(request(RequestBase.Method.GET, base + "/time", recorder, params), recorder);

        assertEquals(ResultListener.Event.SUCCESS, recorder.event);
        assertEquals(200, recorder.status);
        assertEquals("a=x+y", recorder.entry.data.getString("q"));
        assertTrue(timeSeen.await(1, TimeUnit.SECONDS));
        assertEquals("2026-12-17T10:00:00Z", serverTime[0]);
    }

    @Test
    public void jsonPostSendsBodyWithContentType() throws Exception {
        Recorder recorder = new Recorder();
        Request<JSONObject> request = request(RequestBase.Method.POST, base + "/echo", recorder,
                new ArrayList<>());
        request.setEncoding(Request.Encoding.JSON);
        request.setBody("{\"token\":\"t1\"}");

        submit(request, recorder);

        assertEquals(ResultListener.Event.SUCCESS, recorder.event);
        assertEquals("t1", recorder.entry.data.getJSONObject("got").getString("token"));
        assertEquals("POST /echo application/json", requestLines.get(0));
    }

    @Test
    public void non2xxFailsWithParsedBody() throws Exception {
        Recorder recorder = new Recorder();

        Result<JSONObject> result = new RequestExecutor().execute(
                request(RequestBase.Method.GET, base + "/nothing", recorder, null));

        assertEquals(ResultListener.Event.FAIL, result.event);
        assertEquals(404, result.arg);
        assertEquals(ResultListener.Error.NO_2XX, result.payload);
        assertEquals("not found", result.data.data.getString("message"));
    }

    @Test
    public void headerWithEmptyValueStillGivesTheBody() throws Exception {
        try (ServerSocket raw = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                while (true) {
                    try (Socket s = raw.accept()) {
                        InputStream in = s.getInputStream();
                        int tail = 0;
                        int b;
                        // Reads the request up to its blank line.
                        while (tail != 0x0d0a0d0a && (b = in.read()) != -1) {
                            tail = (tail << 8) | b;
                        }
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nX-Trace:\r\n\r\n{\"ok\":true}"
                                .getBytes(StandardCharsets.UTF_8));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            answer.start();

            Result<JSONObject> result = new RequestExecutor().execute(request(RequestBase.Method.GET,
                    "http://127.0.0.1:" + raw.getLocalPort() + "/raw", new Recorder(), null));

            assertEquals(ResultListener.Event.SUCCESS, result.event);
            assertTrue(result.data.data.getBoolean("ok"));
        }
    }

    @Test
    public void offlineFailsWithNoNetworkAndUnreachableServerErrors() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Result<JSONObject> offline = new RequestExecutor().execute(
                request(RequestBase.Method.GET, base + "/time", new Recorder(), null));
        assertEquals(ResultListener.Event.FAIL, offline.event);
        assertEquals(ResultListener.Error.NO_NETWORK, offline.payload);
        assertTrue(requestLines.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED));
        server.stop(0);
        Result<JSONObject> refused = new RequestExecutor().execute(
                request(RequestBase.Method.GET, base + "/time", new Recorder(), null));
        assertEquals(ResultListener.Event.ERROR, refused.event);
        assertNotNull(refused.payload);
    }
}
