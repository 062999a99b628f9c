package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

public class NonSponsoredStatsTest extends ServerTestBase {

    static JSONObject section(PreferenceStore prefs, String user, String name) throws Exception {
        String stored = prefs.getString(PreferenceKey.NON_SPONSORED_STATS, true);
        JSONObject userStats = new JSONObject(stored == null ? "{}" : stored).optJSONObject(user);
        return userStats == null ? new JSONObject() : userStats.optJSONObject(name);
    }

    /** Usage of a running campaign as the collector saved it in an earlier session. */
    static NonSponsoredStats statsWithSavedUsage(PreferenceStore prefs, String user) throws Exception {
        JSONObject entry = new JSONObject().put("campaignId", 201).put("contentId", 101)
                .put("isActive", true).put("isHistory", false)
                .put("wwan", new JSONObject().put("uplinkBytes", 1000).put("downlinkBytes", 4000));
        JSONObject userStats = new JSONObject().put("Upload", new JSONObject())
                .put("collect", new JSONObject().put("com.example.chatter", entry))
                .put("total_nonspon_stats", new JSONObject());
        prefs.putString(PreferenceKey.NON_SPONSORED_STATS, new JSONObject().put(user, userStats).toString(), true);
        NonSponsoredStats stats = new NonSponsoredStats();
        stats.init(ContextApplication.getContext());
        stats.load();
        return stats;
    }

    @Test
    public void savedUsageIsUploadedOrKeptForTheNextTryAndRunningCampaignsCollect() throws Exception {
        signedIn("1", "5550013");
        String user = prefs.getString(PreferenceKey.APP_USER_ID, true);

        NonSponsoredStats stats = statsWithSavedUsage(prefs, user);
        stats.flushStats();
        assertFalse(stats.uploadEnabled);
        AppTestSupport.await(() -> stats.uploadEnabled);
        assertEquals(0, section(prefs, user, "Upload").length());
        assertEquals(0, section(prefs, user, "collect").length());

        // A campaign that runs now is collected as active (not as history).
        stats.syncCampaigns(Collections.singletonMap("com.example.tunes",
                new CatalogManager.RewardInfo(202, 102, false, 0)));
        AppTestSupport.await(() -> section(prefs, user, "collect").has("com.example.tunes"));
        assertTrue(section(prefs, user, "collect").getJSONObject("com.example.tunes").getBoolean("isActive"));

        // Without the server the flushed usage goes back into the upload queue.
        StubServer.stop();
        NonSponsoredStats offline = statsWithSavedUsage(prefs, user);
        offline.flushStats();
        AppTestSupport.await(() -> offline.uploadEnabled);
        assertTrue(section(prefs, user, "Upload").has("com.example.chatter"));
    }
}
