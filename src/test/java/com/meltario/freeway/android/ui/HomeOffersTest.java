package com.meltario.freeway.android.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.OfferCategoryListFragment;
import com.meltario.freeway.android.ui.fragments.OffersFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The other brands' home on the stand-in's catalogue: the offers by tab and the featured pager. */
public class HomeOffersTest extends HomeTestBase {

    @Test
    public void homeListsTheOffersByTabAndTheFeaturedOnes() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        HomeDriver.pump(1000);
        assertNotNull(home.driver.fragment(OfferCategoryListFragment.class));

        // Nothing claimed yet: only the current tab, with its count; active, favourite, upcoming
        // and history stay hidden while empty.
        assertEquals(Arrays.asList(201, 203, 301, 302, 202), HomeDriver.ids(AppUtils.OfferCategory.CURRENT));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_current_offers).getVisibility());
        assertEquals("5", ((TextView) screen.findViewById(R.id.offer_txt_value)).getText().toString());
        for (int tab : new int[]{R.id.rl_active_offers, R.id.rl_fav_offers, R.id.rl_upcomming_offers, R.id.rl_history_offers}) {
            assertEquals(View.GONE, screen.findViewById(tab).getVisibility());
        }

        // The current page lists all five; the featured pager has the featured reward and offer.
        OffersFragment page = home.driver.fragment(OffersFragment.class);
        assertEquals(5, recyclerCount(page));
        ViewPager featured = screen.findViewById(R.id.viewpager_offers);
        assertEquals(2, featured.getAdapter().getCount());
    }

    private static int recyclerCount(OffersFragment page) {
        android.view.ViewGroup root = (android.view.ViewGroup) page.getView();
        return ((android.support.v7.widget.RecyclerView) root.getChildAt(0)).getAdapter().getItemCount();
    }
}
