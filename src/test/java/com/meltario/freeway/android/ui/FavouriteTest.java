package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.OfferCategoryListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The favourite button of the detail screen marks the offer's app on the server and unmarks it. */
public class FavouriteTest extends HomeTestBase {

    @Test
    public void favouriteOnAndOff() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        OffersAndRewardDetailActivity detail = home.openDetail(201, false);

        detail.findViewById(R.id.fav_btn).performClick();
        StartDriver.waitFor(() -> detail.campaign.getFirstContentApp().isSubscribed(), 20000);
        assertEquals("[101]", HomeDriver.serverCatalogue().getJSONArray("favoriteContents").toString());

        detail.findViewById(R.id.fav_btn).performClick();
        StartDriver.waitFor(() -> !detail.campaign.getFirstContentApp().isSubscribed(), 20000);
        assertEquals("[]", HomeDriver.serverCatalogue().getJSONArray("favoriteContents").toString());
        detail.finish();

        // The app of the unclaimed listening reward is made a favourite: the home lists the
        // reward among the favourites, with its end time.
        OffersAndRewardDetailActivity tunes = home.openDetail(202, false);
        tunes.findViewById(R.id.fav_btn).performClick();
        StartDriver.waitFor(() -> tunes.campaign.getFirstContentApp().isSubscribed(), 20000);
        tunes.finish();
        // Back on the home, a pull to refresh builds the lists again.
        home.driver.bringBack(screen);
        home.driver.fragment(OfferCategoryListFragment.class).onRefresh();
        StartDriver.waitFor(() -> HomeDriver.ids(AppUtils.OfferCategory.MYFAV).contains(302), 20000);
        screen.findViewById(R.id.rl_fav_offers).performClick();
        HomeDriver.pump(1000);
        String favourites = StartDriver.texts(screen.findViewById(R.id.offer_view_pager));
        assertTrue(favourites, favourites.contains("Expires in"));
    }
}
