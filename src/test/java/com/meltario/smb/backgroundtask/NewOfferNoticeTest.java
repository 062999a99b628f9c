package com.meltario.smb.backgroundtask;

import android.app.NotificationManager;
import android.content.Context;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The last new offer waiting for a notice is posted once: a restart of the app does not post it
 * again.
 */
public class NewOfferNoticeTest extends BackgroundTestSupport {

    @Test
    public void theLastNewOfferIsNotNotifiedAgainAfterARestart() throws Exception {
        // One new reward offer is stored from an earlier check, and a notice is due.
        prefs().putString(PreferenceKey.NEW_OFFER_DATA_JSON, "[{\"offerId\":\"301\",\"contentId\":\"101\","
                + "\"offerAppName\":\"Chatter\",\"isCampaign\":\"false\",\"dataBytes\":\"-1\",\"isAppUsed\":\"false\"}]", true);
        prefs().putLong(PreferenceKey.LAST_NOTIFICATION_SHOWN_TIME, 0L, true);
        AppsOfferNotificationManager manager = new AppsOfferNotificationManager(app());
        manager.start3();
        manager.checkOffers();

        NotificationManager system = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(system);
        assertNotNull(notifications.getNotification(301 + 1000));
        system.cancel(301 + 1000);

        // The app restarts after the six-hour interval: the offer is not notified again.
        prefs().putLong(PreferenceKey.LAST_NOTIFICATION_SHOWN_TIME, System.currentTimeMillis() - 7 * 3600 * 1000L, true);
        AppsOfferNotificationManager restarted = new AppsOfferNotificationManager(app());
        restarted.start3();
        restarted.checkOffers();
        assertEquals(null, notifications.getNotification(301 + 1000));
    }
}
