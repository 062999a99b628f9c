package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Claim from the detail screen: the server records it and the home shows the offer as active. */
public class ClaimOfferTest extends HomeTestBase {

    @Test
    public void claimedOfferIsRecordedAndShownAsActive() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);

        OffersAndRewardDetailActivity detail = home.openDetail(201, false);
        detail.findViewById(R.id.claimAndInstall).performClick();
        StartDriver.waitFor(() -> HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(201), 30000);

        JSONArray claimed = HomeDriver.serverCatalogue().getJSONArray("claimedCampaigns");
        assertEquals(1, claimed.length());
        assertEquals(201, claimed.getJSONObject(0).getInt("id"));
        assertFalse(HomeDriver.ids(AppUtils.OfferCategory.CURRENT).contains(201));

        // Back on home the active tab appears with its count.
        home.driver.current = screen;
        HomeDriver.pump(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_active_offers).getVisibility());
        assertEquals("1", ((TextView) screen.findViewById(R.id.active_txt_value)).getText().toString());
    }
}
