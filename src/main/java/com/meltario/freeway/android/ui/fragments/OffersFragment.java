/*
 * Fills the offer list for one category. updateContent sets the list background, sends the
 * first-visit event, and shows the empty view when the store has no offers for the category. It
 * then either creates the adapter on first use or reloads and refreshes the existing one.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.offers.CategoryOffersListAdapter;
import com.meltario.freeway.android.util.SeekListener;
import com.meltario.freeway.android.R;

import java.util.List;

public class OffersFragment extends BaseOfferFragment implements SeekListener {


    public OffersFragment() {
        FileLogger.logInfo("FreewayOfferFragment", " Default OfferFragment constructor: ");
    }


    public OffersFragment(int viewType, AppUtils.OfferCategory category, AppUtils.OfferCategory selectedCategory) {
        super(viewType, category, selectedCategory);
    }

    @Override
    protected void updateContent() {
        if (recyclerView != null) {
            if (category == AppUtils.OfferCategory.HISTORY)
                recyclerView.setBackgroundResource(R.drawable.rounded_corner_for_single_item_view);
            else
                recyclerView.setBackgroundColor(getResources().getColor(R.color.gray));
        }
        trackFirstTimeHomeScreen();

        List<CatalogData.Content> offerList = offersStore.getOffers(category);
        emptyView.setVisibility(offerList.size() > 0 ? View.GONE : View.VISIBLE);
        // The adapter is built once with the category and pageIndex. It gets its items before it
        // is attached, and it reports item events to this fragment as a SeekListener.
        if (adapter == null) {
            adapter = new CategoryOffersListAdapter(getActivity(), category, pageIndex);
            adapter.onItemsLoaded(offerList);
            recyclerView.setAdapter(adapter);
            adapter.onItemEvent(this);
        } else {
            adapter.onItemsLoaded(offerList);
            adapter.onRefresh();
        }
    }

}
