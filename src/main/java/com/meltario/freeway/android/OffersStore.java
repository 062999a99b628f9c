package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.fragments.OfferPageFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The offer lists the home screen shows. A filter runs the catalogue's list building on the
 * campaign store's executor; when the lists are ready the registered home fragment is told
 * through onResult, with the search text it was built for.
 */
public class OffersStore implements CatalogManager.CampaignListener {

    private static OffersStore instance;

    private OfferPageFragment fragment;
    private volatile boolean refreshing = false;
    private volatile boolean loaded = false;
    private String searchQuery;
    private String categoryFilter;
    private AppUtils.OfferCategory tab;

    public static synchronized OffersStore getInstance() {
        if (instance == null) {
            instance = new OffersStore();
        }
        return instance;
    }

    private CatalogManager catalog() {
        return Injector.get(CatalogManager.class);
    }

    /** The fragment that hears onResult when the lists are built. */
    public void registerListener(OfferPageFragment fragment) {
        this.fragment = fragment;
    }

    /** Registers with the catalogue, then builds the lists for the given filters. */
    public void connectUiToPreferences(String searchQuery, String categoryFilter, AppUtils.OfferCategory tab) {
        catalog().setCampaignListener(this);
        applyFilters(searchQuery, categoryFilter, tab);
    }

    /** Rebuilds the lists; only offers whose title or place contains categoryFilter stay. */
    public void applyFilters(String searchQuery, String categoryFilter, AppUtils.OfferCategory tab) {
        this.searchQuery = searchQuery;
        this.categoryFilter = categoryFilter == null || categoryFilter.isEmpty() ? null : categoryFilter;
        this.tab = tab;
        CatalogManager manager = catalog();
        if (manager.campaignStore == null) {
            return;
        }
        refreshing = true;
        manager.campaignStore.executor.execute(new AdsLoadRunnable(manager, this.categoryFilter, searchQuery, tab, null));
    }

    /** Rebuilds the lists after a reward, with the filters last stored in SessionStore. */
    public void refreshAfterReward() {
        applyFilters(com.meltario.freeway.android.util.SessionStore.getSearchQuery(),
                com.meltario.freeway.android.util.SessionStore.getCategoryFilter(), AppUtils.OfferCategory.ACTIVE);
    }

    public void release() {
        fragment = null;
        if (catalog().eventListener == this) {
            catalog().setCampaignListener(null);
        }
    }

    /**
     * A catalogue rebuilt without the search the user has typed (after a fetch, say) is filtered
     * again before the screen hears of it.
     */
    @Override
    public void onCampaignsLoaded(String placement) {
        if (categoryFilter != null && !categoryFilter.equals(placement)) {
            applyFilters(searchQuery, categoryFilter, tab);
            return;
        }
        refreshing = false;
        loaded = true;
        if (fragment != null && fragment.getActivity() != null) {
            fragment.onResult(placement);
        }
    }

    public List<CatalogData.Content> getOffers(AppUtils.OfferCategory category) {
        return catalog().getCampaignsByIndex(category);
    }

    /** The offers a user can act on: the current and the running ones. */
    public List<CatalogData.Content> getAllOffers() {
        List<CatalogData.Content> offers = getOffers(AppUtils.OfferCategory.CURRENT);
        offers.addAll(getOffers(AppUtils.OfferCategory.ACTIVE));
        return offers;
    }

    /** The ids of the apps the user marked as favourite. */
    public Set<Integer> getFavoriteContentIds() {
        Set<Integer> ids = new HashSet<>();
        for (CatalogData.Content content : getOffers(AppUtils.OfferCategory.MYFAV)) {
            for (CatalogData.AppInfo app : content.getContentApps()) {
                if (app.isSubscribed()) {
                    ids.add(app.getId());
                }
            }
        }
        return ids;
    }

    public List<CatalogData.Category> getCategories() {
        CatalogManager manager = catalog();
        CatalogData.Category[] categories = manager.campaignStore != null ? manager.campaignStore.getCatalog() : null;
        return categories != null ? new ArrayList<>(Arrays.asList(categories)) : new ArrayList<CatalogData.Category>();
    }

    public boolean hasActiveOffers() {
        return !getOffers(AppUtils.OfferCategory.ACTIVE).isEmpty();
    }

    public boolean hasFavoriteOffers() {
        return !getOffers(AppUtils.OfferCategory.MYFAV).isEmpty();
    }

    public boolean hasUpcomingOffers() {
        return !getOffers(AppUtils.OfferCategory.UPCOMMING).isEmpty();
    }

    public boolean hasHistoryOffers() {
        return !getOffers(AppUtils.OfferCategory.HISTORY).isEmpty();
    }

    public boolean hasAnyOffers() {
        return !getAllOffers().isEmpty() || hasUpcomingOffers() || hasHistoryOffers();
    }

    public boolean isFavoritesEmpty() {
        return !hasFavoriteOffers();
    }

    public boolean isFeaturedEmpty() {
        return getOffers(AppUtils.OfferCategory.FEATURED).isEmpty();
    }

    /** The current tab may be hidden unless locked campaigns are to be shown in it. */
    public boolean canHideCurrent() {
        return !catalog().isLockedCampaignsShown();
    }

    /** True for an unlimited sponsored data pass. */
    public boolean isUnlimited() {
        return catalog().isSponsoredDatapassActive();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
