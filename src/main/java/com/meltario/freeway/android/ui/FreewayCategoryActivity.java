/*
 * Runs the phone client's home screen. onCreate picks the category fragment by brand, wires the
 * header buttons and the search field to shared listeners, and checks for roaming. It then starts
 * permission requests under code 2000, whose result, granted or denied, shows the startup dialogs;
 * with location prompting off they are also shown directly from onCreate. Incoming intents, from
 * both onCreate and onNewIntent, may open an offer detail screen. onStart registers observers and
 * starts branch sessions, and onStop undoes the registrations. Back presses close the search field
 * first, then an open flyout pane, and only then finish the activity.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AbuseTracker;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ImageLoaderHub;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.OffersStore;
import com.meltario.freeway.android.PermissionManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.WebViewOfferClaimer;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.SearchEventTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.home.tabs.RoamFreeCategoryListFragment;
import com.meltario.freeway.android.offers.CategoryListAdapter;
import com.meltario.freeway.android.ui.everything.FlyoutContainerLayout;
import com.meltario.freeway.android.ui.fragments.OfferCategoryListFragment;
import com.meltario.freeway.android.ui.fragments.OfferPageFragment;
import com.meltario.freeway.android.ui.fragments.PhoneSettingsFragment;
import com.meltario.freeway.android.util.AppRatingHelper;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;
import com.meltario.smb.backgroundtask.AppsOfferNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import com.meltario.freeway.android.R;

/**
 * Main screen: hosts the category grid in R.id.frame_category_grid, the settings fragment, the
 * search field and the flyout panes. It observes imageLoaderHub only between onStart and onStop,
 * and its update callback does nothing.
 */
public class FreewayCategoryActivity extends VpnBaseActivity implements FlyoutContainerLayout.FlyoutStateListener, Observer {

