/*
 * Drives a home screen of offers: a row of category tabs over a pager of per-category lists, a
 * featured-offer carousel with dot indicators (or a weather widget in roam-free mode), and an app
 * bar that can collapse, with pull-to-refresh. When onResult runs, it updates the count badges and
 * calls refreshContent. refreshContent rebuilds visibleTabs from the store and preferences and
 * hands them to the tab pager through updateOffersList; onResult then fills the featured area
 * through showOffers or showWidgetSection. These steps share the selected category, the
 * visibleTabs list (whose order gives pager page indices), tabLocked and the SessionStore
 * collapsed flag. Views are bound in onCreateView before onViewCreated starts the first refresh,
 * and the image and reward listeners are attached only between onStart and onStop.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppInstallDialogManager;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.FlingBehavior;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ImageLoaderHub;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.RewardClaimer;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.offers.FeaturedOffersAdapter;
import com.meltario.freeway.android.offers.OffersStatePagerAdapter;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.SearchEventTracker;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.featureSectionUi.WeatherWidget;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.SessionStore;
import com.meltario.freeway.android.ui.StatusBarController;
import com.meltario.freeway.android.ui.UsagePermissionDialog;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.smb.appsupport.FreewayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;

/**
 * offersStore, selectedTab, searchQuery, categoryFilter, tabLocked, emptyStateShown and
 * preferenceStore are not declared here, so they come from the OfferPageFragment hierarchy, as do
 * the store callbacks this class overrides.
 */
