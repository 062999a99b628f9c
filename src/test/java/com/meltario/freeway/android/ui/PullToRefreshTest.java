package com.meltario.freeway.android.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.d.core.util.Injector;
import com.meltario.smb.BackgroundTestSupport;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.OfferCategoryListFragment;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pull to refresh on the home fetches the catalogue again and shows what changed on the server;
 * with nothing new, the spinner stops too.
 */
public class PullToRefreshTest extends HomeTestBase {

    @Test
    public void pullToRefreshReloadsTheCatalogue() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        assertFalse(HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(202));

        // The offer is claimed elsewhere (another device of the user): only the server knows.
        BackgroundTestSupport.post("claimCampaign", new JSONObject().put("id", 202)
                .put("token", HomeDriver.prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        HomeDriver.pump(500);
        assertFalse(HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(202));

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        home.driver.fragment(OfferCategoryListFragment.class).onRefresh();
        StartDriver.waitFor(() -> HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(202), 30000);
        StartDriver.waitFor(() -> !swipe.isRefreshing(), 10000);
        assertTrue(HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(202));

        // Pulled again with nothing new, the server answers 304: the spinner stops all the same.
        CatalogManager catalog = Injector.get(CatalogManager.class);
        swipe.setRefreshing(true);
        home.driver.fragment(OfferCategoryListFragment.class).onRefresh();
        StartDriver.waitFor(() -> catalog.stateHolder.getValue() == CatalogManager.CatalogState.NO_CHANGE, 30000);
        StartDriver.waitFor(() -> !swipe.isRefreshing(), 10000);
    }
}
