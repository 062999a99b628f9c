package com.meltario.freeway.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.OffersStore;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.smb.BackgroundTestSupport;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user of the home tests: the stand-in server with the app's hosts pointed at it, a
 * device with a SIM, a sign-in whose answer the app's registration handler
 * stores, and the home screen opened as the launcher opens it.
 */
final class HomeDriver {

    /** The roaming brand's user: a Philippine number on the Island Roam SIM. */
    static String country = "63";
    static String phone = "9171234567";
    static String sim = "51503";

    /** The other brands' user: a US number on the Demo Mobile SIM. */
    static void usUser() {
        country = "1";
        phone = "2065550100";
        sim = "310410";
    }

    /**
     * The settings pane's force-eligible switch on a sponsored operator: the catalogue is asked
     * for the operator the server names for it, without the carrier check.
     */
    static void forceEligibleSponsored() {
        prefs().putBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE, true, true);
        prefs().putBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true, true);
    }

    final StartDriver driver = new StartDriver();

    static PreferenceStore prefs() {
        return Injector.get(PreferenceStore.class);
    }

    /** Wi-Fi on, the user's SIM, data roaming allowed, the permissions the home asks for. */
    static void device() throws Exception {
        BackgroundTestSupport.startServer();
        StartDriver.network(ConnectivityManager.TYPE_WIFI, true);
        StartDriver.sim(sim);
        StartDriver.settings(Settings.Global.DATA_ROAMING, 1);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3b9d2f4e61");
        StartDriver.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs the number in with the code the server issued, as the sign-in screens do. */
    static void signIn() throws Exception {
        prefs().putString(PreferenceKey.COUNTRY_CODE, country, true);
        prefs().putString(PreferenceKey.PHONE_NUMBER, phone, true);
        JSONObject number = new JSONObject().put("countryCode", country).put("phoneNumber", phone);
        BackgroundTestSupport.post("authenticate", number);
        JSONObject answer = BackgroundTestSupport.post("verifyCode", number.put("code", StubServer.lastCode(country + phone)));
        new RegistrationResponseHandler().handleRegistrationResponse(answer);
    }

    /** Opens the home screen with the extras the launcher gives it. */
    FreewayCategoryActivity openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreewayCategoryActivity.class);
        intent.putExtra("from_launcher", true);
        return (FreewayCategoryActivity) driver.open(intent);
    }

    /**
     * The whole way to a filled home: the brand, the device, sign-in, the catalogue fetch that the
     * launcher's catalogue gate starts, and the home once the current offers are listed.
     */
    FreewayCategoryActivity homeWithCatalogue(Brand.BrandType brand) throws Exception {
        FreewayCategoryActivity home = signedInHome(brand);
        StartDriver.waitFor(() -> !offers(AppUtils.OfferCategory.CURRENT).isEmpty(), 30000);
        return home;
    }

    /** The home of a signed-in user of the brand, opened while the catalogue is being fetched. */
    FreewayCategoryActivity signedInHome(Brand.BrandType brand) throws Exception {
        Brand.brand = brand;
        if (brand != Brand.BrandType.ROAMFREE) {
            usUser();
        }
        device();
        signIn();
        if (brand != Brand.BrandType.ROAMFREE) {
            forceEligibleSponsored();
        }
        Injector.get(CatalogManager.class).refreshNow();
        return openHome();
    }

    static List<CatalogData.Content> offers(AppUtils.OfferCategory category) {
        return OffersStore.getInstance().getOffers(category);
    }

    static List<Integer> ids(AppUtils.OfferCategory category) {
        List<Integer> ids = new ArrayList<>();
        for (CatalogData.Content content : offers(category)) {
            ids.add(content.getId());
        }
        return ids;
    }

    /** The catalogue the server now gives this user on the sponsored operator: its own record of claims and favourites. */
    static JSONObject serverCatalogue() throws Exception {
        String token = prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true);
        return get("/scspsd/v2/getContentCatalogue?operatorId=3006&type=SPONSORED&token=" + token);
    }

    /** The rewards this user has claimed and not yet earned, as the server keeps them. */
    static org.json.JSONArray pendingRewards() {
        try {
            return serverCatalogue().getJSONArray("pendingRewards");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject get(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(pathAndQuery.startsWith("http") ? pathAndQuery
                : StubServer.baseUrl() + pathAndQuery).openConnection();
        if (c.getResponseCode() != 200) {
            throw new AssertionError(pathAndQuery + " answered " + c.getResponseCode());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Opens the detail screen as an offer row does. */
    OffersAndRewardDetailActivity openDetail(int campaignId, boolean isReward) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OffersAndRewardDetailActivity.class);
        intent.putExtra("campaignId", campaignId);
        intent.putExtra("from", AppUtils.OfferCategory.CURRENT.toString());
        intent.putExtra("isReward", isReward);
        return (OffersAndRewardDetailActivity) driver.open(intent);
    }

    /** Lets the screens and the server work for a while. */
    static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            StartDriver.settle(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    Activity open(Intent intent) {
        return driver.open(intent);
    }

    void close() {
        driver.close();
    }
}
