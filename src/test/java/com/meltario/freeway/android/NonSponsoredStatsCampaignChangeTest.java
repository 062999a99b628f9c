package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Collections;

/** A package taken over by a new campaign: the usage collected for the old one is queued for upload. */
public class NonSponsoredStatsCampaignChangeTest extends ServerTestBase {

    @Test
    public void usageOfTheReplacedCampaignJoinsThePackagesUploadQueue() throws Exception {
        signedIn("1", "5550013");
        String user = prefs.getString(PreferenceKey.APP_USER_ID, true);
        NonSponsoredStats stats = NonSponsoredStatsTest.statsWithSavedUsage(prefs, user);

        stats.syncCampaigns(Collections.singletonMap("com.example.chatter",
                new CatalogManager.RewardInfo(202, 102, false, 0)));
        AppTestSupport.await(() -> NonSponsoredStatsTest.section(prefs, user, "collect").optJSONObject("com.example.chatter").optInt("campaignId") == 202);

        JSONArray queued = NonSponsoredStatsTest.section(prefs, user, "Upload").optJSONArray("com.example.chatter");
        assertNotNull(queued);
        assertEquals(201, queued.getJSONObject(0).getInt("campaignId"));
        assertEquals(1000, queued.getJSONObject(0).getJSONObject("wwan").getLong("uplinkBytes"));
    }
}
