package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.OfferManager.ClaimStatus;
import com.meltario.freeway.android.OfferManager.OfferClaimEvent;
import com.meltario.freeway.android.catalog.CatalogData;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataPassNotificationTrackerTest extends ServerTestBase {

    @Test
    public void usageNotificationsComeOnceAtFiftyEightyAndAHundredPercent() throws Exception {
        signedIn("1", "5550012");
        // The SDK's answer at the stand-in: the US user on Demo Mobile is eligible.
        AppTestSupport.await(() -> Injector.get(FreewaySdkManager.class).isEligibleForSponsorship());
        loadCatalogue();
        final List<ClaimStatus> claims = new ArrayList<>();
        OfferManager offers = Injector.get(OfferManager.class);
        offers.addListener(new Observables.ValueObserver<OfferClaimEvent>() {
            @Override
            public void onChange(Observables.Value<OfferClaimEvent> value, Object... arguments) {
                claims.add(value.getValue().getStatus());
            }
        });
        offers.claimOffer(OfferManager.OfferCategory.CURRENT, 201);
        AppTestSupport.await(() -> claims.contains(ClaimStatus.CLAIM_SUCCESS));
        // The claim rebuilds the offer lists in the background; let that finish first.
        AppTestSupport.await(() -> catalog.stateHolder.getValue() == CatalogManager.CatalogState.UI_UPDATE);
        // The next catalogue brings the claim as the server keeps it (claimed at, running).
        loadCatalogue();

        CatalogData.Content pass = catalog.findCampaignByIdAny(201);
        long limit = pass.getUsageLimitBytes();
        DataPassNotificationTracker tracker = DataPassNotificationTracker.getInstance();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                ContextApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE));

        pass.setUsedBytes(limit * 55 / 100);
        tracker.updateCampaigns(Collections.singletonList(pass), null);
        assertNotNull(notifications.getNotification(50201));
        assertNull(notifications.getNotification(80201));
        // A tap opens the launcher with the pass's campaign, which the home looks up.
        Intent tap = shadowOf(notifications.getNotification(50201).contentIntent).getSavedIntent();
        assertEquals(201, tap.getIntExtra("campaignId", 0));
        assertEquals(pass, catalog.findCampaignById(tap.getIntExtra("campaignId", 0), tap.getBooleanExtra("isReward", true), false));

        pass.setUsedBytes(limit * 85 / 100);
        tracker.updateCampaigns(Collections.singletonList(pass), null);
        assertNotNull(notifications.getNotification(80201));
        int shown = notifications.size();

        // The same usage again shows nothing new.
        tracker.updateCampaigns(Collections.singletonList(pass), null);
        assertEquals(shown, notifications.size());

        pass.setUsedBytes(limit);
        tracker.updateCampaigns(Collections.singletonList(pass), null);
        assertNotNull(notifications.getNotification(100201));

        // Six days and two hours of the week's pass go by (the poll timer moves the server time):
        // 13 % of its time is left, under the first minutes-left threshold (15 %).
        catalog.advanceServerTime((int) TimeUnit.HOURS.toMillis(6 * 24 + 2));
        tracker.updateCampaigns(Collections.singletonList(pass), null);
        assertEquals("You have 1 unclaimed offers.", notifications.getNotification(201)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
