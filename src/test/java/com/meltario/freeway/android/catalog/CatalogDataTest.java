package com.meltario.freeway.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.d.a.a.SdkException;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.RewardCompletionTracker.RewardType;
import com.meltario.freeway.android.TestModules;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.vpn.usage.limit.UsageLimit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class CatalogDataTest {

    private PreferenceStore prefs;

    @Before
    public void setUp() {
        TestModules.bind();
        prefs = Injector.get(PreferenceStore.class);
        // Subscriptions are read only where Play services are installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    private static JSONObject catalogue() throws Exception {
        try (InputStream in = CatalogDataTest.class.getResourceAsStream("/catalog/catalogue.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }

    private static CatalogData.Content content(CatalogData data, int id) {
        for (CatalogData.Content content : data.getContents()) {
            if (content.getId() == id) {
                return content;
            }
        }
        return null;
    }

    private static List<String> names(CatalogData.Category category) {
        List<String> names = new ArrayList<>();
        for (CatalogData.AppInfo app : category.getApps()) {
            names.add(app.getName());
        }
        return names;
    }

    @Test
    public void parsesTheCatalogue() throws Exception {
        CatalogData data = new CatalogData();
        CatalogData result = data.parse(catalogue(), RuntimeEnvironment.getApplication());

        CatalogData.Category[] categories = result.getCategories();
        assertEquals(3, categories.length);
        assertEquals("All", categories[0].getName());
        assertEquals(List.of("Chatter", "Tunes", "Daily News"), names(categories[0]));
        assertEquals("Social", categories[1].getName());
        assertEquals(List.of("Chatter", "Daily News"), names(categories[1]));
        assertTrue(categories[2].getApps().get(0).isSubscribed());

        CatalogData.Content sponsored = content(result, 201);
        assertTrue(sponsored.isOffer() && sponsored.isFeatured());
        assertEquals("Acme Drinks", sponsored.getSponsorName());
        assertEquals(FreewayTypes.DisplayMode.NAME, sponsored.getSponsorDisplayMode());
        assertEquals("com.example.chatter", sponsored.getFirstContentApp().getPackageName());
        assertEquals(104857600L, sponsored.getUsageLimitBytes());
        CatalogData.Content copy = (CatalogData.Content) sponsored.clone();
        assertEquals(104857600L, copy.getUsageLimitBytes());
        assertTrue(content(result, 203).isWebOffer());
        assertNull("an offer whose app is not in the catalogue is dropped", content(result, 204));

        CatalogData.Content pass = content(result, 401);
        assertTrue(pass.isInAppOffer());
        assertEquals(2, pass.getProducts().size());
        assertEquals("tunes_week", pass.getProducts().get(0).productId);
        assertEquals(FreewayTypes.BillingPeriod.DAY, pass.getProducts().get(0).unit);
        assertTrue(pass.getProducts().get(0).recurring);
        assertEquals("Save 10%", pass.getProducts().get(0).promo);

        CatalogData.Content reward = content(result, 301);
        assertTrue(reward.isReward() && reward.isPending());
        assertEquals(RewardType.CPA_DATA, reward.getRewardType());
        assertEquals(1048576L, reward.getThreshold());
        assertTrue(content(result, 302).isFeatured());
        assertTrue(content(result, 501).isTopup());
        assertEquals(List.of(301), data.getPendingIds(true));
        assertEquals(List.of(501), data.getPendingIds(false));

        assertEquals("5", prefs.getString(PreferenceKey.BALANCE, true));
        assertEquals("2.5", prefs.getString(PreferenceKey.DATA_RATE, true));
        assertEquals("50", prefs.getString(PreferenceKey.MAX_TOPUP, true));
    }

    /** A claimed offer whose end time has passed on the server's clock is stopped for time. */
    @Test
    public void expiredClaimedOfferIsStoppedForTime() throws Exception {
        CatalogData result = new CatalogData().parse(catalogue(), RuntimeEnvironment.getApplication());

        CatalogData.Content expired = content(result, 202);
        assertTrue(expired.isClaimed());
        assertTrue(expired.isStopped());
        assertEquals(UsageLimit.ExhaustReason.TIME, expired.getExhaustReason());
        assertTrue(expired.isExpired());
        assertFalse(content(result, 201).isStopped());
    }

    @Test
    public void emptyArraysAndBadNumbersGiveAnEmptyCatalogue() throws Exception {
        JSONObject empty = new JSONObject("{\"serverTime\": \"2026-12-01T00:00:00.000Z\", \"balance\": \"abc\","
                + " \"contents\": [], \"categories\": [], \"campaigns\": [], \"rewards\": []}");
        CatalogData result = new CatalogData().parse(empty, RuntimeEnvironment.getApplication());

        assertEquals(0, result.getCategories().length);
        assertTrue(result.getContents().isEmpty());
        assertEquals("0", prefs.getString(PreferenceKey.BALANCE, true));
    }

    @Test
    public void responseParserWrapsArraysAndRejectsMalformedJson() {
        assertEquals("{\"root\":[1,2]}", parse("[1,2]").toString());
        assertEquals("{}", parse("").toString());
        assertEquals("{}", parse("<html>busy</html>").toString());
        assertEquals(3, parse("{\"a\":3}").optInt("a"));
        try {
            parse("{\"a\":");
            fail();
        } catch (SdkException expected) {
            // PARSE_FAILED
        }
    }

    private static JSONObject parse(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return WebApiRequests.jsonParser.parse(new ByteArrayInputStream(bytes), bytes.length).data;
    }
}
