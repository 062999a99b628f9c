package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The favourite button of the detail screen marks the offer's app on the server and unmarks it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class FavouriteTest {

    private final HomeDriver home = new HomeDriver();

    @After
    public void tearDown() {
        home.close();
        Brand.brand = Brand.BrandType.ROAMFREE;
    }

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
