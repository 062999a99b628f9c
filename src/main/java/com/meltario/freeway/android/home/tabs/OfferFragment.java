/*
 * Fills one offer page's list from one of two sources, chosen by the page's category. The NEAR_ME
 * page shows points of interest from the places manager. Every other category shows offers and
 * favorite ids from the offer store. Each call styles the list background and refreshes the
 * header. It shows the empty view when the chosen source has no items. The adapter is created on
 * the first call and reused on later calls.
 */
package com.meltario.freeway.android.home.tabs;

import android.view.View;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.TriposoPlacesManager;
import com.meltario.freeway.android.TriposoResponseParser;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.offers.click.OfferListAdapter;
import com.meltario.freeway.android.ui.fragments.BaseOfferFragment;
import com.meltario.freeway.android.util.SeekListener;
import com.meltario.freeway.android.R;

import java.util.List;
import java.util.Set;

public class OfferFragment extends BaseOfferFragment implements SeekListener {

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must
     * exist; it only logs, leaving page index and categories to whatever the base class restores.
     */
    public OfferFragment() {
        FileLogger.logInfo("RoamFreeOfferFragment"," Default OfferFragment constructor: "  );
    }

    public OfferFragment(int pageIndex, AppUtils.OfferCategory category, AppUtils.OfferCategory secondaryCategory) {
        super(pageIndex, category, secondaryCategory);
    }

    @Override
    protected void updateContent() {
        // Only one branch below fills these, so the adapter always gets null for the source that
        // does not apply to this page.
        List<CatalogData.Content> offers = null;
        Set<Integer> loadedFavorites = null;
        List<TriposoResponseParser.TriposoPoi> nearbyPois = null;

        // The HISTORY page gets a rounded drawable background, and all other pages get a flat gray
        // color.
        if (recyclerView != null) {
            if (category == AppUtils.OfferCategory.HISTORY) {
                recyclerView.setBackgroundResource(R.drawable.rounded_corner_for_single_item_view);
            } else {
                recyclerView.setBackgroundColor(getResources().getColor(R.color.gray));
            }
        }

        refreshHeader();

        // NEAR_ME reads points of interest from the places singleton. Every other category reads
        // offers and favorite ids from the offer store.
        if (category == AppUtils.OfferCategory.NEAR_ME) {
            nearbyPois = TriposoPlacesManager.getInstance().getPois();
            emptyView.setVisibility((nearbyPois.size() > 0) ? View.GONE : View.VISIBLE);
        } else {
            loadedFavorites = offersStore.getFavoriteContentIds();
            offers = offersStore.getOffers(category);

            emptyView.setVisibility((offers.size() > 0) ? View.GONE : View.VISIBLE);
        }

        // On the first call the adapter is created, given its data before it is attached, and
        // registered with this fragment for item events. Later calls only swap the data and ask
        // the existing adapter to refresh.
        if (adapter == null) {
            adapter = new OfferListAdapter(getActivity(), category, pageIndex);
            adapter.onItemsFiltered(offers, nearbyPois, loadedFavorites);
            recyclerView.setAdapter(adapter);
            adapter.onItemEvent(this);
        } else {
            adapter.onItemsFiltered(offers, nearbyPois, loadedFavorites);
            adapter.onRefresh();
        }
    }
}
