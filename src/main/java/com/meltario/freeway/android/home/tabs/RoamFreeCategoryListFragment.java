/*
 * Runs a home screen of offers with two pagers under a collapsible app bar. The first pager shows
 * one page per category (explore, near me, data packs), and each tab appears or hides based on
 * what the offers store, the places manager and the MPCC handler report. The second pager shows
 * featured offers, with a row of dot indicators. Data arrives through onResult, which rebuilds the
 * tab list through refreshOffers, updates both pagers' adapters, then lays out the featured header
 * in showOffers. The state shared between these steps is selectedTab, navigationItems and the
 * SessionStore featured-collapsed flag. navigationItems must be rebuilt by updateNavigationState
 * before any page index is looked up in it.
 */
package com.meltario.freeway.android.home.tabs;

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
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FlingBehavior;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ImageLoaderHub;
import com.meltario.freeway.android.MpccActivationHandler;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.RewardClaimer;
import com.meltario.freeway.android.TriposoPlacesManager;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.SearchEventTracker;
import com.meltario.freeway.android.offers.FeaturedOffersAdapter;
import com.meltario.freeway.android.offers.OffersStatePagerAdapter;
import com.meltario.freeway.android.ui.StatusBarController;
import com.meltario.freeway.android.ui.UsagePermissionDialog;
import com.meltario.freeway.android.ui.fragments.OfferPageFragment;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.SessionStore;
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
 * The hosting activity must be a VpnBaseActivity, because several methods cast getActivity() to it
 * without checking first.
 */
