package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

public class SubscriptionCheckerTest extends ServerTestBase {

    @Test
    public void aSubscriptionCancelledAtTheStoreIsReportedWhileItsAppIsInUse() throws Exception {
        signedIn("1", "5550013");
        // Subscriptions are listed only on a device with Play services.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // The user bought the subscription that holds Chatter: the catalogue lists it as purchased.
        String token = prefs.getString(PreferenceKey.APP_AUTH_TOKEN, true);
        StubServer.setSubscription(token, 401, true);
        loadCatalogue();
        StubServer.setSubscription(token, 401, false);
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) ContextApplication.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.chatter").setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        SubscriptionChecker checker = Injector.get(SubscriptionChecker.class);

        // The first call after a catalogue change runs the expired-only pass, which finds nothing.
        checker.verify("com.example.chatter");
        AppTestSupport.await(() -> !SubscriptionChecker.checkPending);
        // Two idle minutes pass with Chatter in the foreground.
        SubscriptionChecker.lastCheckTime -= 121000;
        checker.verify("com.example.chatter");

        AppTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.meltario.subscription.invalid.message.activity.roamfree", notice.getAction());
        assertEquals("com.example.chatter", notice.getStringExtra("usage.data.limit.exhausted.app.package.roamfree"));
        assertEquals("Cancelled at the store", notice.getStringExtra("subscription_invalid_message"));
        // The check ends, and the catalogue is fetched again and no longer holds the subscription
        // as bought.
        AppTestSupport.await(() -> !SubscriptionChecker.checkInProgress);
        AppTestSupport.await(() -> catalog.buildCampaignIndex().byPackage.get("com.example.chatter") == null
                || catalog.buildCampaignIndex().byPackage.get("com.example.chatter").getId() != 401);
    }
}
