package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The favourite button of the detail screen marks the offer's app on the server and unmarks it. */
public class FavouriteTest extends HomeTestBase {

    @Test
    public void favouriteOnAndOff() throws Exception {
        home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        OffersAndRewardDetailActivity detail = home.openDetail(201, false);

        detail.findViewById(R.id.fav_btn).performClick();
        StartDriver.waitFor(() -> detail.campaign.getFirstContentApp().isSubscribed(), 20000);
        assertEquals("[101]", HomeDriver.serverCatalogue().getJSONArray("favoriteContents").toString());

        detail.findViewById(R.id.fav_btn).performClick();
        StartDriver.waitFor(() -> !detail.campaign.getFirstContentApp().isSubscribed(), 20000);
        assertEquals("[]", HomeDriver.serverCatalogue().getJSONArray("favoriteContents").toString());
    }
}
