package com.meltario.freeway.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.OffersStore;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.OffersFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A catalogue with no offers at all: the home says there are none. */
public class EmptyCatalogueTest extends HomeTestBase {

    @Test
    public void emptyCatalogueShowsTheNoOffersMessage() throws Exception {
        // The stand-in's own data with every campaign, reward and subscription taken out.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/catalogue.json").toPath()),
                StandardCharsets.UTF_8));
        for (String list : new String[]{"campaigns", "rewards", "subscriptions", "featuredCampaigns", "featuredRewards"}) {
            data.put(list, new JSONArray());
        }
        File empty = File.createTempFile("empty-catalogue", ".json");
        empty.deleteOnExit();
        Files.write(empty.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", empty.getAbsolutePath());

        FreewayCategoryActivity screen = home.signedInHome(Brand.BrandType.MELTARIO);
        StartDriver.waitFor(() -> OffersStore.getInstance().isLoaded() && home.driver.fragment(OffersFragment.class) != null
                && emptyText(home.driver.fragment(OffersFragment.class)).getVisibility() == View.VISIBLE, 30000);
        HomeDriver.pump(500);

        assertTrue(HomeDriver.offers(AppUtils.OfferCategory.CURRENT).isEmpty());
        String message = screen.getString(R.string.there_are_no_offers_available_at_this_time);
        assertEquals(message, emptyText(home.driver.fragment(OffersFragment.class)).getText().toString());
        // The featured area says the same for its part.
        TextView featured = screen.findViewById(R.id.feature_blank);
        assertEquals(View.VISIBLE, featured.getVisibility());
        assertEquals(screen.getString(R.string.no_featured_offer_message), featured.getText().toString());
    }

    private static TextView emptyText(OffersFragment page) {
        return (TextView) ((ViewGroup) page.getView()).getChildAt(1);
    }
}