    /**
     * Tag passed to FileLogger so this screen's log lines can be told apart by module and class
     * name.
     */
    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.PHONE_CLIENT, "FreewayCategoryActivity");

    /**
     * Reset to false on every onStart; nothing in this class reads it.
     */
    private boolean isStarted;

    FlyoutContainerLayout flyoutContainer;

    View fader;

    EditText searchEditText;

    ImageView searchButton;
    /**
     * Resolved at construction through Injector, so it is available before onCreate; the observer
     * link itself is made in onStart.
     */
    private ImageLoaderHub imageLoaderHub = Injector.get(ImageLoaderHub.class);

    /**
     * The fragment currently placed in the grid frame; showFragment sets it before committing, so
     * it may not be added yet when other methods reach it.
     */
    OfferPageFragment categoryFragment;
    /**
     * Cleared by isProduction when it closes the right pane.
     */
    boolean rightPaneShowing;
    /**
     * Last visibility passed to onSearchToggled; lets that method act only when the visibility
     * actually changes.
     */
    boolean searchActive;

    private CategoryListAdapter categoryAdapter;
    private View shadowView;
    private BranchManager branchManager;
    private UsagePermissionDialog rewardsPrompt;
    /**
     * An empty query means the "view all" category; otherwise it holds the selected category's
     * name as set by setCategoryDesc.
     */
    private String searchQuery = "";
    private ImageView rightButton;
    private PhoneSettingsFragment settingsFragment;

    /**
     * Created only by setupCategoryDropdown, so it stays null while dropdownEnabled is false.
     */
    ListPopupWindow categoryDropdown;
    private LinearLayout categoryLayout;
    private TextView categoryText;
    private TextView viewAllText;
    /**
     * Never assigned here, so it keeps Java's default of false unless changed elsewhere; it gates
     * the dropdown setup and the dropdown reset in onSearchToggled.
     */
    private boolean dropdownEnabled;

    /**
     * Returned as-is by getRequiredPermissions, so whatever onCreate adds before the permission
     * requests start is what gets requested.
     */
    List<PermissionManager.Permission> permissions = new ArrayList<PermissionManager.Permission>();

    private AdapterView.OnItemClickListener categoryItemClickListener = new CategoryItemClickListener(this);
    private final View.OnClickListener clickListener = new CategoryClickListener(this);
    /**
     * Holds the last dialog built by showConfirmDialog; each call replaces the reference with a
     * new Dialog.
     */
    Dialog confirmDialog = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once; the same flag later decides whether the startup dialogs are shown here or
        // left to the permission callbacks.
        boolean enableLocationManager = AppUtils.isLocationPromptEnabled();

        if (enableLocationManager) {
            permissions.add(PermissionManager.Permission.ACCESS_FINE_LOCATION);
        }

        // The layout must be set before showFragment, because the fragment transaction targets
        // R.id.frame_category_grid inside it.
        setContentView(R.layout.activity_freewaycategory);

        final Brand.BrandType type = Brand.getBrand();
        if (Brand.BrandType.ROAMFREE == type) {
            showFragment(new RoamFreeCategoryListFragment());
        } else {
            showFragment(new OfferCategoryListFragment());
        }// if then else

        FileLogger.logInfo(logTag, "onCreate");

        // Runs before any views are looked up; handleIntent only reads extras and starts
        // activities, so it needs no view references.
        handleIntent(getIntent());

        flyoutContainer = (FlyoutContainerLayout) findViewById(R.id.flyout_container_layout);

        // Looked up by id, so the layout must contain a PhoneSettingsFragment under
        // R.id.settings_fragment; onStart, onActivityResult and forwardNetworkState all
        // dereference it without a null check.
        settingsFragment = (PhoneSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);

        searchEditText = (EditText) findViewById(R.id.et_search);

        rightButton = (ImageView) findViewById(R.id.btn_right);

        ImageView inviteFriendIcon = (ImageView) findViewById(R.id.invite_friend_icon);

        /** Hide Invite a Friend option in Menu for brands Roamfree & Viotech */
        switch (Brand.getBrand()) {
            case ROAMFREE:
            case VIOTECH:
                inviteFriendIcon.setVisibility(View.GONE);
                break;
            default:
                inviteFriendIcon.setVisibility(View.VISIBLE);
                break;
        }// switch


        // reset search on app start
        SearchEventTracker.getInstance().clearSearch();

        shadowView = findViewById(R.id.shadow_view);
        fader = findViewById(R.id.fader);
        fader.setVisibility(View.GONE);

        searchButton = (ImageView) findViewById(R.id.btn_search);

        // All four views share one listener instance, which must tell them apart itself.
        rightButton.setOnClickListener(clickListener);
        fader.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        inviteFriendIcon.setOnClickListener(clickListener);

        // With dropdownEnabled false, categoryText, viewAllText, categoryLayout and
        // categoryAdapter remain null.
        if (dropdownEnabled) {
            setupCategoryDropdown();
        }// if then

        getSupportFragmentManager();

        branchManager = Injector.get(BranchManager.class);

        searchEditText.addTextChangedListener(new CategorySearchWatcher(this));

        // A null NetworkInfo means no active network, so the roaming check is skipped rather than
        // failing.
        final NetworkInfo activeNetworkInfo = ConnectivityUtil.getActiveNetworkInfo(this);
        if (null != activeNetworkInfo) {
            final boolean isNetworkInRoaming = activeNetworkInfo.isRoaming();
            if (isNetworkInRoaming) {
                showRoamingWarning();
            }//if
        }//if

        AppRatingHelper.recordAppLaunch();

        AppSettings.debugMode = true;

        //Only show startup dialogs if location prompts are disabled.
        if (!enableLocationManager) {
            showStartupDialogs();
        }

        trackLaunch();

        AbuseTracker abuseTracker = AbuseTracker.getInstance(ContextApplication.getContext());
        abuseTracker.startCheck();

        // The code 2000 passed here is the one onPermissionsGranted and onPermissionsDenied switch
        // on to run the deferred startup work.
        startPermissionRequests(2000);

        // Pushes the network state known at creation to the settings fragment, which later only
        // gets updates through onNetworkStateChanged.
        forwardNetworkState(this.networkStatus);
    }// onCreate

    /**
     * The cast requires every fragment passed in to be an OfferPageFragment; any other type throws
     * ClassCastException before the transaction starts. replace removes whatever fragment was in
     * the grid frame.
     */
    public void showFragment(final Fragment fragment) {
        categoryFragment = (OfferPageFragment) fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frame_category_grid, fragment);
        fragmentTransaction.commit();
    }// showFragment

    @Override
    protected void onPermissionsGranted(final int requestCode) {
        // Only 1005 and 2000 are handled; other request codes fall through with no action.
        switch (requestCode) {
            case 1005:
                // The fragment is told only when the activity is still valid and the fragment is
                // attached. It receives the current storage permission state, so the grant and
                // deny paths both pass whatever the state now is.
                if (!AppUtils.isActivityInvalid(this) && null != categoryFragment && categoryFragment.isAdded()) {
                    categoryFragment.onVisibilityChanged(PermissionManager.Permission.WRITE_EXTERNAL_STORAGE.isStateGranted());
                }// if then
                break;
            case 2000:
                // Location-dependent setup runs first, then the startup dialogs, then a config
                // refresh. A denial of request 2000 skips the location setup and the refresh and
                // only shows the dialogs.
                applyPerAppSettings();
                showStartupDialogs();

                appConfig.refreshNow();
                break;
        }// switch
    }// onPermissionsGranted

    @Override
    protected void onPermissionsDenied(final int requestCode) {
        switch (requestCode) {
            case 1005:
                if (!AppUtils.isActivityInvalid(this) && null != categoryFragment && categoryFragment.isAdded()) {
                    categoryFragment.onVisibilityChanged(PermissionManager.Permission.WRITE_EXTERNAL_STORAGE.isStateGranted());
                }//if then
                break;
            case 2000:
                showStartupDialogs();
                break;
        }//switch
    }//onPermissionsDenied

    @Override
    protected List<PermissionManager.Permission> getRequiredPermissions() {
        return permissions;
    }// getRequiredPermissions

    private void applyPerAppSettings() {
        // Does nothing unless fine location is granted, so a partial grant under code 2000 leaves
        // location settings untouched.
        if (PermissionManager.Permission.ACCESS_FINE_LOCATION.isStateGranted()) {
            featureFlags.requestLocationSettings();
            featureFlags.isRunning();
            featureFlags.getLastLocation();
        }//if
    }// applyPerAppSettings

    /**
     * Shows application dialogs
     */
    private void showStartupDialogs() {

        // The preference defaults to true when unset, so on a fresh install, before the first-time
        // flag is cleared, the root warning is skipped even if the device check passes.
        if (AppUtils.isDeviceCheckPassed() && !settings2
                .getBoolean(PreferenceStore.PreferenceKey.IS_FIRST_TIME_ON_HOME_SCREEN, true)) {
                setVpnMetadata();
        }//if then

        // Shown whether or not the root warning branch ran.
        showNewUserBonus();
    }//showStartupDialogs

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }// onNewIntent

    private void handleIntent(final Intent intent) {

        if (null != intent) {
            // campaignId defaults to 0 and must be positive to act, so an intent without the
            // extra, or with a zero or negative id, is ignored.
            int campaignId = intent.getIntExtra("campaignId", 0);
            boolean isReward = intent.getBooleanExtra("isReward", false);
            final boolean isDetailShowing;

            final String from = intent.getStringExtra("from");

            // Both a positive id and a non-empty "from" are required; for example, campaignId 42
            // with no "from" extra does nothing.
            if (campaignId > 0 && !TextUtils.isEmpty(from)) {

                CatalogData.Content content = null;
                boolean isTrack = false;
                // NOTIFICATION lookups use the isReward flag from the intent, while
                // OFFER_LINK_NOTIFICATION searches any campaign and takes isReward from the found
                // content. Any other "from" value leaves content null, so no detail screen opens
                // and nothing is tracked.
                if (from.equalsIgnoreCase(AppUtils.OfferCategory.NOTIFICATION.toString())) {
                    content = appConfig.findCampaignById(campaignId, isReward, false);
                } else if (from.equalsIgnoreCase(AppUtils.OfferCategory.OFFER_LINK_NOTIFICATION.toString())) {
                    content = appConfig.findCampaignByIdAny(campaignId);
                    isTrack = true;
                    if (content != null) {
                        isReward = content.isReward();
                    }//if
                }// if then

                // The detail screen opens only when a campaign was found and the catalog is ready;
                // a found campaign with an unready catalog counts as not shown.
                isDetailShowing = content != null && appConfig.isCatalogReady();

                if (isDetailShowing) {
                    Intent detailIntent = new Intent(this, OffersAndRewardDetailActivity.class);
                    detailIntent.putExtra("campaignId", campaignId);
                    detailIntent.putExtra("from", from);
                    detailIntent.putExtra("isReward", isReward);
                    startActivity(detailIntent);
                }// if then

                // Only offer-link taps are tracked, and they are tracked whether or not the offer
                // was found.
                if (isTrack) {
                    /** record the tapped offer link and whether its offer was found */
                    trackOfferLink(campaignId, isDetailShowing);
                }//if
            }// if then
        }// if then
    }// handleIntent

    private void trackOfferLink(final int campaignId, final boolean isDetailOpen) {
        final MetricsTracker tracker = Injector.get(MetricsTracker.class);
        final Map<String, Object> parameters = new HashMap<String, Object>();
        // The campaign id is recorded with whether the detail screen was opened, letting links to
        // missing or not-yet-loaded offers be told apart.
        parameters.put(MetricsTracker.EventParam.campaignId.toString(), campaignId);
        parameters.put(MetricsTracker.EventParam.isOfferFound.toString(), isDetailOpen);
        tracker.trackEventInternal(MetricsTracker.EventType.OFFER_LINK, parameters, TrackingOptions.Provider.All);
    }//trackOfferLink

    private void setupCategoryDropdown() {

        categoryText = (TextView) findViewById(R.id.tv_category);
        categoryText.setTypeface(Fonts.fontCondensed);

        viewAllText = (TextView) findViewById(R.id.tv_viewalloffers);
        viewAllText.setTypeface(Fonts.fontLight);

        categoryLayout = (LinearLayout) findViewById(R.id.ll_category);
        categoryLayout.setOnClickListener(clickListener);
        categoryDropdown = new ListPopupWindow(this);
        // getDimension returns a float in pixels; the cast truncates it to an int width.
        categoryDropdown.setWidth((int) getResources().getDimension(R.dimen.category_dropdown_item_width));
        categoryDropdown.setAnchorView(categoryLayout);

        // The adapter is built from the categories OffersStore holds at setup time, so categories
        // loaded later are not picked up unless the adapter is refreshed elsewhere.
        categoryAdapter = new CategoryListAdapter(getApplicationContext(), OffersStore.getInstance().getCategories());
        categoryDropdown.setAdapter(categoryAdapter);
        categoryDropdown.setOnItemClickListener(categoryItemClickListener);
    }// setupCategoryDropdown

    private void trackLaunch() {
        // The launch event is sent only when the intent is not from the launcher, carries a
        // non-empty "from", and that "from" is not NOTIFICATION. For example, from="NOTIFICATION"
        // skips tracking, while from="widget" without from_launcher records it.
        if (null != getIntent() && !getIntent().getBooleanExtra("from_launcher", false)
                && !TextUtils.isEmpty(getIntent().getStringExtra("from"))
                && !getIntent().getStringExtra("from")
                .equalsIgnoreCase(AppUtils.OfferCategory.NOTIFICATION.toString())) {


            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            Map<String, Object> params = new HashMap<String, Object>();
            // A missing advertising id or device id is sent as an empty string instead of null.
            params.put(MetricsTracker.EventParam.advertiserId.toString(),
                    null != AppUtils.getAdvertisingIdCached() ? AppUtils.getAdvertisingIdCached() : "");
            final String imei = AppUtils.getDeviceId(this.getApplicationContext());
            params.put(MetricsTracker.EventParam.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
            tracker.trackEventInternal(MetricsTracker.EventType.FREEWAY_LAUNCH, params, TrackingOptions.Provider.Freeway);
        }
    }//trackLaunch

    private void showNewUserBonus() {
        // An empty or missing message means no bonus dialog is shown.
        String newUserBonusMessage = settings2
                .getString(PreferenceStore.PreferenceKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, true);
        if (!TextUtils.isEmpty(newUserBonusMessage)) {
            String title = getString(R.string.dialog_fisrt_time_register_bonus_message_title);
            // 525 identifies the dialog to dialogManager.
            dialogManager.showOkDialog(title, newUserBonusMessage, 525,
                    new BonusMessageClickListener(this));
        }//if
    }//showNewUserBonus

    @Override
    public void onStart() {
        super.onStart();

        isStarted = false;
        // Forces a new layout pass of the flyout container each time the activity becomes visible.
        flyoutContainer.requestLayout();

        settingsFragment.refreshAccountState();
        // Paired with deleteObserver in onStop; adding again after a stop/start cycle relies on
        // Observable ignoring an observer that is already registered.
        imageLoaderHub.addObserver(this);
        featureFlags.setActivity(this);
        Injector.get(AppsOfferNotificationManager.class).clearNewOffers();
        StartupHelper.runStartupTasks();

        branchManager.initSessionFromIntent(this);
        branchManager.startSession();

        // A pending check exists only when the prompt has been created and reports that the user
        // went to system settings from it.
        if (null != rewardsPrompt && rewardsPrompt.isSettingsOpened()) { //if there is a pending usage check
            rewardsPrompt.reset(); //resume it...

            final boolean isCheckSupported = UsagePermissionDialog.isSupported(this);

            final MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
            rewardsPrompt.reportUsageAccess(metricsTracker, !isCheckSupported); //if the check isn't supported, track its failure.

            // Inside this branch hasActiveCampaigns() has just returned true, so settingsOpened is
            // set from a second call to the same method.
            if (isCheckSupported && appConfig.hasActiveCampaigns()) { //otherwise, save the state of checking the permission
                rewardsPrompt.settingsOpened = appConfig.hasActiveCampaigns();
            }// if then
        }//if

    }// onStart();

    @Override
    public void onStop() {
        // The observer is removed before super.onStop so no update arrives while the activity is
        // stopping.
        imageLoaderHub.deleteObserver(this);
        flyoutContainer.removeStateListener(this);
        super.onStop();
        featureFlags.clearActivity(this);

        // dialogManager is null-checked here even though other methods use it directly; dialog 539
        // is dismissed on stop if it is open.
        if (null != dialogManager && dialogManager.isDialogShowing(539)) {
            dialogManager.dismissDialog(539);
        }//if

    }//onStop()

    /**
     * Sets the category description on the right side of selected category drop down.
     *
     * @param pos selected item of category drop down.
     */
    final void setCategoryDesc(final int pos) {
        List<CatalogData.Category> categoryList = OffersStore.getInstance().getCategories();
        // A null or empty category list resets everything to the "view all" state at position 0,
        // whatever pos was passed.
        if (null != categoryList && categoryList.size() > 0) {
            // Position 0 is the "view all" entry. Any other pos is read from the list, so pos must
            // be smaller than its size. For pos 2, the label and searchQuery both become the name
            // of category 2, and the fragment filters by it.
            if (pos == 0) {
                viewAllText.setText(getResources().getString(R.string.view_all_text));
            } else {
                viewAllText.setText(categoryList.get(pos).getName());
            }// if then
            searchQuery = pos == 0 ? "" : categoryList.get(pos).getName();
            categoryFragment.setSearchQuery(searchQuery);
            categoryAdapter.setSelectedPosition(pos);
        } else {
            viewAllText.setText(getResources().getString(R.string.view_all_text));
            searchQuery = "";
            categoryFragment.setSearchQuery(searchQuery);
            categoryAdapter.setSelectedPosition(0);
        }// if then else
        // Refreshes the dropdown so the adapter's new selected position is redrawn.
        categoryAdapter.notifyDataSetChanged();
    }// setCategoryDesc

    final void resetSearchAfterDelay() {
        // The keyboard is hidden at once; the search reset itself runs later.
        hideKeyboard();

        // Delay action by 100ms
        final Handler handler = new Handler();
        // The Handler binds to the calling thread's looper, so this must run on a thread with a
        // looper, normally the main thread.
        handler.postDelayed(new ClearSearchRunnable(this), 100);
    }// resetSearchAfterDelay

    @Override
    public void onDestroy() {
        super.onDestroy();
        featureFlags.refresh();
        WebViewOfferClaimer.getInstance().release();
    }// onDestroy

    @Override
    public void onBackPressed() {
        // When the search field is open, back only closes it, clears the filter and text, and
        // restores the search icon; it does not close panes or finish.
        if (searchEditText.getVisibility() == View.VISIBLE) {
            searchButton.setImageResource(R.drawable.search_icon);
            searchEditText.setVisibility(View.GONE);
            categoryFragment.setCategoryFilter("");
            searchEditText.setText("");
        } else {
            // isProduction closes an open flyout pane and returns true. The activity finishes only
            // when no pane was open, after setting the notification-dialog flag.
            if (!isProduction()) {
                AppUtils.AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
                finish();
            }//if then
        }//if then else
    }// onBackPressed

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1004:
                // The account state is refreshed only when the result is OK and an auth token was
                // stored; otherwise nothing changes.
                if (resultCode == RESULT_OK) {
                    String userAuthToken = settings2
                            .getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);
                    if (!TextUtils.isEmpty(userAuthToken)) {
                        settingsFragment.refreshAccountState();
                    }
                }//if else then
                break;
            case 10002:
                // Code 10002 asks for location settings again whatever the result code is.
                featureFlags.requestLocationSettings();
                break;
        }// switch

        // results of request code 64206 are not forwarded to the fragment
        if (requestCode != 64206 && null != categoryFragment) {
            categoryFragment.onActivityResult(requestCode, resultCode, data);
        }// if then
    }// onActivityResult

    /**
     * Closes an opened flyout pane; returns true if one was open.
     */
    public boolean isProduction() {
        // Returns false when the container is missing or neither pane is open, which lets
        // onBackPressed finish the activity.
        if (flyoutContainer != null) {
            FlyoutContainerLayout.FlyoutState state = flyoutContainer.getFlyoutState();

            if (state == FlyoutContainerLayout.FlyoutState.LEFT_PANE_OPENED) {
                // MOVE_LEFT_PANE is used to close the open left pane, and MOVE_RIGHT_PANE to close
                // the right one.
                flyoutContainer.movePane(FlyoutContainerLayout.PaneMove.MOVE_LEFT_PANE);
                return true;
            } else if (state == FlyoutContainerLayout.FlyoutState.RIGHT_PANE_OPENED) {
                rightPaneShowing = false;
                // Closing the right pane also hides the fader and clears rightPaneShowing, keeping
                // those two in step with the pane.
                fader.setVisibility(View.GONE);
                flyoutContainer.movePane(FlyoutContainerLayout.PaneMove.MOVE_RIGHT_PANE);
                return true;
            }//if
        }//if

        return false;
    }//isProduction

    @Override
    public void update(final Observable observable, final Object data) {

    }// update

    @Override
    public void onChanged() {

    }// onChanged

    @Override
    public void onStateChanged(final FlyoutContainerLayout.FlyoutState state) {

        // The keyboard is hidden on every state except a fully opened pane, such as while panes
        // move or after they close.
        if ((state != FlyoutContainerLayout.FlyoutState.LEFT_PANE_OPENED && state != FlyoutContainerLayout.FlyoutState.RIGHT_PANE_OPENED)) {
            hideKeyboard();
        }//if
    }// onFlyoutStateChanged

    @Override
    public void showConfirmDialog(final Intent vpnIntent, final Activity context, final int requestCode) {
        // Built on the supplied Activity rather than on this one, so it is tied to that activity's
        // window.
        confirmDialog = new Dialog(context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_confirm_vpn_connect);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Not cancelable by back or by touching outside, so only the OK and cancel buttons can end
        // it.
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);

        //initialize the layout
        TextView tvVpnConnectHeader = (TextView) confirmDialog.findViewById(R.id.tv_vpn_connect_header);
        TextView tvConnectVpnMessage = (TextView) confirmDialog.findViewById(R.id.tv_connect_vpn_message);
        Button btnOk = (Button) confirmDialog.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) confirmDialog.findViewById(R.id.btn_cancel);

        //set font style
        tvVpnConnectHeader.setTypeface(Fonts.fontLight);
        tvConnectVpnMessage.setTypeface(Fonts.fontLight);
        btnOk.setTypeface(Fonts.fontMedium);
        btnCancel.setTypeface(Fonts.fontMedium);

        // The OK listener gets the target activity and the VPN intent, so the intent is started
        // only after the user confirms.
        btnOk.setOnClickListener(new StartActivityClickListener(this, context, vpnIntent));
        btnCancel.setOnClickListener(new DismissClickListener(this));

        confirmDialog.show();
    }//showVpnConfirmDialog

    @Override
    protected void onNetworkStatusChanged(final NetworkStateListener.NetworkStateEvent networkState) {
        // The warning needs three things: the new state is connected, its type differs from the
        // current networkStatus, and it is roaming. The comparison uses networkStatus as it stands
        // before the super call.
        if (networkState.getState() == ConnectivityUtil.ConnectionState.CONNECTED
                && networkStatus.getType() != networkState.getType() && networkState.isRoaming()) {
            showRoamingWarning();
        }//if
        super.onNetworkStatusChanged(networkState);
    }//onNetworkStatusChanged

    private void showRoamingWarning() {

        // Roamfree builds skip the toast, but the error is reported for every brand.
        if (!Brand.isRoamfree()) {
            showRoamingToast();
        }//if

        // report Freeway error
        ErrorReporter.getInstance().reportError(R.string.roaming_toast_msg,
                R.string.error_cause_network_in_roaming_state);
    }//showRoamingWarning

    private void showRoamingToast() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final int TOAST_LAYOUT_ROOT = R.layout.roaming_custom_toast;
        // Inflated without a parent, since the toast supplies its own window.
        View layout = inflater.inflate(TOAST_LAYOUT_ROOT, null, false);

        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        // FILL_HORIZONTAL stretches the toast across the screen width, with zero offsets.
        toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setView(layout);
        toast.show();
    }// showRoamingToast

    @Override
    public void onResumeExtra() {
        // The prompt is created lazily on the first call and reused afterwards, which keeps its
        // settingsOpened state for onStart to check.
        if (null == rewardsPrompt) {
            rewardsPrompt = UsagePermissionDialog.create(this);
        }// if then

        rewardsPrompt.show();
    }// onResumeExtra()

    @Override
    public void stopRewards() {
        // Safe to call before onResumeExtra; with no prompt created yet, nothing happens.
        if (null != rewardsPrompt) {
            rewardsPrompt.dismiss();
        }//if then
    }// stopRewards()

    @Override
    public void clearSearch() {
        // Clears the text only; the field's visibility and the search icon are left as they are.
        searchEditText.setText("");
    }// clearSearch

    @Override
    public void setShadowVisible(boolean isVisible) {
        if (isVisible) {
            shadowView.setVisibility(View.VISIBLE);
        } else {
            shadowView.setVisibility(View.GONE);
        }//if then else
    }// setShadowVisible

    @Override
    public void onSearchToggled(final boolean isVisible) {

        // Repeated calls with the same visibility are ignored. A null search field, before
        // onCreate has found it, also makes this a no-op.
        if (null != searchEditText && searchActive != isVisible) {
            searchActive = isVisible;
            if (searchActive) {
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    resetSearchAfterDelay();
                }// if then
                // dropdownEnabled is checked first, so categoryAdapter, which exists only after
                // setupCategoryDropdown, is touched only when the dropdown was set up.
                if (dropdownEnabled && categoryAdapter.getSelectedPosition() != 0) {
                    // reset to view all
                    viewAllText.setText(getResources().getString(R.string.view_all_text));
                    categoryFragment.setSearchQuery("");
                    categoryDropdown.setSelection(0);
                    categoryAdapter.setSelectedPosition(0);
                    categoryAdapter.notifyDataSetChanged();
                }//if then
            }//if then
        }// if then
    }// onSearchToggled

    @Override
    public void setFaderVisible(final boolean isFaderOn) {
        // Forwarded to the category fragment as a tab lock change; skipped when no fragment has
        // been shown yet.
        if (null != categoryFragment) {
            categoryFragment.onTabLockChanged(isFaderOn);
        }// if then
    }// setFaderVisible

    public void setVpnMetadata() {

        AppUtils.showRootDeviceWarning(dialogManager);
    }//setVpnMetadata

    @Override
    public void onNetworkStateChanged(final Intent intent, final NetworkStateListener.NetworkStateEvent networkStateEvent) {
        super.onNetworkStateChanged(intent, networkStateEvent);
        forwardNetworkState(networkStateEvent);
    }// onIntentNetworkState

    private void forwardNetworkState(final NetworkStateListener.NetworkStateEvent networkStateEvent) {

        // Only Roamfree builds pass network state to the settings fragment; other brands ignore it
        // here.
        if (Brand.isRoamfree()) {
            settingsFragment.onNetworkStateChanged(networkStateEvent);
        }//if then
    }// forwardNetworkState
}// FreewayCategoryActivity
