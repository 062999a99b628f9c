package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.meltario.freeway.android.util.FreewayTypes;

import org.junit.Test;

public class RewardClaimerTest extends ServerTestBase {

    @Test
    public void claimedInstallRewardIsConvertedOnceTheAppIsThereAndItsStatusPolled() throws Exception {
        signedIn("1", "5550005");
        loadCatalogue();
        final Boolean[] claimed = new Boolean[1];
        RewardClaimer.getInstance().addListener((success, id, claimId, type, reparse) -> claimed[0] = success);

        RewardClaimer.getInstance().claim(301, 0, FreewayTypes.PromotionType.REWARDS, false,
                RewardCompletionTracker.RewardType.CPA);
        AppTestSupport.await(() -> claimed[0] != null);

        assertTrue(claimed[0]);
        RewardCompletionTracker tracker = Injector.get(RewardCompletionTracker.class);
        RewardCompletionTracker.RewardInfo reward = tracker.getReward("com.example.news");
        assertNotNull(reward);
        assertEquals(301, reward.rewardId);

        // CPA completion: the advertised app is installed from the store and checked.
        PackageInfo news = new PackageInfo();
        news.packageName = "com.example.news";
        shadowOf(ContextApplication.getContext().getPackageManager()).installPackage(news);
        ContextApplication.getContext().getPackageManager()
                .setInstallerPackageName("com.example.news", "com.android.vending");
        tracker.checkPackage("com.example.news", false);
        AppTestSupport.await(() -> tracker.getReward("com.example.news").isCompleted);

        // The app came from the store, not as a sponsored install, so the conversion is a full one:
        // polling the reward status brings the earned reward into the catalogue.
        Injector.get(RewardStatusManager.class).sendStatus(Injector.get(CatalogManager.class).getActiveSponsoredIds());
        AppTestSupport.await(() -> catalog.findCampaign(301, true, true, false).isCompleted());
        assertFalse(catalog.findCampaign(301, true, true, false).isPartial());
    }
}
