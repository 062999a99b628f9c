package com.meltario.freeway.android.ui;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.OfferCategoryListFragment;
import com.meltario.freewaysdk.android.OperatorType;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a sponsored operator the home shows the reward bar: a reward claimed from its detail screen
 * leaves the available count while active and, once earned, joins the earned count.
 */
public class RewardBarTest extends HomeTestBase {

    @Test
    public void claimedRewardShowsInTheRewardBar() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        // The eligibility SDK reports the SIM's operator as sponsored.
        Injector.get(FreewaySdkManager.class).onOperatorDetected(3006, true, OperatorType.SPONSORED);
        OfferCategoryListFragment offers = home.driver.fragment(OfferCategoryListFragment.class);
        offers.onRefresh();
        StartDriver.waitFor(() -> screen.findViewById(R.id.reward_status_bar_container).getVisibility() == View.VISIBLE, 30000);
        assertEquals("2", text(screen, R.id.claimed_earning_value_txt));
        assertEquals("0", text(screen, R.id.earned_offers_value_txt));

        // Usage access is not granted yet, so the claim button claims rather than asking for it.
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        OffersAndRewardDetailActivity detail = home.openDetail(301, true);
        detail.findViewById(R.id.claimAndInstall).performClick();
        StartDriver.waitFor(() -> HomeDriver.pendingRewards().length() == 1, 30000);

        // Back on home the next catalogue lists the claimed reward as active, no longer available.
        home.driver.current = screen;
        offers.onRefresh();
        StartDriver.waitFor(() -> "1".equals(text(screen, R.id.claimed_earning_value_txt)), 30000);
        assertEquals(java.util.Collections.singletonList(301), HomeDriver.ids(AppUtils.OfferCategory.ACTIVE));

        // The advertiser reports the install; the next catalogue shows the reward as earned.
        HomeDriver.get(HomeDriver.pendingRewards().getJSONObject(0).getString("conversionUrl"));
        offers.onRefresh();
        StartDriver.waitFor(() -> "1".equals(text(screen, R.id.earned_offers_value_txt)), 30000);
        assertEquals("1", text(screen, R.id.claimed_earning_value_txt));
        assertEquals(java.util.Collections.singletonList(301), HomeDriver.ids(AppUtils.OfferCategory.HISTORY));
    }

    private static String text(FreewayCategoryActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
