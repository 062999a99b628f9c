package com.meltario.freeway.android.ui;

import com.meltario.smb.BackgroundTestSupport;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * For the screens behind sign-in: starts the stand-in server (through StartDriver), signs a number
 * in by calling the server's sign-in endpoints directly, and stores the session the way the app's
 * registration does, so a screen can be opened as a signed-in user sees it.
 */
public final class ScreensSupport {

    public static final String COUNTRY = "63";
    public static final String PHONE = "9171234567";

    private ScreensSupport() {
    }

    public static void startServer() throws Exception {
        BackgroundTestSupport.startServer();
    }

    public static void stopServer() {
        StubServer.stop();
    }

    /** Signs PHONE in on the server and stores its token, ids and number. */
    public static JSONObject signIn() throws Exception {
        JSONObject number = new JSONObject().put("phoneNumber", PHONE).put("countryCode", COUNTRY)
                .put("deviceSecret", "screens-test");
        call("authenticate", number);
        JSONObject session = call("verifyCode", number.put("code", StubServer.lastCode(COUNTRY + PHONE)));
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        prefs.putString(PreferenceKey.APP_AUTH_TOKEN, session.getString("token"), true);
        prefs.putString(PreferenceKey.APP_USER_ID, session.getString("userId"), true);
        prefs.putString(PreferenceKey.APP_CUSTOMER_ID, session.getString("customerId"), true);
        prefs.putString(PreferenceKey.PHONE_NUMBER, PHONE, true);
        prefs.putString(PreferenceKey.COUNTRY_CODE, COUNTRY, true);
        return session;
    }

    /** The server's registration answer for this device (it signs in again without a code). */
    public static JSONObject session() throws Exception {
        return call("authenticate", new JSONObject().put("phoneNumber", PHONE).put("countryCode", COUNTRY)
                .put("deviceSecret", "screens-test"));
    }

    /** POSTs a JSON body to the app API and returns the JSON answer (an error answer as well). */
    public static JSONObject call(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.baseUrl() + "/scspsd/v2/" + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    public static JSONObject withToken(JSONObject body) throws Exception {
        return body.put("token", Injector.get(PreferenceStore.class).getString(PreferenceKey.APP_AUTH_TOKEN, true));
    }
}
