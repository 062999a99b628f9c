package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.settings.WebViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail screen of an offer and of a reward: the apps they are for and the reward's terms. */
public class OfferDetailTest extends HomeTestBase {

    @Test
    public void detailShowsTheAppsAndTheRewardTerms() throws Exception {
        home.homeWithCatalogue(Brand.BrandType.MELTARIO);

        OffersAndRewardDetailActivity offer = home.openDetail(201, false);
        String shown = StartDriver.texts(offer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Chatter"));
        assertTrue(shown, shown.contains("Acme Drinks"));
        assertEquals(View.GONE, offer.findViewById(R.id.subject_to_carrier_policy_tv).getVisibility());

        OffersAndRewardDetailActivity reward = home.openDetail(301, true);
        shown = StartDriver.texts(reward.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Daily News"));
        View terms = reward.findViewById(R.id.subject_to_carrier_policy_tv);
        assertEquals(View.VISIBLE, terms.getVisibility());
        terms.performClick();
        Intent page = shadowOf(reward).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("com.meltario.freeway.android.extra.url").endsWith("/rewards_tos"));
    }
}
