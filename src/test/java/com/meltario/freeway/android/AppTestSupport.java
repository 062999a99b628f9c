package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Test helpers: a user signed in at the stand-in server (TestModules starts it), and waiting for
 * the app's background requests while the main looper runs.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Signs a number in at the server (code request and code check) and stores the session. */
    static String signIn(String countryCode, String phone) throws Exception {
        String api = StubServer.baseUrl() + "/scspsd/v2/";
        post(api + "authenticate", "countryCode=" + countryCode + "&phoneNumber=" + phone);
        String code = StubServer.lastCode(countryCode + phone);
        JSONObject answer = new JSONObject(post(api + "verifyCode",
                "countryCode=" + countryCode + "&phoneNumber=" + phone + "&code=" + URLEncoder.encode(code, "UTF-8")));
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        prefs.putString(PreferenceKey.APP_AUTH_TOKEN, answer.getString("token"), true);
        prefs.putString(PreferenceKey.APP_USER_ID, answer.optString("userId"), true);
        prefs.putString(PreferenceKey.COUNTRY_CODE, countryCode, true);
        prefs.putString(PreferenceKey.PHONE_NUMBER, phone, true);
        return answer.getString("token");
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        TestModules.waitFor(condition);
    }
}
