package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

/** A package taken over by a new campaign: the usage collected for the old one is queued for upload. */
public class NonSponsoredStatsCampaignChangeTest extends ServerTestBase {

    private JSONObject section(String user, String name) throws Exception {
        JSONObject userStats = new JSONObject(prefs.getString(PreferenceKey.NON_SPONSORED_STATS, true)).optJSONObject(user);
        return userStats == null ? new JSONObject() : userStats.optJSONObject(name);
    }

    @Test
    public void usageOfTheReplacedCampaignJoinsThePackagesUploadQueue() throws Exception {
        signedIn("1", "5550013");
        String user = prefs.getString(PreferenceKey.APP_USER_ID, true);
        // Usage of campaign 201 as the collector saved it in an earlier session.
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

        stats.syncCampaigns(Collections.singletonMap("com.example.chatter",
                new CatalogManager.RewardInfo(202, 102, false, 0)));
        AppTestSupport.await(() -> section(user, "collect").optJSONObject("com.example.chatter").optInt("campaignId") == 202);

        JSONArray queued = section(user, "Upload").optJSONArray("com.example.chatter");
        assertNotNull(queued);
        assertEquals(201, queued.getJSONObject(0).getInt("campaignId"));
        assertEquals(1000, queued.getJSONObject(0).getJSONObject("wwan").getLong("uplinkBytes"));
    }
}