public class RoamFreeCategoryListFragment extends OfferPageFragment {
    private static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "RoamFreeCategoryListFragment");

    private LinearLayout rewardStatusBar;
    private LinearLayout rewardEmptyStatusBar;
    private TextView noFeaturedOfferText;
    /**
     * Shows one page per entry in navigationItems through OffersStatePagerAdapter. This is a
     * different pager from offersViewPager, which shows featured offers.
     */
    ViewPager offerViewPager;
    RelativeLayout currentOffersContainer;
    RelativeLayout activeOffersContainer;
    RelativeLayout favOffersContainer;
    private TextView offerText;
    private TextView activeText;
    private TextView favOffersText;
    private ImageView currentIndicator;
    private ImageView activeIndicator;
    private ImageView favIndicator;
    private TextView featureBlankText;
    private RelativeLayout counterContainer;
    private RelativeLayout currentOffersTab;
    private RelativeLayout activeOffersTab;
    private ImageLoaderHub imageLoaderHub = Injector.get(ImageLoaderHub.class);
    private OffersStatePagerAdapter offersAdapter;
    /**
     * The featured page count as computed in showOffers. It is also the number of indicator dots,
     * and updateCurrentPage clamps currentOfferIndex against it.
     */
    private int offerCount = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppBarLayout appBarLayout;
    private LinearLayout tabLinearLayout;
    private TextView offerBlankText;
    private View grayoutSection;
    private LinearLayout offerIndicatorLayout;
    private StatusBarController offersViewHelper;
    private RelativeLayout featuredOperatorContainer;
    private LinearLayout upperViewPagerContainer;
    private RelativeLayout bottomViewPagerContainer;
    /**
     * Receives featuredOffersHelper as its adapter once, in onResult. Its page changes go to
     * OfferPagerListener.
     */
    private ViewPager offersViewPager;
    private HorizontalScrollView indicatorScrollView;

    /**
     * Cancelled and cleared every time the indicator row is rebuilt.
     */
    private Timer indicatorTimer;
    private FeaturedOffersAdapter featuredOffersHelper;
    /**
     * The highlighted page of the featured pager. It is reset to 0 when it falls past the last
     * page.
     */
    int currentOfferIndex = 0;
    /**
     * A single listener instance handles clicks for every tab container, status bar and pager
     * container wired up in onCreateView.
     */
    private View.OnClickListener tabClickListener = new OfferTabClickListener(this);

    private TextView offerValueText;
    private TextView activeOffersCountText;

    /**
     * Set when updateNavigationState had to move selectedTab away from a hidden tab.
     * showCurrentPage then opens page 0 instead of looking the tab up.
     */
    private boolean navigationSwitched = false;
    /**
     * Ordered categories that have a page in offerViewPager. The page index equals the list index,
     * so indexOf(selectedTab) gives the page to show, and -1 means the tab has no page.
     */
    List<AppUtils.OfferCategory> navigationItems = new ArrayList<>();
    /**
     * Read by setRefreshEnabled: swipe-to-refresh can only be enabled while this is EXPANDED.
     */
    AppBarState appBarState = AppBarState.EXPANDED;

    /**
     * Passed to applyVisibility, with one value per tab and direction.
     */
    enum VisibilityAction {SHOW_EXPLORE, SHOW_NEAR_ME, SHOW_DATA_PACKS, HIDE_EXPLORE, HIDE_NEAR_ME, HIDE_DATA_PACKS}

    /**
     * Guards the one-time stopRewards check in onResult. It is cleared only once a non-web offer
     * is seen, so loads with only web offers, or with no offers, keep it set.
     */
    private boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and listeners attached here, but no data is shown until
        // onViewCreated calls refreshOffers.
        View view = inflater.inflate(R.layout.fragment_category_list_roam_free, container, false);

        offersViewHelper = new StatusBarController(getActivity());

        offerViewPager = (ViewPager) view.findViewById(R.id.offer_view_pager);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        grayoutSection = view.findViewById(R.id.grayout_section);

        setRefreshListener(swipeRefreshLayout);

        currentOffersContainer = (RelativeLayout) view.findViewById(R.id.rl_current_offers);
        tabLinearLayout = (LinearLayout) view.findViewById(R.id.alltablinear);
        upperViewPagerContainer = (LinearLayout) view.findViewById(R.id.upper_view_pager_container);
        bottomViewPagerContainer = (RelativeLayout) view.findViewById(R.id.bottom_view_pager_container);
        activeOffersContainer = (RelativeLayout) view.findViewById(R.id.rl_active_offers);
        favOffersContainer = (RelativeLayout) view.findViewById(R.id.rl_fav_offers);
        featuredOperatorContainer = (RelativeLayout) view.findViewById(R.id.featured_opertor_identification_container);
        noFeaturedOfferText = (TextView) view.findViewById(R.id.no_featured_offer_text);
        noFeaturedOfferText.setTypeface(Fonts.fontLight);

        currentOffersTab = (RelativeLayout) view.findViewById(R.id.tv_current_offers);
        offerValueText = (TextView) view.findViewById(R.id.offer_txt_value);
        offerText = (TextView) view.findViewById(R.id.offer_txt);
        offerText.setTypeface(Fonts.fontMedium);

        activeOffersTab = (RelativeLayout) view.findViewById(R.id.tv_active_offers);
        activeOffersCountText = (TextView) view.findViewById(R.id.active_txt_value);
        activeText = (TextView) view.findViewById(R.id.active_txt);
        activeText.setTypeface(Fonts.fontMedium);

        favOffersText = (TextView) view.findViewById(R.id.tv_fav_offers);
        TextView featuredOffer = (TextView) view.findViewById(R.id.featured_offer);
        featuredOffer.setTypeface(Fonts.fontLight);

        featuredOffer.setVisibility(View.GONE);

        TextView creditText = (TextView) view.findViewById(R.id.credit_text);

        counterContainer = (RelativeLayout) view.findViewById(R.id.counter_container);
        rewardStatusBar = (LinearLayout) view.findViewById(R.id.reward_status_bar);

        creditText.setTypeface(Fonts.fontSerif);
        favOffersText.setTypeface(Fonts.fontMedium);

        currentIndicator = (ImageView) view.findViewById(R.id.iv_current_indicator);
        activeIndicator = (ImageView) view.findViewById(R.id.iv_active_indicator);
        favIndicator = (ImageView) view.findViewById(R.id.iv_fav_indicator);
        featureBlankText = (TextView) view.findViewById(R.id.feature_blank);
        offerBlankText = (TextView) view.findViewById(R.id.offer_blank);
        rewardEmptyStatusBar = (LinearLayout) view.findViewById(R.id.reward_empty_status_bar);

        currentOffersContainer.setOnClickListener(tabClickListener);
        activeOffersContainer.setOnClickListener(tabClickListener);
        favOffersContainer.setOnClickListener(tabClickListener);
        counterContainer.setOnClickListener(tabClickListener);
        rewardStatusBar.setOnClickListener(tabClickListener);
        upperViewPagerContainer.setOnClickListener(tabClickListener);
        bottomViewPagerContainer.setOnClickListener(tabClickListener);
        rewardEmptyStatusBar.setOnClickListener(tabClickListener);

        appBarLayout = (AppBarLayout) view.findViewById(R.id.appBarLayout);
        // App bar offset changes reach header and margin handling through OfferAppBarListener.
        appBarLayout.addOnOffsetChangedListener(new OfferAppBarListener(this));

        offersViewPager = (ViewPager) view.findViewById(R.id.viewpager_offers);
        offerIndicatorLayout = (LinearLayout) view.findViewById(R.id.ll_offer_indicator);
        indicatorScrollView = (HorizontalScrollView) view.findViewById(R.id.viewPager_indicator_scrollview);

        offerViewPager.addOnPageChangeListener(new TabPagerListener(this));
        offersViewPager.addOnPageChangeListener(new OfferPagerListener(this));

        // The helper receives the fully inflated root after this fragment's own lookups are done.
        offersViewHelper.initViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        offersStore.registerListener(this);
        // The search query and category filter are pushed into SessionStore and the store before
        // the first refresh.
        SessionStore.setSearchQuery(searchQuery);
        SessionStore.setCategoryFilter(categoryFilter);
        offersStore.connectUiToPreferences(searchQuery, categoryFilter, selectedTab);
        // Highlights the tab chosen in onCreate. refreshOffers(false) then builds the tab list and
        // both adapters.
        changeNavigationIndex(selectedTab);
        refreshOffers(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog manager is a singleton, so its dialog is cleared here and reshown in onStart.
        AppInstallDialogManager.getInstance().clearDialog();
        offersStore.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After registration, the places manager's POI list decides whether the near-me tab is
        // shown.
        TriposoPlacesManager.getInstance().register();
        // Every new instance starts on EXPLORE with the featured-collapsed flag false.
        // collapseHeader therefore does nothing until expandHeader has set the flag.
        selectedTab = AppUtils.OfferCategory.EXPLORE;
        SessionStore.setFeaturedCollapsed(false);
    }

    /**
     * Highlights exactly one of the three tabs with an orange background and a visible indicator.
     * Any category other than EXPLORE, NEAR_ME or DATA_PACKS falls through and leaves the tab
     * views as they were.
     */
    protected void changeNavigationIndex(AppUtils.OfferCategory offerCategory) {
        FileLogger.logInfo(LOG_TAG, "changeNavigationIndex: " + offerCategory.toString());
        if (offerCategory == AppUtils.OfferCategory.EXPLORE) {

            currentOffersTab.setBackgroundResource(R.color.orange);
            activeOffersTab.setBackgroundResource(R.color.menu_background);
            favOffersText.setBackgroundResource(R.color.menu_background);
            currentIndicator.setVisibility(View.VISIBLE);
            activeIndicator.setVisibility(View.INVISIBLE);
            favIndicator.setVisibility(View.INVISIBLE);

        } else if (offerCategory == AppUtils.OfferCategory.NEAR_ME) {

            currentOffersTab.setBackgroundResource(R.color.menu_background);
            activeOffersTab.setBackgroundResource(R.color.orange);
            favOffersText.setBackgroundResource(R.color.menu_background);
            currentIndicator.setVisibility(View.INVISIBLE);
            activeIndicator.setVisibility(View.VISIBLE);
            favIndicator.setVisibility(View.INVISIBLE);
        } else if (offerCategory == AppUtils.OfferCategory.DATA_PACKS) {
            currentOffersTab.setBackgroundResource(R.color.menu_background);
            activeOffersTab.setBackgroundResource(R.color.menu_background);
            favOffersText.setBackgroundResource(R.color.orange);
            currentIndicator.setVisibility(View.INVISIBLE);
            activeIndicator.setVisibility(View.INVISIBLE);
            favIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the featured pager in range after the page count changes. With offerCount 3, an index
     * of 5 becomes 0 and an index of 2 stays. With offerCount 0 nothing is touched.
     */
    private void updateCurrentPage() {
        if (offerCount > 0) {
            currentOfferIndex = currentOfferIndex > offerCount - 1 ? 0 : currentOfferIndex;
            offersViewPager.setCurrentItem(currentOfferIndex);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rebuilds the dot row from scratch. It adds one square ImageView per featured page, sized
     * offers_indicator_width with a left margin, then highlights currentOfferIndex. With count 0
     * the row is left empty and nothing is highlighted.
     */
    private void createIndicators(int count) {
        offerIndicatorLayout.removeAllViews();

        if (indicatorTimer != null) {
            indicatorTimer.cancel();
            indicatorTimer = null;
        }
        for (int index = 0; index < count; index++) {
            ImageView indicator = new ImageView(getActivity());
            indicator.setBackgroundResource(R.drawable.ic_about);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.offers_indicator_width),
                    (int) getResources().getDimension(R.dimen.offers_indicator_width));
            lp.setMargins((int) getResources().getDimension(R.dimen.offers_indicator_margin), 0, 0, 0);
            indicator.setLayoutParams(lp);
            offerIndicatorLayout.addView(indicator);
        }
        // Dots start with the ic_about background. highlightIndicator replaces it only when
        // currentOfferIndex is below count, which showOffers ensures by calling updateCurrentPage
        // first.
        highlightIndicator(currentOfferIndex);
    }

    /**
     * Example with five dots and position 2: all five turn white, then dot 2 turns orange. A
     * position of 5 or more leaves every dot unchanged.
     */
    public void highlightIndicator(int position) {
        if (offerIndicatorLayout.getChildCount() > position) {
            for (int index = 0; index < offerIndicatorLayout.getChildCount(); index++) {
                offerIndicatorLayout.getChildAt(index).setBackgroundResource(R.drawable.shape_offers_indicator_white);
            }
            offerIndicatorLayout.getChildAt(position).setBackgroundResource(R.drawable.shape_offers_indicator_orange);
        }
    }

    void scrollToIndicator(int position) {
        Rect rect = new Rect();
        indicatorScrollView.getHitRect(rect);
        // getLocalVisibleRect returns false when no part of the dot is visible. In that case the
        // row scrolls so the dot's left edge sits 200 px from the start: a dot at x 600 scrolls
        // the row to 400. Dots already on screen cause no scroll.
        if (!offerIndicatorLayout.getChildAt(position).getLocalVisibleRect(rect)) {
            View image = offerIndicatorLayout.getChildAt(position);
            int left = (int) image.getX();
            indicatorScrollView.scrollTo(left - 200, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppInstallDialogManager.getInstance().reshowDialog();
        // When the usage permission dialog is not supported on this device, the activity's
        // onResumeExtra is called directly.
        if (!UsagePermissionDialog.isSupported(getActivity())) {
            ((VpnBaseActivity) getActivity()).onResumeExtra();
        }
        offersViewHelper.registerBackgroundTask();
        // The image-loader and reward-claimer registrations are paired with removals in onStop, so
        // their callbacks arrive only while the fragment is started.
        imageLoaderHub.addObserver(this);
        RewardClaimer.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        RewardClaimer.getInstance().removeListener(this);
        imageLoaderHub.deleteObserver(this);
    }

    private void noOp() {
    }

    /**
     * Makes offerViewPager reflect navigationItems and selectedTab. The first call only creates
     * and attaches the adapter, leaving the pager on its default page. Later calls refresh the
     * items and choose a page. When catalogOnly is false, the featured adapter is also created or
     * refiltered, which lets onResult attach it afterwards.
     */
    private void refreshAdapters(boolean catalogOnly) {
        if (offersAdapter == null) {
            offersAdapter = new OffersStatePagerAdapter(getActivity().getSupportFragmentManager());
            offersAdapter.setItems(navigationItems, selectedTab);
            offerViewPager.setAdapter(offersAdapter);
        } else {
            offersAdapter.setItems(navigationItems, selectedTab);
            if (catalogOnly == false) {
                // In filtered mode, if the selected tab has no matches, the selection falls back
                // to EXPLORE, then NEAR_ME, whichever first has offers; otherwise it stays.
                // Example: with tabs [EXPLORE, NEAR_ME], NEAR_ME selected but empty, and 3 EXPLORE
                // offers, selectedTab becomes EXPLORE and page 0 is shown.
                if (!TextUtils.isEmpty(categoryFilter)) { // filtered mode
                    List<CatalogData.Content> offers = offersStore.getOffers(selectedTab);
                    if (offers.size() > 0) {
                        showCurrentPage();
                    } else {
                        if (offersStore.getOffers(AppUtils.OfferCategory.EXPLORE).size() > 0) {
                            selectedTab = AppUtils.OfferCategory.EXPLORE;
                        } else if (offersStore.getOffers(AppUtils.OfferCategory.NEAR_ME).size() > 0) {
                            selectedTab = AppUtils.OfferCategory.NEAR_ME;
                        }
                        int index = navigationItems.indexOf(selectedTab);
                        if (index == -1) {
                            index = 0;
                        }
                        // This branch sets the page directly, without the navigationSwitched check
                        // made in showCurrentPage.
                        offerViewPager.setCurrentItem(index);
                    }
                } else {
                    showCurrentPage();
                }
            } else {
                showCurrentPage();
            }
        }

        if (!catalogOnly) {
            // A new FeaturedOffersAdapter only receives the filter. An existing one is refreshed
            // after its filter changes.
            if (featuredOffersHelper == null) {
                featuredOffersHelper = new FeaturedOffersAdapter(getActivity(), searchQuery);
                featuredOffersHelper.setFilter(searchQuery, selectedTab);
            } else {
                featuredOffersHelper.setFilter(searchQuery, selectedTab);
                featuredOffersHelper.refresh();
            }
        }

    }

    /**
     * After a forced tab switch, page 0 is shown. Otherwise the selected tab's page is shown, or
     * page 0 when the tab has no page.
     */
    private void showCurrentPage() {
        if (navigationSwitched) {
            offerViewPager.setCurrentItem(0);
        } else {
            int index = navigationItems.indexOf(selectedTab);
            offerViewPager.setCurrentItem(index != -1 ? index : 0);
        }
    }

    /**
     * updateNavigationState must run first, because it rebuilds navigationItems and may change
     * selectedTab, and both the empty-state text and refreshAdapters read them. Without a category
     * filter, the blank text describes the selected tab. With a filter, emptyStateShown is cleared
     * and a no-search-results text is used instead.
     */
    public void refreshOffers(boolean catalogOnly) {
        updateNavigationState();
        noOp();
        if (TextUtils.isEmpty(categoryFilter)) {
            String emptyMessage = getEmptyStateMessage(selectedTab, true);
            featureBlankText.setText(emptyMessage);
        } else {
            emptyStateShown = false;
            setNoSearchResultsText(featureBlankText);
        }
        refreshAdapters(catalogOnly);
    }

    @Override
    public void onStatusChanged(boolean success, int tabIndex, int itemIndex, FreewayTypes.PromotionType promotionType, boolean autoSwitch) {
        // Acts only for a successful claim with autoSwitch set. The store is refreshed, the
        // selection moves to ACTIVE, and the pager jumps to its page, or to page 0 when ACTIVE is
        // not in navigationItems. The adapter refresh that follows may set the page again through
        // showCurrentPage.
        if (success && autoSwitch) {
            offersStore.refreshAfterReward();
            selectedTab = AppUtils.OfferCategory.ACTIVE;
            int index = navigationItems.indexOf(selectedTab);
            index = index == -1 ? 0 : index;
            offerViewPager.setCurrentItem(index);
            refreshAdapters(false);
        }
    }

    @Override
    public void onVisibilityChanged(boolean success) {
        AppInstallDialogManager.getInstance().continueDownload(success);
    }

    /**
     * Each action sets the category's visibility flag and shows or hides its tab container. The
     * flags are set on the enum constants, which are shared singletons, and updateNavigationState
     * later reads selectedTab.isVisible() from them. Only SHOW_EXPLORE and SHOW_NEAR_ME append to
     * navigationItems; the data-packs actions change visibility alone.
     */
    private void applyVisibility(VisibilityAction visibilityAction) {
        switch (visibilityAction) {
            case HIDE_DATA_PACKS:
                AppUtils.OfferCategory.DATA_PACKS.setVisible(false);
                favOffersContainer.setVisibility(View.GONE);
                break;
            case HIDE_NEAR_ME:
                AppUtils.OfferCategory.NEAR_ME.setVisible(false);
                activeOffersContainer.setVisibility(View.GONE);
                break;
            case HIDE_EXPLORE:
                AppUtils.OfferCategory.EXPLORE.setVisible(false);
                currentOffersContainer.setVisibility(View.GONE);
                break;
            case SHOW_DATA_PACKS:
                AppUtils.OfferCategory.DATA_PACKS.setVisible(true);
                favOffersContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_NEAR_ME:
                navigationItems.add(AppUtils.OfferCategory.NEAR_ME);
                AppUtils.OfferCategory.NEAR_ME.setVisible(true);
                activeOffersContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_EXPLORE:
                navigationItems.add(AppUtils.OfferCategory.EXPLORE);
                AppUtils.OfferCategory.EXPLORE.setVisible(true);
                currentOffersContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Recomputes the tabs on every refresh, starting from [EXPLORE]. The screen is locked when the
     * first EXPLORE offer is featured; locking shows the grayout and the activity fader and keeps
     * that one-item list, with tab flags left as earlier calls set them.
     */
    private void updateNavigationState() {
        navigationSwitched = false;
        navigationItems.clear();
        navigationItems.add(AppUtils.OfferCategory.EXPLORE);
        FileLogger.logInfo(LOG_TAG, "IS_COUNTRY_SUPPORTED: " + preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_COUNTRY_SUPPORTED, true));
        FileLogger.logInfo(LOG_TAG, "IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE: " + preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true));
        FileLogger.logInfo(LOG_TAG, "IS_REWARD_ENABLED: " + AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name()));

        List<CatalogData.Content> contentList = offersStore.getOffers(AppUtils.OfferCategory.EXPLORE);
        if (contentList.size() != 0 && contentList.get(0).isFeatured()) {
            tabLocked = true;
        } else {
            tabLocked = false;
        }
        ((VpnBaseActivity) getActivity()).setFaderVisible(tabLocked);
        if (tabLocked) {
            grayoutSection.setVisibility(View.VISIBLE);
        } else {
            grayoutSection.setVisibility(View.GONE);
        }
        if (!tabLocked) {
            navigationItems.clear();

            // Unlocked, the list is rebuilt from EXPLORE offers, POIs and MPCC activation.
            // Example: 3 explore offers, no POIs and MPCC off give [EXPLORE], with the near-me and
            // data-packs containers gone.
            applyVisibility((offersStore.getOffers(AppUtils.OfferCategory.EXPLORE).size() > 0) ? VisibilityAction.SHOW_EXPLORE : VisibilityAction.HIDE_EXPLORE);
            applyVisibility((TriposoPlacesManager.getInstance().getPois().size() > 0) ? VisibilityAction.SHOW_NEAR_ME : VisibilityAction.HIDE_NEAR_ME);
            applyVisibility(MpccActivationHandler.getInstance().isMpccActivated() ? VisibilityAction.SHOW_DATA_PACKS : VisibilityAction.HIDE_DATA_PACKS);

        }

        // With a single page, the tab strip is shown only when MPCC is activated. With zero or
        // several pages it is made visible.
        if (navigationItems.size() == 1) {
            if (MpccActivationHandler.getInstance().isMpccActivated()) {
                tabLinearLayout.setVisibility(View.VISIBLE);
            } else {
                tabLinearLayout.setVisibility(View.GONE);
            }
        } else {
            if (tabLinearLayout.getVisibility() == View.GONE) {
                tabLinearLayout.setVisibility(View.VISIBLE);
            }
        }
        // If the selected tab is hidden, the selection flips between EXPLORE and NEAR_ME, and any
        // other tab goes to EXPLORE. Example: NEAR_ME selected with no POIs becomes EXPLORE. The
        // new tab is not rechecked for visibility.
        if (!selectedTab.isVisible()) {
            // navigation has switched because previous tabs are hidden
            navigationSwitched = true;
            selectedTab = selectedTab == AppUtils.OfferCategory.EXPLORE ? AppUtils.OfferCategory.NEAR_ME : AppUtils.OfferCategory.EXPLORE;
            changeNavigationIndex(selectedTab);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lays out the featured header for the given featured count, and does nothing when detached.
     * For the ROAMFREE brand while unlocked, one extra page is added: 4 offers give offerCount 5
     * and five dots. Otherwise offerCount equals offers.
     */
    public void showOffers(int offers, String name) {
        if (getActivity() != null) {
            offerCount = Brand.getBrand() == Brand.BrandType.ROAMFREE && !tabLocked ?
                    offers + 1 : offers;
            if (tabLocked) {
                // While locked, the one-time event is sent. The first-login message is shown when
                // both preferences are true, and each defaults to true. The header is then
                // collapsed and the operator container shown.
                disableWifiForDetection();
                if (preferenceStore.getBoolean(PreferenceStore.PreferenceKey.WAS_REWARD_ONLY_ENABLED, true) &&
                        preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                    noFeaturedOfferText.setText(R.string.feature_message_when_Reward_enable_first_login);
                }
                collapseHeader();

                featuredOperatorContainer.setVisibility(View.VISIBLE);
                featureBlankText.setVisibility(View.GONE);

            } else if (offerCount == 0) {
                // With no featured pages, either the operator container is shown with the header
                // collapsed, or the blank text is shown. The header is expanded only when the
                // store is not refreshing and no name was passed.
                if (emptyStateShown) {
                    collapseHeader();
                    featuredOperatorContainer.setVisibility(View.VISIBLE);
                    featureBlankText.setVisibility(View.GONE);
                } else {
                    featuredOperatorContainer.setVisibility(View.GONE);
                    featureBlankText.setVisibility(View.VISIBLE);
                    if (!offersStore.isRefreshing() && TextUtils.isEmpty(name)) {
                        expandHeader();
                    }
                }
            } else {
                collapseHeader();
                featuredOperatorContainer.setVisibility(View.GONE);
                featureBlankText.setVisibility(View.GONE);
            }
            // The page index is clamped before the dots are built, so the highlight lands on a dot
            // that exists.
            updateCurrentPage();
            createIndicators(offerCount);
        }
    }

    /**
     * Acts only while AppSettings.showNotifications is true: it clears the flag, then dispatches
     * TURN_OFF_WIFI_TO_DETECT_OPERATOR. Later calls do nothing until the flag is set again.
     */
    private void disableWifiForDetection() {
        if (AppSettings.showNotifications) {
            AppSettings.showNotifications = false;
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            tracker.dispatchEvents(MetricsTracker.EventType.TURN_OFF_WIFI_TO_DETECT_OPERATOR);
        }
    }

    private void showNoOffersMessage() {
        // Same one-shot pattern on AppSettings.playSound. The NO_OFFERS_AT_THIS_TIME_MSG event
        // carries mcc and mnc from the first two array entries when the array is non-empty, and
        // the operator name when it is not empty.
        if (AppSettings.playSound) {
            AppSettings.playSound = false;
            String operatorName = Fonts.getNetworkOperatorName(ContextApplication.getContext());
            String mccMncArray[] = Fonts.getMccMnc(ContextApplication.getContext());
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            Map<String, Object> eventProperties = new HashMap<>();
            if (mccMncArray != null && mccMncArray.length > 0) {
                eventProperties.put(MetricsTracker.EventParam.mcc.toString(), mccMncArray[0]);
                eventProperties.put(MetricsTracker.EventParam.mnc.toString(), mccMncArray[1]);
            }
            if (!TextUtils.isEmpty(operatorName)) {
                eventProperties.put(MetricsTracker.EventParam.operatorName.toString(), operatorName);
            }
            tracker.trackEventWithProperties(MetricsTracker.EventType.NO_OFFERS_AT_THIS_TIME_MSG, eventProperties);
        }
    }

    /**
     * The SessionStore featured-collapsed flag is what records here whether the header is expanded.
     * collapseHeader acts only on an expanded-to-collapsed transition, so repeated calls are
     * no-ops.
     */
    private void collapseHeader() {
        if (SessionStore.isFeaturedCollapsed()) {
            // When it acts, the app bar gets a fixed height with scroll behavior, and the activity
            // shadow is hidden.
            setHeaderBehavior(true);
            SessionStore.setFeaturedCollapsed(false);
            ((VpnBaseActivity) getActivity()).setShadowVisible(false);
        }
    }

    /**
     * The counterpart of collapseHeader. It acts only while the flag is false: it sets the flag,
     * gives the app bar zero height with no scrolling, shows the shadow, and resets the connection
     * type and fragment margins as for offset 0.
     */
    private void expandHeader() {
        if (!SessionStore.isFeaturedCollapsed()) {
            setHeaderBehavior(false);
            SessionStore.setFeaturedCollapsed(true);
            ((VpnBaseActivity) getActivity()).setShadowVisible(true);
            FreewayUtils.setConnectionType(0);
            updateOfferMargins(0);

        }
        // Swipe refresh is enabled on every call, whatever appBarState holds.
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * fixed=true uses featured_container_height, lets the upper container scroll away and re-enter
     * collapsed, and adds FlingBehavior. fixed=false sets height 0, no scroll flags and no
     * behavior, so the app bar takes no space and ignores scrolling.
     */
    public void setHeaderBehavior(boolean fixed) {
        AppBarLayout.LayoutParams appBarParams = (AppBarLayout.LayoutParams) upperViewPagerContainer.getLayoutParams();
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

        if (fixed) {
            coordinatorParams.height = getResources().getDimensionPixelSize(R.dimen.featured_container_height);
            appBarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            coordinatorParams.setBehavior(new FlingBehavior());
        } else {
            coordinatorParams.height = 0;
            appBarParams.setScrollFlags(0);
            coordinatorParams.setBehavior(null);
        }
        appBarLayout.setLayoutParams(coordinatorParams);
    }

    private void updateOfferMargins(int offset) {
        // offersAdapter must already exist, created by refreshAdapters. The margin comes from a
        // dimension, or is 40 px when detached; the height comes from computeListHeight(offset).
        int height = computeListHeight(offset);
        final int margin = getActivity() != null ?
                getActivity().getResources().getDimensionPixelSize(R.dimen.no_offer_available_text_margin_left_right) : 40;
        offersAdapter.refreshFragments(height, margin);
    }

    public void setRefreshEnabled(boolean enable) {
        // Example: enable=true while the app bar is COLLAPSED or IDLE still leaves refresh
        // disabled.
        swipeRefreshLayout.setEnabled(appBarState == AppBarState.EXPANDED && enable);
    }

    @Override
    public void onTabLockChanged(boolean enable) {
        setRefreshEnabled(enable);
    }

    @Override
    public void onResult(String name) {
        offersViewHelper.updateVisibility();
        SearchEventTracker.getInstance().attachCampaignIds(name);

        int count = offersStore.getOffers(AppUtils.OfferCategory.EXPLORE).size();
        if (count > 0) {
            offerValueText.setVisibility(View.GONE);
            offerValueText.setText(String.valueOf(count));
        } else {
            offerValueText.setVisibility(View.GONE);
        }

        count = offersStore.getOffers(AppUtils.OfferCategory.NEAR_ME).size();
        if (count > 0) {
            activeOffersCountText.setVisibility(View.GONE);
            activeOffersCountText.setText(String.valueOf(count));
        } else {
            activeOffersCountText.setVisibility(View.GONE);
        }

        refreshOffers(false);
        getView().findViewById(R.id.featueSectionlayout).setVisibility(View.VISIBLE);
        // The featured header is laid out from the FEATURED count. The passed name decides whether
        // the empty state may expand the header.
        showOffers(offersStore.getOffers(AppUtils.OfferCategory.FEATURED).size(), name);
        if (offersViewPager.getAdapter() == null) {
            offersViewPager.setAdapter(featuredOffersHelper);
        }

        // Runs only while unlocked and after the store has loaded. No offers with a single tab
        // sends the no-offers event. Otherwise the first home screen is tracked and the first-load
        // check runs.
        if (!tabLocked && offersStore.isLoaded()) {
            if (!offersStore.hasAnyOffers() && navigationItems.size() == 1) {
                showNoOffersMessage();
            } else {
                trackFirstTimeHomeScreen();

                List<CatalogData.Content> contentList = offersStore.getAllOffers();

                // the dialog is only offered when some claimable offer is not a web offer
                boolean allWebOffers = true;
                if (contentList != null && contentList.size() > 0) {
                    for (CatalogData.Content item : contentList) {
                        if (!item.isWebOffer()) {
                            allWebOffers = false;
                            break;
                        }
                    }
                }

                // On the first load that has a non-web offer, rewards are stopped when active
                // offers exist and the usage dialog is supported. firstLoad is consumed even when
                // there are no active offers.
                if (!allWebOffers && firstLoad) {
                    firstLoad = false;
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
     * Turns raw offsets into three states and calls onStateChanged only on a change. It starts at
     * IDLE, so a first offset of 0 or the full range reports, but a first intermediate offset does
     * not.
     */
    public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {
        private AppBarState state = AppBarState.IDLE;

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Every offset change, including repeats within one state, first updates the
            // connection type and fragment margins. offersAdapter must exist by then.
            FreewayUtils.setConnectionType(verticalOffset);
            updateOfferMargins(verticalOffset);
            if (verticalOffset == 0) {
                if (state != AppBarState.EXPANDED) {
                    onStateChanged(appBarLayout, AppBarState.EXPANDED);
                }
                state = AppBarState.EXPANDED;
            } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                if (state != AppBarState.COLLAPSED) {
                    onStateChanged(appBarLayout, AppBarState.COLLAPSED);
                }
                state = AppBarState.COLLAPSED;
            } else {
                if (state != AppBarState.IDLE) {
                    onStateChanged(appBarLayout, AppBarState.IDLE);
                }
                state = AppBarState.IDLE;
            }
        }

        public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarState state);
    }
}
