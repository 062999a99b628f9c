package com.meltario.freeway.android.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.OffersStore;
import com.meltario.freeway.android.PreferenceStore;

/**
 * Base of the offer fragments: the preferences, the offer lists and pull to refresh, which
 * fetches the catalogue again and stops the spinner when the fetch is over.
 */
public abstract class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CatalogManager.CatalogListener {
    protected PreferenceStore preferenceStore = Injector.get(PreferenceStore.class);
    protected OffersStore offersStore = OffersStore.getInstance();
    private SwipeRefreshLayout swipeRefreshLayout;

    protected void setRefreshListener(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        CatalogManager catalogManager = Injector.get(CatalogManager.class);
        catalogManager.addCatalogListener(this);
        catalogManager.refreshNow();
    }

    @Override
    public void onCatalogChanged(boolean fromNetwork) {
        Injector.get(CatalogManager.class).removeCatalogListener(this);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /** Applies the current search and category filter to the offer lists. */
    protected abstract void refreshOffers();
}
