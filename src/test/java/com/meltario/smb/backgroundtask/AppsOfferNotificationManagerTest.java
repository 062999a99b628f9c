package com.meltario.smb.backgroundtask;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static com.meltario.smb.BackgroundTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data limit of a running sponsored offer is reached: the notice that its data is used up is
 * posted once.
 */
public class AppsOfferNotificationManagerTest extends BackgroundTestSupport {

    static final String CHATTER = "com.example.chatter";
    static final int CHATTER_CAMPAIGN = 201;
    static final long CHATTER_LIMIT = 524288000L;

    @Test
    public void reachedDataLimitPostsTheUsedUpNoticeOnce() throws Exception {
        BackgroundTestSupport.signIn("63", "9171234567");
        // Settings: data-limit notices on, at the first threshold (100 %).
        prefs().putBoolean(PreferenceKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true, true);
        prefs().putInt(PreferenceKey.DATA_LIMIT_SELECTION, 0, true);

        CatalogManager catalog = Injector.get(CatalogManager.class);
        BackgroundTestSupport.claim(CHATTER_CAMPAIGN, CHATTER);

        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(null, notifications.getNotification(CHATTER_CAMPAIGN + 100));

        // The VPN's usage upload reports the whole allowance used; the next catalogue has it.
        reportUsage(CHATTER_CAMPAIGN, CHATTER_LIMIT);
        BackgroundTestSupport.refreshCatalogueUntil(() -> notifications.getNotification(CHATTER_CAMPAIGN + 100) != null, 30000);
        assertFalse(catalog.getCampaignKeys().contains(CHATTER));

        Notification notice = notifications.getNotification(CHATTER_CAMPAIGN + 100);
        assertEquals("You have used 100% of your sponsored data for Chatter.",
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.meltario.sponsered.open.launcher.activity_freeway_2.0.roamfree",
                shadowOf(notice.contentIntent).getSavedIntent().getAction());

        // A later catalogue does not post it again.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(CHATTER_CAMPAIGN + 100);
        catalog.refreshNow();
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until, 5000);
        assertEquals(null, notifications.getNotification(CHATTER_CAMPAIGN + 100));
    }

    /** The body the VPN's Freeway stats upload sends (setUsageStats). */
    private static void reportUsage(int campaignId, long bytes) throws Exception {
        JSONObject usage = new JSONObject().put("101", new JSONObject().put("downlinkBytes", bytes).put("uplinkBytes", 0));
        JSONObject body = new JSONObject()
                .put("campaignUsage", new JSONObject().put("sponsoredUsage", new JSONArray()
                        .put(new JSONObject().put("campaignId", campaignId).put("usage", usage))))
                .put("token", prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true));
        BackgroundTestSupport.post("setUsageStats", body);
    }
}
