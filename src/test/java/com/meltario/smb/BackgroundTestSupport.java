package com.meltario.smb;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.d.core.util.Injector;
import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.OfferManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.stubs.server.StubServer;
import com.meltario.vpn.control.VpnFacade;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device and the signed-in user for the background tests: the stand-in server with the app's
 * hosts pointed at it, a SIM and a mobile network, and a sign-in whose answer the app's own
 * registration handler stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public abstract class BackgroundTestSupport {

    @Before
    public void startOnMobile() throws Exception {
        startServer();
        device(ConnectivityManager.TYPE_MOBILE, "51503");
    }

    @After
    public void stopServer() {
        stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static PreferenceStore prefs() {
        return Injector.get(PreferenceStore.class);
    }

    /** Starts the stand-in server and points the app API, the VPN API and the SDK at it. */
    public static void startServer() throws Exception {
        StubServer.start(0);
        StubServer.trustOwnCertificate();
        String host = StubServer.hostPort();
        prefs().putString(PreferenceKey.FREEWAY_API_ENDPOINT, host, true);
        prefs().putBoolean(PreferenceKey.USE_HTTPS, false, true);
        ApiUrls.setSecure(false);
        VpnFacade.setCustomEndpoint(host + "/scspsd/v2/");
        VpnFacade.setHttpsMode(false);
        com.meltario.freewaysdk.android.web.ApiUrls.setGenericHost(host);
        com.meltario.freewaysdk.android.web.ApiUrls.setConnectorHost(host);
        com.meltario.freewaysdk.android.web.ApiUrls.setAttHost(host);
        com.meltario.freewaysdk.android.web.ApiUrls.setBaseUrl(host);
    }

    /** A device on the given network with a SIM of the given operator. */
    public static void device(int networkType, String mccMnc) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(mccMnc);
        shadowOf(tm).setNetworkOperator(mccMnc);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3b9d2f4e61");
    }

    /**
     * Signs the number in with the code the server issued; the answer goes through the app's
     * registration handler, which stores the token as the sign-in screen does.
     */
    public static void signIn(String countryCode, String phone) throws Exception {
        prefs().putString(PreferenceKey.COUNTRY_CODE, countryCode, true);
        JSONObject number = new JSONObject().put("countryCode", countryCode).put("phoneNumber", phone);
        post("authenticate", number);
        JSONObject answer = post("verifyCode",
                number.put("code", StubServer.lastCode(countryCode + phone)));
        new RegistrationResponseHandler().handleRegistrationResponse(answer);
    }

    public static JSONObject post(String method, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl() + "/scspsd/v2/" + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError(method + " answered " + c.getResponseCode());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * Delivers a broadcast the way the system does to receivers declared in the manifest (which
     * Robolectric does not register): each receiver the manifest matches gets it, then the main
     * looper runs.
     */
    public static void broadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            throw new AssertionError("no receiver in the manifest for " + intent);
        }
        for (ResolveInfo info : receivers) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app(), intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, letting background threads deliver, until the condition holds. The
     * looper's clock moves on no faster than the real one: the app stamps its catalogue requests
     * (If-Modified-Since) with it, and the server answers by its real clock.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        long last = System.nanoTime();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /**
     * Asks for the whole catalogue (no If-Modified-Since) every few seconds until the condition
     * holds: a fetch that was on its way when the server's data changed brings the old lists, and
     * its time stamp would let the server answer later fetches with "not modified".
     */
    public static void refreshCatalogueUntil(BooleanSupplier condition, long timeoutMs) {
        CatalogManager catalog = Injector.get(CatalogManager.class);
        long[] asked = {0};
        waitFor(() -> {
            if (System.nanoTime() - asked[0] > 3000000000L) {
                asked[0] = System.nanoTime();
                catalog.resetCatalog();
                catalog.refreshNow();
            }
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Claims the offer the way its screen does, and waits for the catalogue to list it as running. */
    public static void claim(int campaignId, String packageName) {
        CatalogManager catalog = Injector.get(CatalogManager.class);
        refreshCatalogueUntil(() -> catalog.findCampaignById(campaignId, false, false) != null, 20000);
        OfferManager offers = Injector.get(OfferManager.class);
        offers.claimOffer(OfferManager.OfferCategory.CURRENT, campaignId);
        waitFor(() -> offers.eventBus.getValue() != null
                && offers.eventBus.getValue().getStatus() == OfferManager.ClaimStatus.CLAIM_SUCCESS, 20000);
        refreshCatalogueUntil(() -> catalog.getCampaignKeys().contains(packageName), 30000);
    }

    public static void stop() {
        StubServer.stop();
    }
}