public class OfferCategoryListFragment extends OfferPageFragment {

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "FreewayCategoryListFragment");

    /**
     * Observed only while the fragment is started: onStart adds this fragment as an observer and
     * onStop removes it.
     */
    private ImageLoaderHub imageLoaderHub = Injector.get(ImageLoaderHub.class);

    private SwipeRefreshLayout swipeRefresh;
    private AppBarLayout appBarLayout;
    /**
     * The featured-offer carousel, paged by featured offer; offerViewPager below is the separate
     * pager for the category tabs.
     */
    private ViewPager offersViewPager;
    private TextView noFeaturedOfferText;
    private LinearLayout offerIndicatorContainer;
    private HorizontalScrollView indicatorScroll;

    /**
     * Number of featured offers last passed to showOffers or showWidgetSection; clampAndSelectPage
     * uses it as the bound for currentPosition.
     */
    private int offerCount = 0;
    /**
     * Page index of the featured carousel, package-private so classes in the same package can
     * update it; clampAndSelectPage resets it to 0 when it falls past the last offer.
     */
    int currentPosition = 0;
    private View grayoutSection;
    private OffersStatePagerAdapter offersPagerAdapter;
    private TextView offerText, activeText, offerCountText, activeCountText;
    private TextView featureBlankText, offerBlankText;
    private LinearLayout rewardStatusBar, rewardEmptyStatusBar;
    private LinearLayout upperViewPagerContainer, allTabsContainer;
    private RelativeLayout bottomViewPagerContainer, counterContainer, featuredOperatorContainer;
    private FeaturedOffersAdapter offersListAdapter;
    /**
     * Cancelled and cleared every time rebuildIndicators runs.
     */
    private Timer autoScrollTimer;
    private TextView favTabText, upcomingTabText, historyTabText;
    private ImageView favIndicator, upcomingIndicator, historyIndicator,
            currentIndicator, activeIndicator;
    /**
     * Pages one list per entry of visibleTabs, so its page index is an index into that list.
     */
    ViewPager offerViewPager;
    RelativeLayout currentOffersLayout, activeOffersLayout, favOffersLayout, upcomingOffersLayout, historyOffersLayout;
    private RelativeLayout currentTab, activeTab;
    private WeatherWidget featureSectionView;
    private StatusBarController bannerController;

    /**
     * One shared listener instance handles all ten tappable regions set up in onCreateView.
     */
    private View.OnClickListener clickListener = new HomeClickListener(this);

    /**
     * Read by setRefreshEnabled, which allows pull-to-refresh only while this equals EXPANDED; it
     * is separate from the private state kept inside AppBarOffsetListener.
     */
    OfferPageFragment.AppBarState appBarState = OfferPageFragment.AppBarState.EXPANDED;
    /**
     * Cleared the first time onResult finds a non-web offer, so the active-offer check there runs
     * at most once per fragment instance.
     */
    private boolean isFirstUpdate = true;
    /**
     * Set when refreshTabVisibility had to move selectedTab off a hidden tab; selectDefaultPage
     * then shows page 0 instead of the selected tab's page.
     */
    private boolean tabSwitched = false;
    /**
     * Categories shown as tabs, in the order refreshTabVisibility adds them; it is passed to the
     * pager adapter, and an index here is a page of offerViewPager.
     */
    List<OfferCategory> visibleTabs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds every view reference that later methods dereference without null checks, so
        // updateTabSelection, refreshContent and the show methods rely on this having run.
        final View view = inflater.inflate(R.layout.fragment_category_list, container, false);
        bannerController = new StatusBarController(getActivity());
        offerViewPager = view.findViewById(R.id.offer_view_pager);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        grayoutSection = view.findViewById(R.id.grayout_section);
        setRefreshListener(swipeRefresh);
        currentOffersLayout = view.findViewById(R.id.rl_current_offers);
        allTabsContainer = view.findViewById(R.id.alltablinear);
        upperViewPagerContainer = view.findViewById(R.id.upper_view_pager_container);
        bottomViewPagerContainer = view.findViewById(R.id.bottom_view_pager_container);
        activeOffersLayout = view.findViewById(R.id.rl_active_offers);
        favOffersLayout = view.findViewById(R.id.rl_fav_offers);
        upcomingOffersLayout = view.findViewById(R.id.rl_upcomming_offers);
        historyOffersLayout = view.findViewById(R.id.rl_history_offers);
        featuredOperatorContainer = view.findViewById(R.id.featured_opertor_identification_container);
        noFeaturedOfferText = view.findViewById(R.id.no_featured_offer_text);
        noFeaturedOfferText.setTypeface(Fonts.fontLight);
        currentTab = view.findViewById(R.id.tv_current_offers);
        offerCountText = view.findViewById(R.id.offer_txt_value);
        offerText = view.findViewById(R.id.offer_txt);
        offerText.setTypeface(Fonts.fontMedium);
        activeTab = view.findViewById(R.id.tv_active_offers);
        activeCountText = view.findViewById(R.id.active_txt_value);
        activeText = view.findViewById(R.id.active_txt);
        activeText.setTypeface(Fonts.fontMedium);
        favTabText = view.findViewById(R.id.tv_fav_offers);
        TextView featuredOfferText = view.findViewById(R.id.featured_offer);
        featuredOfferText.setTypeface(Fonts.fontLight);
        TextView creditText = view.findViewById(R.id.credit_text);
        counterContainer = view.findViewById(R.id.counter_container);
        rewardStatusBar = view.findViewById(R.id.reward_status_bar);
        creditText.setTypeface(Fonts.fontSerif);
        favTabText.setTypeface(Fonts.fontMedium);
        upcomingTabText = view.findViewById(R.id.tv_upcomming_offers);
        upcomingTabText.setTypeface(Fonts.fontMedium);
        historyTabText = view.findViewById(R.id.tv_history_offers);
        historyTabText.setTypeface(Fonts.fontMedium);
        currentIndicator = view.findViewById(R.id.iv_current_indicator);
        activeIndicator = view.findViewById(R.id.iv_active_indicator);
        favIndicator = view.findViewById(R.id.iv_fav_indicator);
        upcomingIndicator = view.findViewById(R.id.iv_upcomming_indicator);
        historyIndicator = view.findViewById(R.id.iv_history_indicator);
        featureBlankText = view.findViewById(R.id.feature_blank);
        offerBlankText = view.findViewById(R.id.offer_blank);
        rewardEmptyStatusBar = view.findViewById(R.id.reward_empty_status_bar);
        // All ten tappable regions share the same listener instance.
        currentOffersLayout.setOnClickListener(clickListener);
        activeOffersLayout.setOnClickListener(clickListener);
        favOffersLayout.setOnClickListener(clickListener);
        upcomingOffersLayout.setOnClickListener(clickListener);
        historyOffersLayout.setOnClickListener(clickListener);
        counterContainer.setOnClickListener(clickListener);
        rewardStatusBar.setOnClickListener(clickListener);
        upperViewPagerContainer.setOnClickListener(clickListener);
        bottomViewPagerContainer.setOnClickListener(clickListener);
        rewardEmptyStatusBar.setOnClickListener(clickListener);
        // featureSectionView is created in onCreate, which the fragment lifecycle runs before
        // onCreateView, so it exists here.
        featureSectionView.bindViews(view);

        appBarLayout = view.findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new HomeOffsetChangedListener(this));
        offersViewPager = view.findViewById(R.id.viewpager_offers);
        offerIndicatorContainer = view.findViewById(R.id.ll_offer_indicator);
        indicatorScroll = view.findViewById(R.id.viewPager_indicator_scrollview);
        // Page changes on the category pager and scroll events on the featured carousel go to two
        // different listeners, each built with this fragment.
        offerViewPager.addOnPageChangeListener(new HomePageSelectedListener(this));
        offersViewPager.addOnPageChangeListener(new HomePagerScrollListener(this));
        bannerController.initViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // selectedTab is CURRENT from onCreate, so this first pass paints and loads that tab
        // unless refreshTabVisibility finds it hidden and switches it.
        offersStore.registerListener(this);
        SessionStore.setSearchQuery(searchQuery);
        SessionStore.setCategoryFilter(categoryFilter);
        offersStore.connectUiToPreferences(searchQuery, categoryFilter, selectedTab);
        updateTabSelection(selectedTab);
        // Passing false marks this as a non-API refresh, so updateOffersList also sets up the
        // featured adapter.
        refreshContent(false);
    }

    /**
     * Turns raw offsets into EXPANDED, COLLAPSED or IDLE and reports only transitions;
     * onOffsetChanged is final, so subclasses see just onAppBarStateChanged. The state starts at
     * IDLE, so a first offset of 0 reports EXPANDED while a first mid-range offset reports
     * nothing.
     */
    public abstract class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        private OfferPageFragment.AppBarState appBarState;

        public AppBarOffsetListener() {
            this.appBarState = OfferPageFragment.AppBarState.IDLE;
        }

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Both calls run on every offset, before the state check, so margins follow the bar
            // continuously rather than only on state changes; updateOfferMargins needs the pager
            // adapter to exist.
            FreewayUtils.setConnectionType(verticalOffset);
            updateOfferMargins(verticalOffset);
            // Example with a total scroll range of 300: offset 0 gives EXPANDED, -150 gives IDLE,
            // and -300 or beyond gives COLLAPSED.
            if (verticalOffset == 0) {
                if (appBarState != OfferPageFragment.AppBarState.EXPANDED) {
                    onAppBarStateChanged(appBarLayout, OfferPageFragment.AppBarState.EXPANDED);
                }
                appBarState = OfferPageFragment.AppBarState.EXPANDED;
            } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                if (appBarState != OfferPageFragment.AppBarState.COLLAPSED) {
                    onAppBarStateChanged(appBarLayout, OfferPageFragment.AppBarState.COLLAPSED);
                }
                appBarState = OfferPageFragment.AppBarState.COLLAPSED;
            } else {
                if (appBarState != OfferPageFragment.AppBarState.IDLE) {
                    onAppBarStateChanged(appBarLayout, OfferPageFragment.AppBarState.IDLE);
                }
                appBarState = OfferPageFragment.AppBarState.IDLE;
            }
        }

        public abstract void onAppBarStateChanged(AppBarLayout appBarLayout, OfferPageFragment.AppBarState state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the dialog held by the shared install-dialog manager and releases the offers
        // store that onViewCreated registered with.
        AppInstallDialogManager.getInstance().clearDialog();
        offersStore.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default tab before any view exists; onViewCreated paints it, and refreshTabVisibility
        // may replace it.
        selectedTab = OfferCategory.CURRENT;
        featureSectionView = new WeatherWidget(getActivity());
        // SessionStore is reached through static calls and outlives this fragment, so each new
        // instance resets the collapsed flag here.
        SessionStore.setFeaturedCollapsed(false);
    }


    /**
     * Exactly one tab gets the orange background and a visible indicator; the other four get the
     * menu background and an INVISIBLE indicator, which keeps its space. A category outside these
     * five, such as FEATURED, matches no branch and leaves the tabs unchanged.
     */
    protected void updateTabSelection(OfferCategory tabSelected) {
        FileLogger.logInfo(logTag, "changeNavigationIndex: " + tabSelected.toString());
        if (tabSelected == OfferCategory.CURRENT) {
            currentTab.setBackgroundResource(R.color.orange);
            activeTab.setBackgroundResource(R.color.menu_background);
            favTabText.setBackgroundResource(R.color.menu_background);
            upcomingTabText.setBackgroundResource(R.color.menu_background);
            historyTabText.setBackgroundResource(R.color.menu_background);
            currentIndicator.setVisibility(View.VISIBLE);
            activeIndicator.setVisibility(View.INVISIBLE);
            favIndicator.setVisibility(View.INVISIBLE);
            upcomingIndicator.setVisibility(View.INVISIBLE);
            historyIndicator.setVisibility(View.INVISIBLE);


        } else if (tabSelected == OfferCategory.ACTIVE) {
            currentTab.setBackgroundResource(R.color.menu_background);
            activeTab.setBackgroundResource(R.color.orange);
            favTabText.setBackgroundResource(R.color.menu_background);
            upcomingTabText.setBackgroundResource(R.color.menu_background);
            historyTabText.setBackgroundResource(R.color.menu_background);
            currentIndicator.setVisibility(View.INVISIBLE);
            activeIndicator.setVisibility(View.VISIBLE);
            historyIndicator.setVisibility(View.INVISIBLE);
            favIndicator.setVisibility(View.INVISIBLE);
            upcomingIndicator.setVisibility(View.INVISIBLE);
        } else if (tabSelected == OfferCategory.MYFAV) {
            currentTab.setBackgroundResource(R.color.menu_background);
            activeTab.setBackgroundResource(R.color.menu_background);
            favTabText.setBackgroundResource(R.color.orange);
            upcomingTabText.setBackgroundResource(R.color.menu_background);
            historyTabText.setBackgroundResource(R.color.menu_background);
            currentIndicator.setVisibility(View.INVISIBLE);
            activeIndicator.setVisibility(View.INVISIBLE);
            favIndicator.setVisibility(View.VISIBLE);
            upcomingIndicator.setVisibility(View.INVISIBLE);
            historyIndicator.setVisibility(View.INVISIBLE);

        } else if (tabSelected == OfferCategory.UPCOMMING) {
            currentTab.setBackgroundResource(R.color.menu_background);
            activeTab.setBackgroundResource(R.color.menu_background);
            favTabText.setBackgroundResource(R.color.menu_background);
            upcomingTabText.setBackgroundResource(R.color.orange);
            historyTabText.setBackgroundResource(R.color.menu_background);
            currentIndicator.setVisibility(View.INVISIBLE);
            activeIndicator.setVisibility(View.INVISIBLE);
            favIndicator.setVisibility(View.INVISIBLE);
            upcomingIndicator.setVisibility(View.VISIBLE);
            historyIndicator.setVisibility(View.INVISIBLE);
        } else if (tabSelected == OfferCategory.HISTORY) {
            currentTab.setBackgroundResource(R.color.menu_background);
            activeTab.setBackgroundResource(R.color.menu_background);
            favTabText.setBackgroundResource(R.color.menu_background);
            upcomingTabText.setBackgroundResource(R.color.menu_background);
            historyTabText.setBackgroundResource(R.color.orange);
            currentIndicator.setVisibility(View.INVISIBLE);
            activeIndicator.setVisibility(View.INVISIBLE);
            favIndicator.setVisibility(View.INVISIBLE);
            upcomingIndicator.setVisibility(View.INVISIBLE);
            historyIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Recreates one square dot per featured offer, each with a left margin, then colors them
     * through highlightIndicator. The ic_about background given to each new dot is replaced only
     * when currentPosition is a valid index. With a size of 0 the container ends up empty and
     * highlightIndicator changes nothing.
     */
    private void rebuildIndicators(int featuredOffersSize) {
        offerIndicatorContainer.removeAllViews();
        // Cancelling discards any scheduled tasks, so none keeps running against the dots removed
        // above.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
        for (int i = 0; i < featuredOffersSize; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundResource(R.drawable.ic_about);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.offers_indicator_width),
                    (int) getResources().getDimension(R.dimen.offers_indicator_width));
            layoutParams.setMargins(
                    (int) getResources().getDimension(R.dimen.offers_indicator_margin),
                    0, 0, 0);
            imageView.setLayoutParams(layoutParams);
            offerIndicatorContainer.addView(imageView);

        }
        // showOffers clamps currentPosition before calling this, so the highlighted dot matches
        // the carousel page.
        highlightIndicator(currentPosition);
    }

    /**
     * Paints every dot white and then the selected one orange. The guard skips all painting when
     * selected is not below the child count: with 4 dots, selected 2 turns dot 2 orange, while
     * selected 4 leaves the colors as they were.
     */
    public void highlightIndicator (int selected) {
        if (offerIndicatorContainer.getChildCount() > selected) {
            for (int i = 0; i < offerIndicatorContainer.getChildCount(); i++) {
                offerIndicatorContainer
                        .getChildAt(i)
                        .setBackgroundResource(R.drawable.shape_offers_indicator_white);
            }
            offerIndicatorContainer
                    .getChildAt(selected)
                    .setBackgroundResource(R.drawable.shape_offers_indicator_orange);
        }
    }
    /**
     * position must be a valid child index, or getChildAt returns null. getLocalVisibleRect
     * returns true when any part of the dot is on screen, so only a fully hidden dot triggers a
     * scroll, which places it 200 pixels from the left edge; a dot at x 900 scrolls the strip to
     * 700.
     */
    void scrollIndicatorIntoView(int position) {
        Rect scrollBounds = new Rect();
        indicatorScroll.getHitRect(scrollBounds);
        if (!offerIndicatorContainer.getChildAt(position).getLocalVisibleRect(scrollBounds)) {
            View indicator = offerIndicatorContainer.getChildAt(position);
            indicatorScroll.scrollTo(((int) indicator.getX()) - 200, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppInstallDialogManager.getInstance().reshowDialog();
        // The host activity must be a VpnBaseActivity. This cast, like the others in this class, fails
        // otherwise.
        if (!UsagePermissionDialog.isSupported(getActivity())) {
            ((VpnBaseActivity) getActivity()).onResumeExtra();
        }
        bannerController.registerBackgroundTask();
        // Pairs with onStop: the image and reward listeners added here are removed there, so their
        // callbacks reach this fragment only while it is started.
        imageLoaderHub.addObserver(this);
        RewardClaimer.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        RewardClaimer.getInstance().removeListener(this);
        imageLoaderHub.deleteObserver(this);
    }

    private void resetPendingState() {}

    /**
     * Pushes visibleTabs and selectedTab to the category pager adapter and, for non-API calls,
     * refreshes the featured adapter too. The first call creates and attaches the pager adapter
     * but selects no page.
     */
    private void updateOffersList(boolean isApiCall) {

        if (offersPagerAdapter == null) {
            offersPagerAdapter = new OffersStatePagerAdapter(getActivity().getSupportFragmentManager());
            offersPagerAdapter.setItems(visibleTabs, selectedTab);
            offerViewPager.setAdapter(offersPagerAdapter);
        } else {
            offersPagerAdapter.setItems(visibleTabs, selectedTab);
            if (!isApiCall) {
                // With a category filter active and the selected tab empty, moves to the first
                // non-empty tab in the order CURRENT, ACTIVE, MYFAV, UPCOMMING, HISTORY; if all
                // are empty, selectedTab stays as it was. Example: HISTORY selected and empty,
                // CURRENT empty, ACTIVE holding 3 offers, visibleTabs [CURRENT, ACTIVE]:
                // selectedTab becomes ACTIVE and the pager moves to page 1.
                if (!TextUtils.isEmpty(categoryFilter) && offersStore.getOffers(selectedTab).size() <= 0) {
                    if (offersStore.getOffers(OfferCategory.CURRENT).size() > 0) {
                        selectedTab = OfferCategory.CURRENT;
                    } else if (offersStore.getOffers(OfferCategory.ACTIVE).size() > 0) {
                        selectedTab = OfferCategory.ACTIVE;
                    } else if (offersStore.getOffers(OfferCategory.MYFAV).size() > 0) {
                        selectedTab = OfferCategory.MYFAV;
                    } else if (offersStore.getOffers(OfferCategory.UPCOMMING).size() > 0) {
                        selectedTab = OfferCategory.UPCOMMING;
                    } else if (offersStore.getOffers(OfferCategory.HISTORY).size() > 0) {
                        selectedTab = OfferCategory.HISTORY;
                    }
                    // A selected tab missing from visibleTabs falls back to page 0.
                    offerViewPager.setCurrentItem(visibleTabs.indexOf(selectedTab) == -1 ? 0 : visibleTabs.indexOf(selectedTab));
                } else {
                    selectDefaultPage();
                }
            } else {
                selectDefaultPage();
            }
        }
        // Roam-free mode uses the weather widget's adapter. Otherwise the FeaturedOffersAdapter is
        // created once and refiltered and refreshed on later calls; it is only created here, and
        // onResult attaches it to the carousel.
        if (!isApiCall) {
            if (WeatherManager.getInstance().isRoamFree()) {
                featureSectionView.setupAdapter();
            } else {
                if (offersListAdapter == null) {
                    offersListAdapter = new FeaturedOffersAdapter(getActivity(), searchQuery);
                    offersListAdapter.setFilter(searchQuery, selectedTab);
                } else {
                    offersListAdapter.setFilter(searchQuery, selectedTab);
                    offersListAdapter.refresh();
                }
            }
        }
    }

    /**
     * After refreshTabVisibility replaced a hidden selection, tabSwitched makes this show page 0;
     * otherwise it shows the selected tab's page, or page 0 when that tab is not in visibleTabs.
     */
    private void selectDefaultPage() {
        if(tabSwitched){
            offerViewPager.setCurrentItem(0);
        } else {
            offerViewPager.setCurrentItem(visibleTabs.indexOf(selectedTab) != -1 ? visibleTabs.indexOf(selectedTab) : 0);
        }
    }

    public void refreshContent(boolean refreshApiCall) {
        // Runs first so visibleTabs, tabLocked and selectedTab are current before the empty-state
        // text is chosen and updateOffersList uses them.
        refreshTabVisibility();
        resetPendingState();
        // Without a filter, the blank text is the empty-state message for the selected tab. With
        // one, emptyStateShown is cleared and the no-search-results text is used, which makes
        // showOffers take its blank-text path when there are no featured offers.
        if (TextUtils.isEmpty(categoryFilter)) {
            String message = getEmptyStateMessage(selectedTab, true);
            featureBlankText.setText(message);
        } else {
            emptyStateShown = false;
            setNoSearchResultsText(featureBlankText);
        }
        updateOffersList(refreshApiCall);
    }

    @Override
    public void onStatusChanged(boolean result, int totalRewarded, int rewardAdded, FreewayTypes.PromotionType promotionType, boolean isAppForce) {
        // Only a successful, app-forced reward acts. The store refreshes, ACTIVE becomes selected
        // and the pager moves to its index or page 0. updateOffersList(false) then applies a page
        // again; with no filter that goes through selectDefaultPage, which shows page 0 if
        // tabSwitched is still set from the last refreshTabVisibility.
        if (result && isAppForce) {
            offersStore.refreshAfterReward();
            selectedTab = OfferCategory.ACTIVE;
            offerViewPager.setCurrentItem(visibleTabs.indexOf(selectedTab) == -1 ? 0 : visibleTabs.indexOf(selectedTab));
            updateOffersList(false);
        }
    }

    @Override
    public void onVisibilityChanged(boolean bVisible) {
        AppInstallDialogManager.getInstance().continueDownload(bVisible);
    }

    @Override
    public void update(Observable observable, final Object bannerType) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Ignores calls while detached. offerCount takes the featured count, and one of three layouts
     * follows: locked tab, no featured offers, or some featured offers. Example: unlocked, result
     * 0, emptyStateShown false, store not refreshing, query empty: the operator container is
     * hidden, the blank text shown and the offers area collapsed.
     */
    public void showOffers(int result, String query) {
        if(getActivity() != null) {
            offerCount = result;
            if (tabLocked) {
                onFeatureWithoutOffers();
                // Both preference reads default to true when the key is absent, so a store without
                // these keys gets the first-login reward message.
                if (preferenceStore.getBoolean(PreferenceStore.PreferenceKey.WAS_REWARD_ONLY_ENABLED, true)
                        && preferenceStore
                        .getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                    noFeaturedOfferText.setText(R.string.feature_message_when_Reward_enable_first_login);
                }
                showFeaturedSection();
                featuredOperatorContainer.setVisibility(View.VISIBLE);
                featureBlankText.setVisibility(View.GONE);

            } else if (offerCount == 0) {
                if (emptyStateShown) {
                    showFeaturedSection();
                    featuredOperatorContainer.setVisibility(View.VISIBLE);
                    featureBlankText.setVisibility(View.GONE);
                } else {
                    featuredOperatorContainer.setVisibility(View.GONE);
                    featureBlankText.setVisibility(View.VISIBLE);
                    // Collapse is held back while the store is refreshing or a query is present,
                    // so an empty result in those cases leaves the bar as it is.
                    if (!offersStore.isRefreshing() && TextUtils.isEmpty(query)) {
                        collapseOffersArea();
                    }
                }
            } else {
                showFeaturedSection();
                featuredOperatorContainer.setVisibility(View.GONE);
                featureBlankText.setVisibility(View.GONE);
            }
            // Clamping comes before rebuilding so highlightIndicator sees a valid currentPosition:
            // with 3 offers and currentPosition 5, both the carousel and the highlighted dot go to
            // 0.
            clampAndSelectPage();
            rebuildIndicators(offerCount);
        }
    }

    /**
     * Roam-free counterpart of showOffers: same locked handling, plus showing the featured layout
     * that onResult hid; otherwise it shows the widget layout and refreshes the widget's weather
     * and adapter. It neither clamps the carousel nor rebuilds indicators, and it needs getView to
     * be non-null.
     */
    public void showWidgetSection(int result, String query) {
        if(getActivity() != null) {
            offerCount = result;
            if (tabLocked) {
                getView().findViewById(R.id.featueSectionlayout).setVisibility(View.VISIBLE);
                onFeatureWithoutOffers();
                if (preferenceStore.getBoolean(PreferenceStore.PreferenceKey.WAS_REWARD_ONLY_ENABLED, true)
                        && preferenceStore
                        .getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                    noFeaturedOfferText.setText(R.string.feature_message_when_Reward_enable_first_login);
                }
                showFeaturedSection();
                featuredOperatorContainer.setVisibility(View.VISIBLE);
                featureBlankText.setVisibility(View.GONE);

            } else {
                showFeaturedSection();
                getView().findViewById(R.id.widgetlayout).setVisibility(View.VISIBLE);
                featureSectionView.updateWeather();
                featureSectionView.setupAdapter();
            }

        }
    }

    /**
     * AppSettings.showNotifications is a static flag cleared before the event is sent, so the
     * event goes out once until other code sets the flag again.
     */
    private void onFeatureWithoutOffers() {
        if (AppSettings.showNotifications) {
            AppSettings.showNotifications = false;
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            tracker.dispatchEvents(MetricsTracker.EventType.TURN_OFF_WIFI_TO_DETECT_OPERATOR);
        }
    }

    /**
     * Same one-shot pattern on AppSettings.playSound. mcc and mnc come from positions 0 and 1 of
     * the array when it is non-null and non-empty, and the operator name is added only when
     * non-empty, so the event may carry none of these properties.
     */
    private void showNoOffersMessage() {
        if (AppSettings.playSound) {
            AppSettings.playSound = false;
            String operatorName = Fonts
                    .getNetworkOperatorName(ContextApplication.getContext());
            String[] mccMnc = Fonts.getMccMnc(ContextApplication.getContext());
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            Map<String, Object> eventPropertyMap = new HashMap<>();
            if (mccMnc != null && mccMnc.length > 0) {
                eventPropertyMap.put(MetricsTracker.EventParam.mcc.toString(), mccMnc[0]);
                eventPropertyMap.put(MetricsTracker.EventParam.mnc.toString(), mccMnc[1]);
            }

            if (!TextUtils.isEmpty(operatorName)) {
                eventPropertyMap.put(MetricsTracker.EventParam.operatorName.toString(), operatorName);
            }
            tracker.trackEventWithProperties(MetricsTracker.EventType.NO_OFFERS_AT_THIS_TIME_MSG, eventPropertyMap);
        }
    }

    /**
     * The SessionStore featured-collapsed flag marks the featured area as collapsed. Collapse
     * sets it and this method clears it, so each transition runs at most once in a row. Because
     * onCreate clears the flag, nothing happens here until a collapse has occurred.
     */
    private void showFeaturedSection() {
        if (SessionStore.isFeaturedCollapsed()) {
            setAppBarScrollable(true);
            SessionStore.setFeaturedCollapsed(false);
            ((VpnBaseActivity) getActivity()).setShadowVisible(false);
        }
    }

    /**
     * Counterpart of showFeaturedSection. When not already collapsed, it shrinks the app bar to
     * zero height, records the state and shows the host shadow. It then makes the two calls the
     * offset listener makes for an offset of 0, so the lists are laid out for a flat bar.
     */
    private void collapseOffersArea() {
        if (!SessionStore.isFeaturedCollapsed()) {
            setAppBarScrollable(false);
            SessionStore.setFeaturedCollapsed(true);
            ((VpnBaseActivity) getActivity()).setShadowVisible(true);
            FreewayUtils.setConnectionType(0);
            updateOfferMargins(0);
        }
        // Runs on every call, even when already collapsed, so pull-to-refresh stays enabled after
        // a collapse.
        swipeRefresh.setEnabled(true);
    }

    /**
     * The casts need upperViewPagerContainer to be a direct child of the AppBarLayout, and the
     * AppBarLayout a direct child of a CoordinatorLayout. Scrollable restores the featured height,
     * the scroll flags and FlingBehavior; otherwise height 0, no flags and no behavior hold the
     * bar flat.
     */
    public void setAppBarScrollable(final boolean scrollable) {
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) upperViewPagerContainer.getLayoutParams();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (scrollable) {
            params.height = getResources().getDimensionPixelSize(R.dimen.featured_container_height);
            toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            params.setBehavior(new FlingBehavior());
        } else {
            params.height = 0;
            toolbarParams.setScrollFlags(0);
            params.setBehavior(null);
        }
        // Setting the params again applies the new height and behavior; the child's scroll flags
        // are changed in place on its own params object.
        appBarLayout.setLayoutParams(params);
    }

    /**
     * Dereferences offersPagerAdapter, so it relies on updateOffersList having created it.
     * Resources come from the activity, so the side margin falls back to 40 when the fragment is
     * detached.
     */
    private void updateOfferMargins(final int verticalOffset) {
        int height = computeListHeight(verticalOffset);
        int margins = getActivity() != null ? getActivity().getResources()
                .getDimensionPixelSize(R.dimen.no_offer_available_text_margin_left_right) : 40;
        offersPagerAdapter.refreshFragments(height, margins);
    }

    /**
     * Pull-to-refresh is on only when the bar state is EXPANDED and the argument is true;
     * onTabLockChanged passes its locked flag straight in.
     */
    public void setRefreshEnabled(boolean lockTab) {
        swipeRefresh.setEnabled(appBarState == OfferPageFragment.AppBarState.EXPANDED && lockTab);
    }

    @Override
    public void onTabLockChanged(boolean locked) {
        setRefreshEnabled(locked);
    }

    @Override
    public void onResult(String query) {
        // Order matters: refreshContent runs before the featured branch, so tabLocked is
        // recomputed before showOffers reads it and, outside roam-free mode, the
        // FeaturedOffersAdapter exists before it is attached to the carousel.
        bannerController.updateVisibility();
        SearchEventTracker.getInstance().attachCampaignIds(query);
        // The badges show the CURRENT and ACTIVE list sizes and are hidden when a size is 0.
        final int currentOfferCount = offersStore.getOffers(OfferCategory.CURRENT).size();
        if (currentOfferCount > 0) {
            offerCountText.setVisibility(View.VISIBLE);
            final String currentOffers = String.valueOf(currentOfferCount);
            offerCountText.setText(currentOffers);
        } else {
            offerCountText.setVisibility(View.GONE);
        }
        final int activeOfferCount = offersStore.getOffers(OfferCategory.ACTIVE).size();
        if (activeOfferCount > 0) {
            activeCountText.setVisibility(View.VISIBLE);
            final String activeOffers = String.valueOf(activeOfferCount);
            activeCountText.setText(activeOffers);
        } else {
            activeCountText.setVisibility(View.GONE);
        }
        refreshContent(false);
        if (WeatherManager.getInstance().isRoamFree()) {
            getView().findViewById(R.id.featueSectionlayout).setVisibility(View.GONE);
            showWidgetSection(offersStore.getOffers(OfferCategory.FEATURED).size(), query);
            featureSectionView.attachAdapter();
        } else {
            getView().findViewById(R.id.featueSectionlayout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.widgetlayout).setVisibility(View.GONE);
            final int featured = offersStore.getOffers(OfferCategory.FEATURED).size();
            showOffers(featured, query);
            // Attached only once; later calls refilter the same adapter in updateOffersList.
            if (offersViewPager.getAdapter() == null) {
                offersViewPager.setAdapter(offersListAdapter);
            }
        }

        // These post-load checks skip a locked tab. With no offers and a single visible tab, the
        // no-offers event fires. Otherwise home-screen tracking runs and the offers are scanned
        // for any non-web offer; a null or empty list counts as web offers only.
        if (!tabLocked && offersStore.isLoaded()) {
            if (!offersStore.hasAnyOffers() && visibleTabs.size() == 1) {
                showNoOffersMessage();
            } else {
                trackFirstTimeHomeScreen();
                List<CatalogData.Content> offers = offersStore.getAllOffers();
                boolean onlyWebOffer = true;
                if (offers != null && offers.size() > 0) {
                    for (CatalogData.Content offer : offers) {
                        if (!offer.isWebOffer()) {
                            onlyWebOffer = false;
                            break;
                        }
                    }
                }
                // only once, and only when some offer is not a web offer
                if (!onlyWebOffer && isFirstUpdate) {
                    // Cleared before the active-offer check, so the check does not repeat even
                    // when there are no active offers or the dialog is unsupported.
                    isFirstUpdate = false;
                    if (offersStore.hasActiveOffers()) {
                        if (UsagePermissionDialog.isSupported(getActivity())) {
                            ((VpnBaseActivity) getActivity()).stopRewards();
                        }
                    }
                }
            }
        }
    }


    /**
     * SHOW actions append to visibleTabs, so call order sets tab order and pager indices; HIDE
     * actions remove nothing, so callers clear visibleTabs first. Each action also sets the
     * visible flag on the enum constant itself, state shared by every user of OfferCategory, which
     * refreshTabVisibility reads through isVisible.
     */
    private void applyTabVisibility(final NavigationAction enabled) {
        switch (enabled) {
            case SHOW_CURRENT:
                visibleTabs.add(OfferCategory.CURRENT);
                OfferCategory.CURRENT.setVisible(true);
                currentOffersLayout.setVisibility(View.VISIBLE);
                break;
            case SHOW_ACTIVE:
                visibleTabs.add(OfferCategory.ACTIVE);
                OfferCategory.ACTIVE.setVisible(true);
                activeOffersLayout.setVisibility(View.VISIBLE);
                break;
            case SHOW_MY_FAVES:
                visibleTabs.add(OfferCategory.MYFAV);
                OfferCategory.MYFAV.setVisible(true);
                favOffersLayout.setVisibility(View.VISIBLE);
                break;
            case SHOW_UPCOMMING:
                visibleTabs.add(OfferCategory.UPCOMMING);
                OfferCategory.UPCOMMING.setVisible(true);
                upcomingOffersLayout.setVisibility(View.VISIBLE);
                break;
            case SHOW_HISTORY:
                visibleTabs.add(OfferCategory.HISTORY);
                OfferCategory.HISTORY.setVisible(true);
                historyOffersLayout.setVisibility(View.VISIBLE);
                break;
            case HIDE_CURRENT:
                OfferCategory.CURRENT.setVisible(false);
                currentOffersLayout.setVisibility(View.GONE);
                break;
            case HIDE_ACTIVE:
                OfferCategory.ACTIVE.setVisible(false);
                activeOffersLayout.setVisibility(View.GONE);
                break;
            case HIDE_MY_FAVES :
                OfferCategory.MYFAV.setVisible(false);
                favOffersLayout.setVisibility(View.GONE);
                break;
            case HIDE_UPCOMMING:
                OfferCategory.UPCOMMING.setVisible(false);
                upcomingOffersLayout.setVisibility(View.GONE);
                break;
            case HIDE_HISTORY:
                OfferCategory.HISTORY.setVisible(false);
                historyOffersLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Declared order carries no meaning: applyTabVisibility switches on names, and tab order comes
     * from the order of its calls.
     */
    enum NavigationAction {
        SHOW_CURRENT, SHOW_ACTIVE, SHOW_UPCOMMING,
        SHOW_MY_FAVES, SHOW_HISTORY, HIDE_CURRENT, HIDE_ACTIVE,
        HIDE_MY_FAVES, HIDE_UPCOMMING, HIDE_HISTORY
    }

    /**
     * Rebuilds visibleTabs from store contents and preferences, starting from CURRENT alone, then
     * hides the tab row when only one tab remains and replaces a selection that is no longer
     * visible.
     */
    private void refreshTabVisibility() {
        tabSwitched = false;
        visibleTabs.clear();
        visibleTabs.add(OfferCategory.CURRENT);
        FileLogger.logInfo(logTag, "IS_COUNTRY_SUPPORTED: " + preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_COUNTRY_SUPPORTED, true));
        FileLogger.logInfo(logTag, "IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE: " + preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true));
        FileLogger.logInfo(logTag, "IS_REWARD_ENABLED: " + AppUtils.getOperatorTypeName()
                .equalsIgnoreCase(OperatorType.NON_SPONSORED.name()));
        List<CatalogData.Content> currentOffers = offersStore.getOffers(OfferCategory.CURRENT);
        // The tab counts as locked when the first CURRENT offer is locked, and an empty list means
        // unlocked. When locked, visibleTabs stays [CURRENT] and applyTabVisibility is not called,
        // so the enum visible flags keep their earlier values.
        tabLocked = currentOffers.size() != 0 && currentOffers.get(0).isLocked();
        ((VpnBaseActivity) getActivity()).setFaderVisible(tabLocked);
        grayoutSection.setVisibility(tabLocked ? View.VISIBLE : View.GONE);

        if (!tabLocked) {
            visibleTabs.clear();
            // The restricted set applies only when all four conditions hold. Each preference
            // defaults to true when absent, so a missing IS_APP_FORCE_ELIGIBLE key selects the
            // full set. The restricted set never shows favorites or upcoming, and it decides
            // ACTIVE from the ACTIVE list size rather than hasActiveOffers.
            if (!preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, true)
                    && preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_COUNTRY_SUPPORTED, true)
                    && !preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)
                    && AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())) {
                // CURRENT is hidden only when it is empty, active offers exist and the store
                // allows hiding it; otherwise it is shown and added first.
                applyTabVisibility(offersStore.getOffers(OfferCategory.CURRENT).size() <= 0 && offersStore.hasActiveOffers() && offersStore.canHideCurrent() ? NavigationAction.HIDE_CURRENT : NavigationAction.SHOW_CURRENT);
                applyTabVisibility(offersStore.getOffers(OfferCategory.ACTIVE).size() > 0 ? NavigationAction.SHOW_ACTIVE : NavigationAction.HIDE_ACTIVE);
                applyTabVisibility(NavigationAction.HIDE_MY_FAVES);
                applyTabVisibility(NavigationAction.HIDE_UPCOMMING);
                applyTabVisibility(offersStore.hasHistoryOffers() ? NavigationAction.SHOW_HISTORY : NavigationAction.HIDE_HISTORY);
            } else {
                applyTabVisibility(offersStore.getOffers(OfferCategory.CURRENT).size() <= 0 && offersStore.hasActiveOffers() && offersStore.canHideCurrent() ? NavigationAction.HIDE_CURRENT : NavigationAction.SHOW_CURRENT);
                applyTabVisibility(offersStore.hasActiveOffers() ? NavigationAction.SHOW_ACTIVE : NavigationAction.HIDE_ACTIVE);
                applyTabVisibility(offersStore.hasFavoriteOffers() ? NavigationAction.SHOW_MY_FAVES : NavigationAction.HIDE_MY_FAVES);
                applyTabVisibility(offersStore.hasUpcomingOffers() ? NavigationAction.SHOW_UPCOMMING : NavigationAction.HIDE_UPCOMMING);
                applyTabVisibility(offersStore.hasHistoryOffers() ? NavigationAction.SHOW_HISTORY : NavigationAction.HIDE_HISTORY);
            }
        }

        // if only one segment present then hide tab layout
        if (visibleTabs.size() == 1)
            allTabsContainer.setVisibility(View.GONE);
        else if (allTabsContainer.getVisibility() == View.GONE)
            allTabsContainer.setVisibility(View.VISIBLE);
        // A hidden selection moves to ACTIVE if it was CURRENT, and to CURRENT otherwise;
        // tabSwitched then sends selectDefaultPage to page 0. Example: HISTORY selected but hidden
        // becomes CURRENT.
        if (!selectedTab.isVisible()) {
            tabSwitched = true;
            selectedTab = selectedTab == OfferCategory.CURRENT
                    ? OfferCategory.ACTIVE : OfferCategory.CURRENT;
            updateTabSelection(selectedTab);
        }
    }

    /**
     * Does nothing when there are no featured offers. Otherwise a position past the last index
     * goes back to 0: with 3 offers, position 3 becomes 0 and position 2 stays 2.
     */
    private void clampAndSelectPage() {
        if (offerCount > 0) {
            currentPosition = currentPosition > (offerCount - 1) ? 0 : currentPosition;
            offersViewPager.setCurrentItem(currentPosition);
        }
    }

}
