/*
 * Shows the detail screen for one catalog entry and lets the user claim a reward, buy an in-app
 * offer, open the offer's app or toggle it as a favorite. The entry is chosen by the campaignId
 * and isReward intent extras. onCreate binds the views, registers catalog, claim and favorite
 * listeners, and starts billing when Play services are available. Each onResume reloads the entry
 * into the shared campaign field, and refreshOfferView then picks one of several layouts from its
 * type and state. Claims go startClaim, then requestClaim, and the server result lands in
 * onClaimSuccess. Purchases go onPurchaseResult, then verifyPurchase, then onPurchaseVerified,
 * reading the productId, price and isRecurring values that OfferListAdapter copies from the
 * selected product row.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.ConnectivityUtil;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.EnvironmentMode;
import com.meltario.freeway.android.FavoriteAppsManager;
import com.meltario.freeway.android.FavoriteQueue;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.OfferManager;
import com.meltario.freeway.android.PendingClaimTracker;
import com.meltario.freeway.android.PermissionManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.billing.Purchase;
import com.meltario.freeway.android.billing.PurchaseHandler;
import com.meltario.freeway.android.billing.PurchaseListener;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.offers.AppIconGridAdapter;
import com.meltario.freeway.android.offers.CategoryAppAdapter;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.R;
import com.meltario.freeway.customviews.AnimatedImageView;
import com.meltario.freeway.customviews.ExpandableGridView;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives favorite results through FavoriteQueue.ResultListener and billing results through
 * PurchaseListener. Nearly every method reads the campaign field. It stays null until onResume
 * finds the entry, so code that runs before that, or after a failed lookup, must not rely on it.
 */
public class OffersAndRewardDetailActivity extends BaseActivity implements FavoriteQueue.ResultListener, PurchaseListener {

    /**
     * Log tag built by LogTags for the common UI module. FileLogger calls in the claim and
     * purchase paths write under it.
     */
    protected static final String TAG4 = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "OffersAndRewardDetailActivity");
    /**
     * Column count for the category RecyclerView grid built in setupCategoryGrid, so contained
     * apps are laid out two per row.
     */
    private static final int OFFER_CATEGORY_COLUMNS = 2;
    private ImageButton backButton;
    private TextView rewardTitleView;
    private TextView offerDetailText;
    private TextView subsOfferValue;
    private TextView datePurchasedValue;
    private TextView subsStatusValue;
    TextView hideShowAppList;
    private TextView offerRewardName;
    private TextView descriptionText;
    private TextView categoryNameText;
    private TextView infoText;
    private TextView descriptionTv;
    private TextView descriptionDetailText;
    private TextView chooseOfferText;
    private TextView expireDateText;
    /**
     * Obtained from Injector in onCreate. purchaseListener is registered on it only when the
     * screen was opened for a non-reward entry, and onDestroy removes it again.
     */
    OfferManager rewardsManager;

    private FavoriteAppsManager favoriteAppsManager;

    /**
     * Catalog id from the campaignId extra, defaulting to 0 when the extra is absent. onResume
     * passes it to findCampaignById, and onClaimSuccess logs it.
     */
    int campaignId;
    /**
     * Current catalog entry. onResume replaces it only when a lookup succeeds, and
     * onPurchaseVerified and onClaimSuccess mutate it in place before the catalog observers
     * refresh the view.
     */
    CatalogData.Content campaign;
    private AnimatedImageView offerImage;

    private LinearLayout descriptionContainer;
    private LinearLayout statusContainer;
    private LinearLayout subscriptionDetailContainer;
    private LinearLayout arrowContainer;
    private LinearLayout buttonIconContainer;
    private RelativeLayout directionContainer;
    private RelativeLayout usedMbDetailsContainer;
    ExpandableGridView iconGridView;
    RecyclerView categoryRecycler;
    private RelativeLayout offersTextContainer;
    ListView offerListView;

    /**
     * Fetched in onCreate whether or not Play services are available, so onDestroy can always
     * remove the listener and dispose it.
     */
    PurchaseHandler billingHelper;
    /**
     * productId, price and isRecurring hold the product row the user has selected, copied in
     * OfferListAdapter.getView. The purchase tracking methods read them, and several pass price to
     * Double.parseDouble, so it must hold numeric text by then.
     */
    String productId;
    String price;
    private TextView usageText;
    private TextView endDateDetailText;
    private LinearLayout subscriptionHeader;
    private RelativeLayout offerContainer;
    private View infoSeparator;
    private TextView useDurationText;
    private RelativeLayout directionContainerRl;
    private TextView directionText;
    TextView directionTextNew;
    ImageView blackImage;
    private LinearLayout sponsoredByContainer;
    /**
     * HTML of the campaign's action text, parsed once per refresh and then set on up to three text
     * views so they show identical content.
     */
    private Spanned descriptionSpanned;
    private TextView sponsoredByText;
    private TextView sponsoredCompanyName;
    private TextView statusInfoText;
    private TextView carrierPolicyText;
    private TextView openAppText;
    private ImageView sponsoredImage;
    private TextView dateText;
    private TextView freeAmountText;
    private MetricsTracker analyticsTracker;
    private TextView statusTextView;
    private TextView startDateText;
    private TextView installedAppName;
    private TextView installedAppCompleteText;
    private TextView usedMbText;
    private TextView completeTextForUse;
    private TextView endDateText;
    private TextView descriptionTvNew;
    TextView descriptionDetailTextNew;
    private ImageView blackRightCheckImage;
    private ImageView completeImageForUsage;
    private ImageView completeImageForEndDate;
    ImageView orangeImage;
    private LinearLayout statusDirectionFirst;
    private LinearLayout statusDirectionSecond;
    ImageView hideAppIcon;
    private LinearLayout arrowContainerDirection;
    private LinearLayout appListTextContainer;
    private ImageView overpassIcon;
    private RelativeLayout perAppTextContainer;
    private TextView dataFreeAccessText;
    /**
     * Value of the from extra. A non-empty value triggers the one-time detail analytics event, and
     * it is compared case-insensitively with the upcoming offer category to hide the claim button.
     */
    private String fromLocation;

    /**
     * Created lazily the first time a usage-permission prompt is needed. onResume checks
     * isSettingsOpened on it to report the outcome after the user comes back from system settings.
     */
    UsagePermissionDialog permissionHelper;

    Button claimButton;
    private ImageView shareButton;

    private ImageView descriptionIcon;
    private ImageButton favoriteButton;

    OfferManager.OfferCategory offerCategory = OfferManager.OfferCategory.CURRENT;
    boolean isReward = false;
    /**
     * Initialised with the instance, before onCreate runs, so the observer registration in
     * onCreate can use it directly.
     */
    CatalogManager campaignStore = Injector.get(CatalogManager.class);
    /**
     * Server time read from preferences in bindOfferText before it formats the end time.
     */
    private long serverTimeMillis = 0;
    /**
     * Stops onResume from sending the CAMPAIGN_DETAIL event more than once per activity instance,
     * although onResume runs on every return to the screen.
     */
    boolean detailTracked = false;
    /**
     * Billing type of the selected product, copied from its recurring flag by the list adapter.
     * Tracking maps turn it into RECURRING or ONE_TIME.
     */
    boolean isRecurring = false;
    /**
     * Set from campaign.isEligible on every refreshOfferView.
     */
    boolean isActiveSubscription = false;
    /**
     * Index into campaign.getProducts() of the chosen product. The adapter checks the radio button
     * of the row with this index, and it copies that row's values into productId, price and
     * isRecurring.
     */
    int selectedOfferIndex = 0;

    /**
     * Notified of claim events by OfferManager. It is registered only for non-reward entries, in
     * onCreate.
     */
    private Observables.ValueObserver<OfferManager.OfferClaimEvent> purchaseListener = new OfferStatusCallback(this);
    /**
     * Item click handler shared by every icon grid that setupIconGrid configures.
     */
    private AdapterView.OnItemClickListener itemClickListener = new OfferItemClickListener(this);
    float touchDownX = 0.0F;
    float touchDownY = 0.0F;
    /**
     * Single click handler attached to most tappable views in onCreate, so it has to tell them
     * apart by the view it receives.
     */
    private View.OnClickListener clickListener = new OfferActionClickListener(this);
    /**
     * Observer on the catalog state holder. It is added in onCreate and removed in onDestroy only
     * for a loaded non-reward entry.
     */
    private Observables.ValueObserver<CatalogManager.CatalogState> campaignListener = new OfferUpdateCallback(this);

    /**
     * Shows the usage-permission dialog only when UsagePermissionDialog.isSupported says so. The
     * helper is created on first use and reused afterwards, so its settings-opened flag survives
     * for the check in onResume.
     */
    final void isProduction() {
        if (UsagePermissionDialog.isSupported(OffersAndRewardDetailActivity.this)) {
            if (permissionHelper == null) {
                permissionHelper = new UsagePermissionDialog(this);
            }
            permissionHelper.show();
        }
    }

    /**
     * Creates the screen. Views are looked up and given click listeners, managers come from
     * Injector, and observers are registered. onResumeExtra applies fonts last, and the campaign
     * itself is not loaded until onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offer_and_reward_detail_activity);

        billingHelper = (PurchaseHandler) Injector.get(PurchaseHandler.class);
        // Billing is started only when Play services are present. Without them no purchase
        // listener is added, but billingHelper is still set for onDestroy.
        if (AppUtils.isPlayServicesAvailable()) setupBilling();

        fromLocation = getIntent().getStringExtra("from");
        statusTextView = (TextView) findViewById(R.id.status_text_view_2);
        startDateText = (TextView) findViewById(R.id.start_date);
        installedAppName = (TextView) findViewById(R.id.insalled_app_name);
        installedAppCompleteText = (TextView) findViewById(R.id.installed_app_complete_text);
        usedMbText = (TextView) findViewById(R.id.used_mb);
        completeTextForUse = (TextView) findViewById(R.id.complete_text_for_use);
        endDateText = (TextView) findViewById(R.id.end_date);
        descriptionTvNew = (TextView) findViewById(R.id.description_tv_new);
        endDateDetailText = (TextView) findViewById(R.id.enddate_detail_text);
        descriptionDetailTextNew = (TextView) findViewById(R.id.description_detail_text_new);
        offerDetailText = (TextView) findViewById(R.id.offer_detail_text);
        subsOfferValue = (TextView) findViewById(R.id.subs_offer_value);
        datePurchasedValue = (TextView) findViewById(R.id.date_purchased_value);
        subsStatusValue = (TextView) findViewById(R.id.subs_status_value);
        openAppText = (TextView) findViewById(R.id.open_app_text);
        freeAmountText = (TextView) findViewById(R.id.free_amount_tv);
        blackRightCheckImage = (ImageView) findViewById(R.id.black_right_check_image);

        completeImageForUsage = (ImageView) findViewById(R.id.complete_image_for_usage);
        completeImageForEndDate = (ImageView) findViewById(R.id.complete_image_for_end_date);
        orangeImage = (ImageView) findViewById(R.id.orage_image);
        statusDirectionFirst = (LinearLayout) findViewById(R.id.status_direction_container_first);
        statusDirectionSecond = (LinearLayout) findViewById(R.id.status_direction_container_second);
        directionContainer = (RelativeLayout) findViewById(R.id.direction_container);
        usedMbDetailsContainer=(RelativeLayout) findViewById(R.id.used_mb_details_container);
        arrowContainer = (LinearLayout) findViewById(R.id.arrow_container);
        offersTextContainer = (RelativeLayout) findViewById(R.id.offers_text_RL);
        chooseOfferText = (TextView) findViewById(R.id.choose_offer_text);
        offerListView = (ListView) findViewById(R.id.Offer_list);
        buttonIconContainer = (LinearLayout) findViewById(R.id.button_icon_gridview_ll); 
        subscriptionHeader = (LinearLayout) findViewById(R.id.subscription_detail_header);
        offerContainer = (RelativeLayout) findViewById(R.id.offer_container);
        infoSeparator = (View) findViewById(R.id.info_text_seperator);
        useDurationText = (TextView) findViewById(R.id.use_and_duration_tv);
        overpassIcon = (ImageView) findViewById(R.id.overpass_icon);

        // This and the other containers below share clickListener, which handles expanding
        // sections and the claim, share and favorite actions.
        arrowContainer.setOnClickListener(clickListener);

		//get detail campaign id and isReward flag from intent extras
	    campaignId = getIntent().getIntExtra("campaignId", 0);
	    // Selects which catalog list findCampaignById searches. It also decides whether the
	    // claim-event listener is registered a few lines below.
	    isReward = getIntent().getBooleanExtra("isReward", false);

		//get manager objects from injector
		analyticsTracker = Injector.get(MetricsTracker.class);

        sponsoredByText = (TextView) findViewById(R.id.gen_sponsored_by_tv);
        sponsoredCompanyName = (TextView) findViewById(R.id.gen_sponsored_company_name);
        sponsoredImage = (ImageView) findViewById(R.id.gen_sponsored_image);
        iconGridView = (ExpandableGridView) findViewById(R.id.gridview);
        categoryRecycler = (RecyclerView) findViewById(R.id.offer_reward_categoryname_recyclerview);
        sponsoredByContainer = (LinearLayout) findViewById(R.id.gen_sponsored_by_container);
        descriptionContainer = (LinearLayout) findViewById(R.id.description_container);
        statusContainer = (LinearLayout) findViewById(R.id.status_container);
        subscriptionDetailContainer = (LinearLayout) findViewById(R.id.subscription_Offer_Detail);
        statusInfoText = (TextView) findViewById(R.id.status_info);
        descriptionContainer.setOnClickListener(clickListener);
        descriptionIcon = (ImageView) findViewById(R.id.description_icon);
        descriptionDetailText = (TextView) findViewById(R.id.description_detail_text);
        hideShowAppList = (TextView) findViewById(R.id.hide_show_app_list);

		//get store and rewardManager objects from injector
		rewardsManager = Injector.get(OfferManager.class);
        favoriteAppsManager = Injector.get(FavoriteAppsManager.class);


		// Catalog changes, including the one onPurchaseVerified triggers through
		// notifyCatalogChanged, reach this activity through this observer.
		campaignStore.stateHolder.addObserver(campaignListener);
        // Only non-reward entries listen for offer claim events. The matching removal in onDestroy
        // also depends on the loaded campaign not being a reward.
        if ( ! isReward ) rewardsManager.addListener(purchaseListener);

        // Favorite results arrive in setProduction through this registration on the FavoriteQueue
        // singleton. onDestroy clears it.
        FavoriteQueue.getInstance().setListener(this);

        //bind UI views
		offerImage = (AnimatedImageView) findViewById(R.id.offer_reward_image);
        infoText = (TextView) findViewById(R.id.info_text);

        offerImage.setOnClickListener(clickListener);

		favoriteButton = (ImageButton)findViewById(R.id.fav_btn);
		favoriteButton.setOnClickListener(clickListener);
        appListTextContainer = (LinearLayout) findViewById(R.id.app_list_text_ll);
        claimButton = (Button)findViewById( R.id.claimAndInstall);
        claimButton.setOnClickListener(clickListener);
        shareButton = (ImageView) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(clickListener);
        appListTextContainer.setOnClickListener(clickListener);

        sponsoredCompanyName.setOnClickListener(clickListener);
        sponsoredImage.setOnClickListener(clickListener);
        backButton = (ImageButton) findViewById(R.id.back_btn);
        rewardTitleView = (TextView) findViewById(R.id.offer_reward_txt);
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        offerRewardName = (TextView) findViewById(R.id.offer_reward_name);
        descriptionText = (TextView) findViewById(R.id.description_text);
        categoryNameText = (TextView) findViewById(R.id.offer_reward_categoryname);
        expireDateText= (TextView) findViewById(R.id.offer_expire_date);
        dateText = (TextView) findViewById(R.id.date_text);
        carrierPolicyText = (TextView)findViewById(R.id.subject_to_carrier_policy_tv);
        carrierPolicyText.setOnClickListener(clickListener);
        usageText = (TextView) findViewById(R.id.perapptext);
        directionContainerRl = (RelativeLayout) findViewById(R.id.direction_container_rl);
        arrowContainerDirection = (LinearLayout) findViewById(R.id.arrow_container_direction);
        blackImage = (ImageView) findViewById(R.id.black_image);
        directionText = (TextView) findViewById(R.id.direction_text_tv);
        arrowContainerDirection.setOnClickListener(clickListener);

        directionTextNew = (TextView) findViewById(R.id.direction_text_tv_new);
        backButton.setOnClickListener( new FinishOfferDetailOnClickListener(this));

        hideAppIcon = (ImageView) findViewById(R.id.hide_app_icon);
        perAppTextContainer = (RelativeLayout) findViewById(R.id.perapptext_rl);
        dataFreeAccessText = (TextView) findViewById(R.id.dataFreeAccessTV);

        // Must run after every findViewById above, because it sets typefaces on those fields and
        // an unassigned view would be null.
        onResumeExtra();
    }

    /**
     * Adds this activity as the purchase listener, then initialises the billing helper with an
     * OfferSessionCallback bound to this activity.
     */
    private void setupBilling() {
		//init billing helper
        billingHelper.addPurchaseListener(this);
		billingHelper.initialize(this, new OfferSessionCallback(this));
    }

    /**
     * Applies the app's font set to the detail views. It is called only once, from the end of
     * onCreate. The two heading views it styles are looked up locally because no other method uses
     * them.
     */
    private void onResumeExtra(){

        rewardTitleView.setTypeface(Fonts.fontLight);
        TextView offerHeadingText = (TextView) findViewById(R.id.offer_text_view);
        TextView statusHeadingText = (TextView) findViewById(R.id.status_text_view);
        statusHeadingText.setTypeface(Fonts.fontCondensed);
        offerHeadingText.setTypeface(Fonts.fontLight);
        infoText.setTypeface(Fonts.fontLight);
        chooseOfferText.setTypeface(Fonts.fontLight);
        expireDateText.setTypeface(Fonts.fontMedium);
        offerRewardName.setTypeface(Fonts.fontCondensed);
        categoryNameText.setTypeface(Fonts.fontMedium);
        descriptionText.setTypeface(Fonts.fontMedium);
        descriptionTv.setTypeface(Fonts.fontSerif);
        claimButton.setTypeface(Fonts.fontMedium);
        sponsoredByText.setTypeface(Fonts.fontBoldItalic);
        sponsoredCompanyName.setTypeface(Fonts.fontCondensed);
        statusInfoText.setTypeface(Fonts.fontMedium);
        dateText.setTypeface(Fonts.fontDisplay);
        statusTextView.setTypeface(Fonts.fontCondensed);
        startDateText.setTypeface(Fonts.fontLight);
        installedAppName.setTypeface(Fonts.fontLight);
        installedAppCompleteText.setTypeface(Fonts.fontLight);
        usedMbText.setTypeface(Fonts.fontLight);
        completeTextForUse.setTypeface(Fonts.fontLight);
        endDateText.setTypeface(Fonts.fontCondensed);
        descriptionTvNew.setTypeface(Fonts.fontCondensed);
        directionText.setTypeface(Fonts.fontCondensed);
        offerDetailText.setTypeface(Fonts.fontCondensed);
        openAppText.setTypeface(Fonts.fontLight);
        hideShowAppList.setTypeface(Fonts.fontMedium);
        useDurationText.setTypeface(Fonts.fontItalic);
        dataFreeAccessText.setTypeface(Fonts.fontSymbol);
        freeAmountText.setTypeface(Fonts.fontCondensed);
    }

    /**
     * Releases billing and listeners. Billing is always disposed. The catalog observer and claim
     * listener are removed only when a campaign was loaded and is not a reward. The favorite
     * listener is always cleared.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();
        billingHelper.removePurchaseListener(this);
        billingHelper.dispose();

        // When onResume never found the campaign, this check is false and both registrations made
        // in onCreate are left in place.
        if (campaign != null && ! campaign.isReward()) {
            campaignStore.stateHolder.removeObserver(campaignListener);
            rewardsManager.removeListener(purchaseListener);
        }

		FavoriteQueue.getInstance().clearListener();
    }

    /**
     * Builds the HTML info sentence under the offer header. The string resource is chosen from the
     * entry's kind, and the offer name, threshold text and value are formatted into it. Rewards
     * use the reward value, and other entries use the usage label. For reward types other than
     * CPA, CPA_DATA and CPA_TIME, msg stays empty and the view is cleared.
     */
    private void bindOfferText(CatalogData.Content campaign) {

        String offerName = "";
        CatalogData.AppInfo contentApp = campaign.getFirstContentApp();
        String threshold = campaign.getThresholdText();

        serverTimeMillis = settings2.getLong(PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);
        DateTimeUtils.formatRelativeTime(serverTimeMillis, campaign.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ", ",", this, true);

        // Without a first content app, the offer name stays an empty string, so the formatted
        // sentence simply has a blank where the name would go.
        if (contentApp != null) {
            offerName = contentApp.getName();
        }

        String value = campaign.isReward() ? campaign.getRewardValue() : campaign.getUsageAltLabel();
        String msg = "";

        // Argument order differs per resource. CPA_DATA passes threshold first and CPA_TIME passes
        // the name first, matching each template's placeholders.
        if ( campaign.isReward() ) {
            if ( campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA ) {
                msg = String.format ( getResources().getString(R.string.reward_info_text), offerName, value);
            } else if ( campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA_DATA ) {
                msg = String.format ( getResources().getString(R.string.use_reward_some_data_and_receive_data), threshold, offerName, value);
            } else if ( campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA_TIME ) {
                msg = String.format ( getResources().getString(R.string.use_reward_for_some_time_and_receive_data), offerName, threshold, value);
            }
        }
		else if ( campaign.isInAppOffer() ) {
            // In-app offers name the product rather than an app in their info sentence.
            String name = campaign.getProductName();
            msg = String.format(getResources().getString(R.string.subscription_offer_info_text), name);
        }
		else {
            // Generic offers format the usage label into the campaign template. Below, unlimited
            // offers swap in a phrase.
            String template = getResources().getString(R.string.campaign_info_text);
            msg = String.format(template, value);
            // The unlimited-without-subscriptions case (usage limit -1) formats "unlimited use for
            // <duration>" in lower case into the template. It then cuts the result just after the
            // last occurrence of that phrase. For example, if the template is "Enjoy %s of free
            // data", the result becomes "Enjoy unlimited use for 7 days" and the trailing words
            // are dropped.
            if (campaign.getUsageLimitBytes() == -1 && ! settings2.getBoolean(PreferenceStore.PreferenceKey.IS_SUBSCRIPTION_SUPPORTED)) {
                String duration = DateTimeUtils.formatDuration(campaign.getDurationMs(), " ", " ", this);
                String unlimited = CaseFormatter.format(String.format( AppUtils.getStringResource(R.string.unlimited_use_for), duration), CaseFormatter.CaseMode.LOWER_CASE);
                msg = String.format(template, unlimited);
                int lastIdx = msg.lastIndexOf(unlimited);
                msg = msg.substring(0, lastIdx + unlimited.length());
            }
        }

        // Html.fromHtml lets the resource strings carry markup such as bold offer names.
        infoText.setText(Html.fromHtml(msg));
    }

	/**
	 * Runs on every return to the screen. It reloads the entry from the catalog, sends the detail
	 * event once, redraws the whole view, and reports the usage-access outcome if the user went to
	 * settings from the permission dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();

        // Searches the list chosen by isReward. A null result keeps whatever campaign was loaded
        // before, which is null on the first resume.
        CatalogData.Content foundCampaign = campaignStore.findCampaignById ( campaignId, isReward, false );

        if ( foundCampaign != null ) {
            campaign = foundCampaign;
            if (!detailTracked) {
                detailTracked = true;
                // The event is sent only when a from location was supplied. beforeActive is true
                // when the entry is neither tracking usage nor stopped, so neither state has been
                // reached yet.
                if (!TextUtils.isEmpty(fromLocation)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaignId));
                    map.put(MetricsTracker.EventParam.beforeActive.toString(), !campaign.isTrackingUsage() && !campaign.isStopped());
                    map.put(MetricsTracker.EventParam.location.toString(), fromLocation);
                    analyticsTracker.trackEventWithProperties(MetricsTracker.EventType.CAMPAIGN_DETAIL, map);
                    analyticsTracker.sendToAppsFlyer(MetricsTracker.EventType.CAMPAIGN_DETAIL.toString(), new HashMap(), TrackingOptions.Provider.AppsFlyer);
                }
            }
        }

        // Redrawing on every resume picks up changes made while the user was away, such as an app
        // install or a completed purchase.
        refreshOfferView();

        // The settings flag is reset first so the report is made only once per trip to settings.
        // The report receives the negation of isSupported.
        if (permissionHelper != null && permissionHelper.isSettingsOpened()) {
            permissionHelper.reset();
            boolean isSupported = UsagePermissionDialog.isSupported(this);
            MetricsTracker analytics = Injector.get(MetricsTracker.class);
            permissionHelper.reportUsageAccess(analytics, !isSupported);

            // If the dialog is still supported after returning, an error is shown when sponsored
            // apps are visible, worded by buildPermissionMessage for the entry's kind.
            if (isSupported && appConfig.isSponsoredAppsVisible()) {
                permissionHelper.showError(buildPermissionMessage(campaign));
            }
        }
    }

    /**
     * Picks the permission-error text. In-app offers and unlimited offers (limit -1) share one
     * message, sponsored OFFERS get another, and everything else gets the reward wording.
     */
    private String buildPermissionMessage(CatalogData.Content campaign) {
        if (campaign.getContentType() == FreewayTypes.PromotionType.INAPP_OFFER || campaign.getUsageLimitBytes() == -1) {
            return AppUtils.getStringResource(R.string.permission_not_granted_overpass_offer);
        }
        if (campaign.getContentType() == FreewayTypes.PromotionType.OFFERS) {
            return AppUtils.getStringResource(R.string.permission_not_granted_sponsored_offer);
        }
        return AppUtils.getStringResource(R.string.permission_not_granted_reward);
    }

    /**
     * Lays the apps out in a grid of OFFER_CATEGORY_COLUMNS columns using CategoryAppAdapter. A
     * new adapter is created on every call.
     */
    private void setupCategoryGrid ( List<CatalogData.AppInfo> contentApps) {
        GridLayoutManager gridlayout = new GridLayoutManager(this, OFFER_CATEGORY_COLUMNS);
        categoryRecycler.setLayoutManager(gridlayout);
        CategoryAppAdapter mAdapter = new CategoryAppAdapter(contentApps, this);
        categoryRecycler.setAdapter(mAdapter);
    }

    /**
     * Replaces the icon grid adapter with one over the given apps. setExpanded(true) lets the grid
     * size itself to its content. The touch filter and the shared item click listener are attached
     * again on every call.
     */
    private void setupIconGrid ( List<CatalogData.AppInfo> contentApps) {
		iconGridView.setAdapter(new AppIconGridAdapter(contentApps, this));
		iconGridView.setExpanded(true);
		iconGridView.setOnTouchListener(new OfferTouchFilter(this));
		iconGridView.setOnItemClickListener(itemClickListener);
	}

    /**
     * Refresh the Offer Item
     */
    final void refreshOfferView() {
            // Does nothing until onResume has loaded a campaign. Afterwards it sets visibility and
            // text on every section from the entry's state. It must run on the main thread because
            // it touches views directly.
            if ( campaign != null ) {
                // Eligibility is captured here on each refresh, so it always reflects the latest
                // catalog data.
                isActiveSubscription = campaign.isEligible();

                // In-app offers cycle through several icon URLs in the animated view. Other
                // entries load the first app's icon, with the "<type>" placeholder in its URL
                // replaced by "small" to request the small variant.
                if (campaign.isInAppOffer()) {
                    offerImage.setImageUrls(campaign.getContentIconUrls());
                    offerImage.startAnimation();
                }
                else {
                    ImageCache.loadImage(campaign.getFirstContentApp().getIconUrl().replace ( "<type>", "small" ), offerImage);
                }

                // Fills the icon grid with all contained apps. The eligible in-app branch and
                // updateActionButton may rebuild it again.
                setupIconGrid(campaign.getContentApps());

                // Splits into non-reward entries, meaning in-app offers, unlimited offers and
                // capped offers, and rewards, which use the final else block and
                // updateActionButton.
                if ( ! campaign.isReward() ) {

					// The second status direction is hidden by default here. Only the capped-offer
					// branch and updateClaimState make it visible again.
					statusDirectionSecond.setVisibility(View.GONE);
                    bindOfferText(campaign);

                    // Offers that have not started lose the claim button, and in-app ones also
                    // lose the favorite button. The in-app branches below set the claim button's
                    // visibility again, so for in-app offers the later choice is what ends up
                    // shown.
                    if (campaignStore.isNotYetStarted(campaign)) {
                        if (campaign.isInAppOffer()) {
                            favoriteButton.setVisibility(View.GONE);
                        }
                        claimButton.setVisibility(View.GONE);
                    }

                    // In-app offers replace the generic info block with the subscription header.
                    // The sub-branches then differ by whether the user already owns the offer.
                    if (campaign.isInAppOffer()) {
                        infoSeparator.setVisibility(View.GONE);
                        offerContainer.setVisibility(View.GONE);
                        infoText.setVisibility(View.GONE);
                        subscriptionHeader.setVisibility(View.VISIBLE);

                        // Not yet owned: shows the product chooser list and category grid, and
                        // hides purchased details, usage lines and the app list toggle.
                        if (!campaign.isEligible()) {
                            directionContainerRl.setVisibility(View.VISIBLE);
                            subscriptionDetailContainer.setVisibility(View.GONE);
                            offersTextContainer.setVisibility(View.VISIBLE);
                            statusDirectionFirst.setVisibility(View.GONE);
                            statusDirectionSecond.setVisibility(View.GONE);
                            appListTextContainer.setVisibility(View.GONE);
                            // The buy button is hidden only when the screen was opened from the
                            // upcoming category. The comparison ignores case.
                            claimButton.setVisibility(AppUtils.OfferCategory.UPCOMMING.toString().equalsIgnoreCase(fromLocation) ? View.GONE : View.VISIBLE);
                            buttonIconContainer.setVisibility(View.GONE);
                            categoryRecycler.setVisibility(View.VISIBLE);
                            usageText.setVisibility(View.GONE);
                            perAppTextContainer.setVisibility(View.GONE);
                            dataFreeAccessText.setVisibility(View.VISIBLE);

                            setupOfferList();
                        }
						else {
                            // Owned: shows the purchased product's price, purchase date and active
                            // status instead of the chooser.
                            dataFreeAccessText.setVisibility(View.GONE);
                            directionContainerRl.setVisibility(View.GONE);
                            CatalogData.ProductInfo product = campaign.getPurchasedProduct();

                            // With no purchased product, the price and end-date views keep
                            // whatever they showed before.
                            if (product != null) {
                                subsOfferValue.setText(product.priceDetail);
                                // One-time products show an end date built from the campaign end
                                // time in "d MMM ''yy h:mma" format, where the doubled quote
                                // prints a literal apostrophe. Recurring ones hide it.
                                if ( ! product.recurring ) {
                                    endDateDetailText.setVisibility(View.VISIBLE);
                                    String expiresTime = DateTimeUtils.formatTimeFromMillis(campaign.getEndTime(), "d MMM ''yy h:mma", false, false);
                                    endDateDetailText.setText( getResources().getString(R.string.ends) + getResources().getString(R.string.space) + expiresTime );
								}
								else {
                                    endDateDetailText.setVisibility(View.GONE);
								}
							}
                            // purchasedOn is converted from the server's ISO-style pattern into
                            // the display pattern. An empty value leaves the date view unchanged.
                            if ( ! TextUtils.isEmpty(campaign.purchasedOn) ) {
                                String startTime = DateTimeUtils.convertTime(campaign.purchasedOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM ''yy h:mma", false, false);
                                datePurchasedValue.setText(startTime);
							}
							subsStatusValue.setText(AppUtils.getStringResource(R.string.active));

							// With more than one contained app, the claim button gives way to the
							// icon grid and the app-list toggle.
							if (campaign.getContentApps().size() > 1) {
								appListTextContainer.setVisibility(View.VISIBLE);
								claimButton.setVisibility(View.GONE);
								buttonIconContainer.setVisibility(View.VISIBLE);
                                setupIconGrid(campaign.getContentApps());
							}
							else {
								// A single-app offer hides the claim button when that app's id is
								// 11111, and shows it otherwise.
								if ( campaign.getFirstContentApp().getId() != 11111 ) {
									claimButton.setVisibility(View.VISIBLE);
								}
								else {
									claimButton.setVisibility(View.GONE);
								}
								appListTextContainer.setVisibility(View.GONE);
								buttonIconContainer.setVisibility(View.GONE);
							}
                            // SHOW_USAGE_METER defaults to true when unset. Each contained app
                            // adds a line "Name : used/Unlimited". For example, two apps give two
                            // newline-terminated lines, each with the amount from
                            // getUsageForTarget for that app's id.
                            if ( settings2.getBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, true) ) {
                                perAppTextContainer.setVisibility(View.VISIBLE);
                                usageText.setVisibility(View.VISIBLE);

                                StringBuilder usage = new StringBuilder();
                                for (CatalogData.AppInfo app : campaign.getContentApps()) {

                                    DataUnitConverter.FormattedSize consumed = DataUnitConverter.toReadableSize(campaign.getUsageForTarget(app.getId()), AppUtils.getStringResource(R.string.space), true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                                    usage.append(app.getName() + " : " + consumed.getValue() + "/" + AppUtils.getStringResource(R.string.unlimited) + "\n");
                                }

                                usageText.setText(usage.toString());
                            } else {
                                usageText.setVisibility(View.GONE);
                            }

							subscriptionDetailContainer.setVisibility(View.VISIBLE);
                            offersTextContainer.setVisibility(View.GONE);
                            statusDirectionFirst.setVisibility(View.GONE);
                            statusDirectionSecond.setVisibility(View.GONE);
                        }
                        // A non-empty seasonal promo is rendered as HTML in orange in the
                        // description slot. Otherwise the slot is hidden.
                        if ( ! TextUtils.isEmpty(campaign.getSeasonalPromo())) {
                            descriptionText.setVisibility(View.VISIBLE);
                            descriptionText.setTextColor(AppUtils.getColorValue(R.color.orange));
                            descriptionText.setText(Html.fromHtml(campaign.getSeasonalPromo()));
						}
                        else {
                            descriptionText.setVisibility(View.GONE);
                        }
                        //set description
                        descriptionSpanned = Html.fromHtml(campaign.getAction());

                        // The same parsed action text feeds all three description views, so
                        // whichever section is visible shows the same directions.
                        descriptionDetailText.setText(descriptionSpanned);
                        descriptionDetailTextNew.setText(descriptionSpanned);
                        directionTextNew.setText(descriptionSpanned);
                        // Favorites are not offered for in-app offers, whatever their state.
                        favoriteButton.setVisibility(View.GONE);
                        overpassIcon.setImageResource(R.drawable.overpass_offer_detail);
						//set usage
                        useDurationText.setText(AppUtils.getStringResource(R.string.unlimited_use));
                    }
					else if (! campaign.isInAppOffer() && campaign.getUsageLimitBytes() == -1) {
                        dataFreeAccessText.setVisibility(View.GONE);
                        offersTextContainer.setVisibility(View.GONE);
						statusDirectionFirst.setVisibility(View.GONE);
						statusDirectionSecond.setVisibility(View.GONE);
						descriptionText.setVisibility(View.GONE);

						// With subscriptions supported, the header icon depends on
						// FreewayUtils.isOverpass. A duration of -1 shows plain unlimited use, and
						// any other value shows "unlimited use for" plus the formatted duration.
						if (settings2.getBoolean(PreferenceStore.PreferenceKey.IS_SUBSCRIPTION_SUPPORTED)) {
							subscriptionHeader.setVisibility(View.VISIBLE);
							infoSeparator.setVisibility(View.GONE);
							offerContainer.setVisibility(View.GONE);
							infoText.setVisibility(View.GONE);

							if (FreewayUtils.isOverpass()) {
								overpassIcon.setImageResource(R.drawable.overpass_offer_detail);
							}
							else {
								overpassIcon.setImageResource(R.drawable.overpass_trial_offer_detail);
							}

							if (campaign.getDurationMs() > -1) {
								String duration = DateTimeUtils.formatDuration(campaign.getDurationMs(), " ", " ", this);
								String unlimited = String.format( AppUtils.getStringResource(R.string.unlimited_use_for), duration);
								useDurationText.setText(unlimited);
							}
                            else {
								useDurationText.setText(AppUtils.getStringResource(R.string.unlimited_use));
							}
                        }
                        else {
                            // Without subscription support, the ordinary info block is shown and
                            // its sentence is rebuilt by bindOfferText.
                            offerContainer.setVisibility(View.VISIBLE);
                            infoText.setVisibility(View.VISIBLE);
                            infoSeparator.setVisibility(View.VISIBLE);
                            bindOfferText(campaign);
                        }

                        // The directions block appears only when the campaign has action text.
                        // Otherwise the block and its status direction are hidden together.
                        if ( ! TextUtils.isEmpty(campaign.getAction())) {
                            descriptionSpanned = Html.fromHtml(campaign.getAction());

                            descriptionDetailText.setText(descriptionSpanned);
                            statusDirectionFirst.setVisibility(View.VISIBLE);
                            descriptionDetailText.setVisibility(View.VISIBLE);
                            descriptionContainer.setVisibility(View.VISIBLE);
                        }
                        else {
                            statusDirectionFirst.setVisibility(View.GONE);
                            descriptionDetailText.setVisibility(View.GONE);
                            descriptionContainer.setVisibility(View.GONE);
                        }
                    }
					else {
                        // Capped offers: the second status direction is always shown, and the
                        // directions block follows the same action-text rule as the unlimited
                        // branch.
                        dataFreeAccessText.setVisibility(View.GONE);
                        offersTextContainer.setVisibility(View.GONE);

                        favoriteButton.setVisibility(View.GONE);

                        statusDirectionSecond.setVisibility(View.VISIBLE);
                        if ( ! TextUtils.isEmpty(campaign.getAction())) {
                            descriptionSpanned = Html.fromHtml(campaign.getAction());

                            descriptionDetailText.setText(descriptionSpanned);
                            statusDirectionFirst.setVisibility(View.VISIBLE);
                            descriptionDetailText.setVisibility(View.VISIBLE);
                            descriptionContainer.setVisibility(View.VISIBLE);
                        }
                        else {
                            statusDirectionFirst.setVisibility(View.GONE);
                            descriptionDetailText.setVisibility(View.GONE);
                            descriptionContainer.setVisibility(View.GONE);
                        }

                        // An end time of -1 hides the expiry line. Otherwise the end-time text is
                        // converted into the display pattern after the expire label.
                        if (campaign.getEndTime() != -1) {
                            endDateText.setVisibility(View.VISIBLE);
                            endDateText.setText(getResources().getString(R.string.expire_text) + getResources().getString(R.string.space) + DateTimeUtils.convertTime(campaign.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM ''yy h:mma", false, false));
                        }
                        else {
                            endDateText.setVisibility(View.GONE);
                        }

                        descriptionText.setVisibility(View.GONE);
                    }
                    // Only rewards show the carrier policy note, so every non-reward entry hides
                    // it here.
                    carrierPolicyText.setVisibility(View.GONE);

                    // Multi-app in-app offers show a category grid and the hide-apps label. A
                    // single-app one shows that app's category. In-app titles come from the
                    // product name, and other offers use the first app's name and category.
                    if (campaign.isInAppOffer()) {
                        if (campaign.getContentApps().size() > 1) {
                            hideShowAppList.setText(AppUtils.getStringResource(R.string.hide_apps));
                            setupCategoryGrid(campaign.getContentApps());
                        }
						else {
                            categoryNameText.setText(campaign.getFirstContentApp().getCategoryName());
                        }
                        offerRewardName.setText(campaign.getProductName());
                    }
					else {
                        offerRewardName.setText(campaign.getFirstContentApp().getName());
                        categoryNameText.setText(campaign.getFirstContentApp().getCategoryName());
                    }

                    // These resets give updateClaimState a known starting point. It overwrites the
                    // status text and button for stopped, expired and in-progress states.
                    startDateText.setVisibility(View.GONE);
                    usedMbDetailsContainer.setVisibility(View.GONE);
                    directionContainer.setVisibility(View.GONE);
                    installedAppName.setText(getResources().getString(R.string.not_claimed));
                    claimButton.setText(getResources().getString(R.string.active_button_orange_text));

                    // The favorite icon mirrors the first app's subscribed flag, which
                    // setProduction flips when a favorite request returns.
                    if (campaign.getFirstContentApp().isSubscribed()) {
                        favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.favorit_icon));
                    }
                    else {
                        favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.unfavorit_icon));
                    }

                    // Passes false so a plain redraw never sends a claim event. Only callers
                    // handling a fresh claim pass true.
                    updateClaimState(campaign.getPurchaseState(), false);

                    // Sponsor display modes: NAME shows the name with a default logo, LOGO loads
                    // the sponsor logo only, and BOTH shows both. Any other mode, or no sponsor,
                    // hides the container.
                    if (campaign.hasSponsor()) {
                        sponsoredByContainer.setVisibility(View.VISIBLE);
                        if (campaign.getSponsorDisplayMode() == FreewayTypes.DisplayMode.NAME) {
                            sponsoredByText.setText(getResources().getString(R.string.sponsored_by));
                            sponsoredCompanyName.setVisibility(View.VISIBLE);
                            sponsoredImage.setVisibility(View.VISIBLE);
                            sponsoredImage.setImageResource(R.drawable.sponsored_by_default_logo);
                            // The sponsor name is underlined only when a sponsor URL exists,
                            // marking it as tappable. It is plain text otherwise.
                            if (TextUtils.isEmpty(campaign.getSponsorUrl())) {
                                sponsoredCompanyName.setText(campaign.getSponsorName());
                            }
                            else {
                                SpannableString underlined = new SpannableString(campaign.getSponsorName());
                                underlined.setSpan(new UnderlineSpan(), 0, campaign.getSponsorName().length(), 0);
                                sponsoredCompanyName.setText(underlined);
                            }
                        }
                        else if (campaign.getSponsorDisplayMode() == FreewayTypes.DisplayMode.LOGO) {
                            // The logo URL uses the same "<type>" placeholder as app icons and is
                            // loaded in its small variant.
                            sponsoredByText.setText(getResources().getString(R.string.sponsored_by));
                            ImageCache.loadImage(campaign.getSponsorLogoUrl().replace("<type>", "small"), sponsoredImage);
                            sponsoredImage.setVisibility(View.VISIBLE);
                            sponsoredCompanyName.setVisibility(View.GONE);
                        }
                        else if (campaign.getSponsorDisplayMode() == FreewayTypes.DisplayMode.BOTH) {
                            sponsoredByText.setText(getResources().getString(R.string.sponsored_by));
                            sponsoredImage.setVisibility(View.VISIBLE);
                            sponsoredCompanyName.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(campaign.getSponsorUrl())) {
                                sponsoredCompanyName.setText(campaign.getSponsorName());
                            }
                            else {
                                SpannableString underlined = new SpannableString(campaign.getSponsorName());
                                underlined.setSpan(new UnderlineSpan(), 0, campaign.getSponsorName().length(), 0);
                                sponsoredCompanyName.setText(underlined);
                            }
                            ImageCache.loadImage(campaign.getSponsorLogoUrl().replace("<type>", "small"), sponsoredImage);
                        }
                        else {
                            sponsoredByContainer.setVisibility(View.GONE);
                        }
                    }
                    else {
                        sponsoredByContainer.setVisibility(View.GONE);
                    }

                    // The struck-through price text is built for every non-reward entry but shown
                    // only for non-in-app offers when it is non-empty.
                    Spannable freeAmount = FreewayUtils.buildStrikedPriceText(campaign.getPromoCurrency(), campaign.getPromoAmount(), campaign.getPromoText());
                    if (!campaign.isInAppOffer() && !TextUtils.isEmpty(freeAmount)) {
                        freeAmountText.setVisibility(View.VISIBLE);
                        freeAmountText.setText(freeAmount);
                    }
                    else {
                        freeAmountText.setVisibility(View.GONE);
                    }
                }
				else {
                    // Reward branch: always shows the info sentence and directions, hides sponsor,
                    // favorite and subscription sections, and lets updateActionButton set the
                    // claim button and progress steps.
                    infoSeparator.setVisibility(View.VISIBLE);
                    offerContainer.setVisibility(View.VISIBLE);
					subscriptionHeader.setVisibility(View.GONE);
					sponsoredByContainer.setVisibility(View.GONE);
					subscriptionDetailContainer.setVisibility(View.GONE);
                    bindOfferText(campaign);
					favoriteButton.setVisibility(View.GONE);
                    offerRewardName.setText(campaign.getFirstContentApp().getName());
                    categoryNameText.setText(campaign.getFirstContentApp().getCategoryName());
                    //set description
                    descriptionSpanned = Html.fromHtml(campaign.getAction());
                    descriptionDetailText.setText(descriptionSpanned);
                    descriptionDetailTextNew.setText(descriptionSpanned);
                    offersTextContainer.setVisibility(View.GONE);
                    updateActionButton();

                    // The carrier policy note is shown only for rewards, the reverse of the
                    // non-reward branch above.
                    carrierPolicyText.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);
                    freeAmountText.setVisibility(View.GONE);
                }

            }
        }

    /**
     * Fills the product chooser for in-app offers and sizes the list so it does not scroll for up
     * to three products. A null or empty product list leaves the list untouched.
     */
    private void setupOfferList() {
        List<CatalogData.ProductInfo> products = campaign.getProducts();
        // Converts 56dp to pixels, rounding to the nearest whole pixel. At density 2.0 that is
        // (int)(112.5) = 112, and at 1.5 it is (int)(84.5) = 84.
        int rowHeight = (int) (getResources().getDisplayMetrics().density * 56.0F + 0.5F);
        if (products != null && products.size() > 0) {
            OfferListAdapter adapter = new OfferListAdapter(this, products);
            // show at most three rows without scrolling
            if (products.size() < 3) {
                // Fewer than three products get exactly their own height. For example, two rows at
                // 112px give 224px, and three or more are capped at 336px.
                offerListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, products.size() * rowHeight));
            } else {
                offerListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight * 3));
            }
            offerListView.setAdapter(adapter);
            // A custom touch listener on the list handles scrolling inside the enclosing layout.
            offerListView.setOnTouchListener(new OfferListTouchListener(this));
        }
    }

    /**
     * Sets the two-step reward status, install then use. Before a claim, when the reward is
     * neither completed nor tracking, only the first direction is shown. After that, the step
     * texts depend on the reward type. updateActionButton runs this first and then overrides parts
     * of it.
     */
    private void updateRewardProgress() {
        if (campaign != null) {
            CatalogData.AppInfo contentApp = campaign.getFirstContentApp();
            String offerName = "";
            String threshold = campaign.getThresholdText();
            if (contentApp != null) {
                offerName = contentApp.getName();
            }
            campaign.getRewardValue();
            if (!campaign.isCompleted() && !campaign.isTrackingUsage()) {
                statusDirectionFirst.setVisibility(View.VISIBLE);
                statusDirectionSecond.setVisibility(View.GONE);
            } else {
                statusDirectionFirst.setVisibility(View.GONE);
                statusDirectionSecond.setVisibility(View.VISIBLE);
                installedAppName.setText(CaseFormatter.format(getResources().getString(R.string.install_text),
                        CaseFormatter.CaseMode.INITAL_CAPS_CASE) + " " + offerName);
                // CPA rewards only require opening the app, so no end date is shown. While
                // tracking, the use step reads pending without a check mark.
                if (campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA) {
                    usedMbText.setText(CaseFormatter.format(getResources().getString(R.string.open),
                            CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                    endDateText.setVisibility(View.GONE);
                    if (campaign.isTrackingUsage()) {
                        completeTextForUse.setText(getResources().getString(R.string.pending));
                        completeImageForUsage.setVisibility(View.GONE);
                    }
                } else if (campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA_DATA) {
                    // CPA_DATA shows "Use <threshold>". While tracking, hidden progress removes
                    // the check mark, and used bytes exactly equal to the threshold show complete
                    // plus the pending-reward message. Any other amount shows "used/threshold" and
                    // the end time.
                    usedMbText.setText(getResources().getString(R.string.use) + " " + threshold);
                    if (campaign.isTrackingUsage()) {
                        endDateText.setVisibility(View.VISIBLE);
                        if (campaign.isProgressHidden()) {
                            completeImageForUsage.setVisibility(View.GONE);
                        } else if (campaign.getUsedBytes() == campaign.getThreshold()) {
                            // Only an exact match with the threshold counts as complete here. Any
                            // other value goes to the progress branch below.
                            completeTextForUse.setText(getResources().getString(R.string.complete));
                            completeImageForUsage.setVisibility(View.VISIBLE);
                            String pendingText = String.format(getResources()
                                    .getString(R.string.your_reward_is_pending), campaign.getRewardValue());
                            endDateText.setText(pendingText);
                        } else {
                            DataUnitConverter.FormattedSize consumed = DataUnitConverter.toReadableSize(campaign.getUsedBytes(),
                                    null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                            completeTextForUse.setText(consumed.getValue() + "/" + threshold);
                            long endTime = campaign.getEndTime();
                            endDateText.setText(getResources().getString(R.string.ends)
                                    + getResources().getString(R.string.space)
                                    + DateTimeUtils.formatTimeFromMillis(endTime, "d MMM ''yy h:mma", false, false));
                        }
                    }
                } else if (campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA_TIME) {
                    // CPA_TIME keeps elapsed time in the usedBytes value, so it is formatted as a
                    // duration rather than a size.
                    usedMbText.setText(getResources().getString(R.string.use) + " " + threshold);
                    String usedTime = DateTimeUtils.formatDuration(campaign.getUsedBytes(), " ", " ", this);
                    // formatDuration returns an empty string for no elapsed time, which is shown
                    // as "0" plus the unit for seconds. For example, the text becomes "0
                    // second/<threshold>".
                    String usedTimeText = usedTime.length() == 0 ? "0 " + AppUtils.getStringResource(R.string.second) : usedTime;
                    completeTextForUse.setText(usedTimeText + "/" + threshold);
                    // The progress text above is set even when not tracking. Once tracking starts,
                    // the complete and pending logic matches the CPA_DATA branch.
                    if (campaign.isTrackingUsage()) {
                        endDateText.setVisibility(View.VISIBLE);
                        if (campaign.isProgressHidden()) {
                            completeImageForUsage.setVisibility(View.GONE);
                        } else if (campaign.getUsedBytes() == campaign.getThreshold()) {
                            completeTextForUse.setText(getResources().getString(R.string.complete));
                            completeImageForUsage.setVisibility(View.VISIBLE);
                            String pendingText = String.format(getResources()
                                    .getString(R.string.your_reward_is_pending), campaign.getRewardValue());
                            endDateText.setText(pendingText);
                        } else {
                            long endTime = campaign.getEndTime();
                            endDateText.setText(getResources().getString(R.string.ends)
                                    + getResources().getString(R.string.space)
                                    + DateTimeUtils.formatTimeFromMillis(endTime, "d MMM ''yy h:mma", false, false));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the reward's claim button and status. updateRewardProgress runs first, then the install
     * step is set from whether the first app is installed. States are checked in order: expired,
     * earned, tracking, completed, then default. The first match decides the button.
     */
    final void updateActionButton() {
        updateRewardProgress();
        // An uninstalled app also resets the use step to pending, overriding whatever
        // updateRewardProgress showed.
        if (AppUtils.isAppInstalled(getApplicationContext(), campaign.getFirstContentApp().getPackageName())) {
            installedAppCompleteText.setText(getResources().getString(R.string.complete));
            blackRightCheckImage.setVisibility(View.VISIBLE);
        } else {
            blackRightCheckImage.setVisibility(View.GONE);
            installedAppCompleteText.setText(getResources().getString(R.string.pending));
            completeImageForUsage.setVisibility(View.GONE);
            completeTextForUse.setText(getResources().getString(R.string.pending));
        }
        // Expired disables the button and greys it out. Alpha is reset to 1 because
        // updateClaimState may have dimmed it to 0.5.
        if (campaign != null && campaign.isExpired()) {
            String expiredText = String.format(getResources().getString(R.string.your_reward_is_expired),
                    campaign.getRewardValue());
            claimButton.setEnabled(false);
            claimButton.setAlpha(1.0F);
            claimButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            claimButton.setText(getResources().getString(R.string.expired_button_gray_text));
            endDateText.setVisibility(View.VISIBLE);
            endDateText.setText(expiredText);
        } else if (campaign.isEarned()) {
            // Earned marks both steps complete and shows the earned amount. The button then opens
            // the app when it is installed and installs it otherwise.
            installedAppCompleteText.setText(getResources().getString(R.string.complete));
            blackRightCheckImage.setVisibility(View.VISIBLE);
            completeTextForUse.setText(getResources().getString(R.string.complete));
            completeImageForUsage.setVisibility(View.VISIBLE);
            endDateText.setVisibility(View.VISIBLE);
            endDateText.setText(getResources().getString(R.string.you_have_earned)
                    + getResources().getString(R.string.space) + campaign.getRewardValue());
            if (AppUtils.isAppInstalled(getApplicationContext(), campaign.getFirstContentApp().getPackageName())) {
                claimButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                claimButton.setText(getResources().getString(R.string.open));
            } else {
                claimButton.setBackgroundResource(R.drawable.rounded_bg);
                claimButton.setText(getResources().getString(R.string.install_text));
            }
            // Earned rewards with more than one app swap the button for the icon grid over
            // campaign.getApps(). A null list counts as a single app.
            if (campaign.getApps() != null && campaign.getApps().size() > 1) {
                claimButton.setVisibility(View.GONE);
                buttonIconContainer.setVisibility(View.VISIBLE);
                setupIconGrid(campaign.getApps());
            } else {
                claimButton.setVisibility(View.VISIBLE);
                buttonIconContainer.setVisibility(View.GONE);
            }
        } else if (campaign != null && campaign.isTrackingUsage()) {
            // While usage is tracked, the button stays enabled so the user can open or install the
            // app.
            if (AppUtils.isAppInstalled(getApplicationContext(), campaign.getFirstContentApp().getPackageName())) {
                claimButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                claimButton.setText(getResources().getString(R.string.open));
            } else {
                claimButton.setBackgroundResource(R.drawable.rounded_bg);
                claimButton.setText(getResources().getString(R.string.install_text));
            }
            claimButton.setEnabled(true);
        } else if (campaign != null && campaign.isCompleted()) {
            // Completed but not earned: disabled grey button and all steps marked complete.
            claimButton.setEnabled(false);
            claimButton.setAlpha(1.0F);
            claimButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            installedAppCompleteText.setText(getResources().getString(R.string.complete));
            blackRightCheckImage.setVisibility(View.VISIBLE);
            completeTextForUse.setText(getResources().getString(R.string.complete));
            completeImageForUsage.setVisibility(View.VISIBLE);
            claimButton.setText(getResources().getString(R.string.completed));
            completeImageForEndDate.setVisibility(View.VISIBLE);
            endDateText.setVisibility(View.VISIBLE);
            endDateText.setText(getResources().getString(R.string.you_have_earned)
                    + getResources().getString(R.string.space) + campaign.getRewardValue());
        } else {
            // Unclaimed reward: enabled install button.
            claimButton.setEnabled(true);
            claimButton.setBackgroundResource(R.drawable.rounded_bg);
            claimButton.setText(getResources().getString(R.string.install_text));
        }
    }

    /**
     * Sets status and claim button for non-reward entries from a claim event and the campaign
     * state. An in-progress event wins and dims the button to 0.5 alpha. Next come stopped
     * entries, split by eligibility, then expired, then the default unclaimed look. trackClaim
     * only matters in the stopped, non-eligible branch.
     */
    void updateClaimState(OfferManager.OfferClaimEvent event, boolean trackClaim) {
        // Disabling the button while a claim is in flight prevents a second claim request until
        // the next event arrives.
        if (event != null && event.getStatus() == OfferManager.ClaimStatus.IN_PROGESS) {
            claimButton.setAlpha(0.5F);
            claimButton.setEnabled(false);
        } else if (campaign != null && campaign.isStopped()) {
            // Stopped and eligible: shows active status, an open or install button, and the usage
            // detail row.
            if (campaign.isEligible()) {
                installedAppName.setText(getResources().getString(R.string.active));
                claimButton.setEnabled(true);
                claimButton.setAlpha(1.0F);
                if (!AppUtils.isAppInstalled(getApplicationContext(), campaign.getFirstContentApp().getPackageName())) {
                    claimButton.setText(AppUtils.getStringResource(R.string.install_text));
                    claimButton.setBackgroundResource(R.drawable.rounded_bg);
                } else {
                    claimButton.setText(AppUtils.getStringResource(R.string.open));
                    claimButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                }
                statusDirectionFirst.setVisibility(View.GONE);
                directionContainer.setVisibility(View.VISIBLE);
                usedMbDetailsContainer.setVisibility(View.VISIBLE);
                usedMbText.setText(getResources().getString(R.string.use) + " " + campaign.getUsageAltLabel());
                DataUnitConverter.FormattedSize used = DataUnitConverter.toReadableSize(campaign.getUsedBytes(),
                        AppUtils.getStringResource(R.string.space), true, false,
                        CaseFormatter.CaseMode.NO_FORMATTING);
                // A limit of -1 shows used amount over "Unlimited". Any other limit shows used
                // amount over the usage label. For example, the text could read "120 MB/500 MB".
                completeTextForUse.setText(campaign.getUsageLimitBytes() == -1L
                        ? used.getValue() + "/" + getResources().getString(R.string.unlimited)
                        : used.getValue() + "/" + campaign.getUsageAltLabel());
            } else {
                // Stopped and not eligible: hides the directions, shows the same button and usage
                // text, plus the end date when the end-time text is non-empty.
                statusDirectionFirst.setVisibility(View.GONE);
                descriptionDetailText.setVisibility(View.GONE);
                descriptionContainer.setVisibility(View.GONE);
                installedAppName.setText(getResources().getString(R.string.active));
                claimButton.setEnabled(true);
                claimButton.setAlpha(1.0F);
                if (!AppUtils.isAppInstalled(getApplicationContext(), campaign.getFirstContentApp().getPackageName())) {
                    claimButton.setText(AppUtils.getStringResource(R.string.install_text));
                    claimButton.setBackgroundResource(R.drawable.rounded_bg);
                } else {
                    claimButton.setText(AppUtils.getStringResource(R.string.open));
                    claimButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                }
                usedMbText.setText(getResources().getString(R.string.use) + " " + campaign.getUsageAltLabel());
                DataUnitConverter.FormattedSize used = DataUnitConverter.toReadableSize(campaign.getUsedBytes(),
                        AppUtils.getStringResource(R.string.space), true, false,
                        CaseFormatter.CaseMode.NO_FORMATTING);
                completeTextForUse.setText(campaign.getUsageLimitBytes() == -1L
                        ? used.getValue() + "/" + getResources().getString(R.string.unlimited)
                        : used.getValue() + "/" + campaign.getUsageAltLabel());
                if (TextUtils.isEmpty(campaign.getEndTimeText())) {
                    endDateText.setVisibility(View.GONE);
                } else {
                    endDateText.setVisibility(View.VISIBLE);
                    endDateText.setText(getResources().getString(R.string.ends)
                            + DateTimeUtils.convertTime(campaign.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "d MMM ''yy h:mma", false, false));
                }
                // Claim tracking here also records the install time when the app is present,
                // through trackCampaignClaim.
                if (trackClaim) {
                    trackCampaignClaim();
                }
                // Unlimited offers switch to the second status direction, and their usage row
                // follows SHOW_USAGE_METER, which defaults to true. Capped offers always show the
                // row.
                if (campaign.getUsageLimitBytes() == -1L) {
                    statusDirectionSecond.setVisibility(View.VISIBLE);
                    statusDirectionFirst.setVisibility(View.GONE);
                    if (settings2.getBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, true)) {
                        usedMbDetailsContainer.setVisibility(View.VISIBLE);
                    } else {
                        usedMbDetailsContainer.setVisibility(View.GONE);
                    }
                } else {
                    usedMbDetailsContainer.setVisibility(View.VISIBLE);
                }
            }
        } else if (campaign != null && campaign.isExpired()) {
            // Expired entries get a disabled grey button, and their status text uses the same
            // expired label as the button.
            installedAppName.setText(getResources().getString(R.string.expired_button_gray_text));
            claimButton.setEnabled(false);
            claimButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            claimButton.setAlpha(1.0F);
            claimButton.setText(getResources().getString(R.string.expired_button_gray_text));
        } else {
            // Default: in-app offers read "available" with a buy-now button, and other offers read
            // "not claimed" with the orange claim text.
            if (campaign.isInAppOffer()) {
                installedAppName.setText(getResources().getString(R.string.available));
                claimButton.setText(getResources().getString(R.string.text_subscription_intro_buy_now));
            } else {
                installedAppName.setText(getResources().getString(R.string.not_claimed));
                claimButton.setText(getResources().getString(R.string.active_button_orange_text));
            }
            claimButton.setEnabled(true);
            claimButton.setBackgroundResource(R.drawable.rounded_bg);
            claimButton.setAlpha(1.0F);
        }
    }

    /**
     * Starts using an offer. If the usage-permission dialog is supported it is shown, and nothing
     * else happens on that call. Otherwise it checks the package, VPN state and roaming before
     * launching the app or its store page.
     */
    void activateOffer(long usageLimit, String packageName, String offerName, int offerId, int appId) {
        if (UsagePermissionDialog.isSupported(this)) {
            if (permissionHelper == null) {
                permissionHelper = new UsagePermissionDialog(this);
            }
            permissionHelper.show();
        } else {
            // A limit of -1 picks the unlimited wording for the toast. Otherwise the standard
            // activation message with the offer name is used.
            String toastMessage = usageLimit == -1L
                    ? String.format(getResources().getString(R.string.active_offer_toast_msg_overpass), offerName)
                    : String.format(getResources().getString(R.string.active_offer_toast_msg), offerName);
            // An empty package name cannot be launched, so the user gets the validation error
            // toast instead.
            if (!packageName.equalsIgnoreCase("")) {
                // When the VPN is not connected and auto-connect is off, the user only gets the
                // activation toast and the app is not opened.
                if (VpnFacade.getConnectionState() != VpnState.CONNECTED
                        && !settings2.getBoolean(PreferenceStore.PreferenceKey.AUTO_CONNECT_VPN, true)) {
                    AppUtils.showToast(toastMessage, Toast.LENGTH_SHORT, false);
                } else {
                    // The roaming warning is shown only when roaming is not allowed by preference
                    // (default allowed) and the connection is up, roaming and metered. The launch
                    // goes ahead after the warning.
                    if (!settings2.getBoolean(PreferenceStore.PreferenceKey.IS_USER_ALLOWED_FOR_ROAMING, true) && ConnectivityUtil.isConnected()
                            && ConnectivityUtil.getConnectionState(this).isRoaming()
                            && ConnectivityUtil.getConnectionState(this).isMetered()) {
                        showRoamingToast();
                    }
                    // launchApp records the launch only when the package is installed.
                    // openAppOrStore is then called in either case with the offer id and stored
                    // user id, and the claim button is re-enabled.
                    launchApp(packageName, offerId, appId);
                    FreewayUtils.openAppOrStore(packageName, getApplicationContext(), true, String.valueOf(offerId),
                            settings2.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
                    FreewayUtils.setViewEnabled(claimButton, true);
                }
            } else {
                AppUtils.showToast(R.string.other_issue_in_validating_offer, Toast.LENGTH_SHORT, false);
            }
        }
    }

    /**
     * Inflates the roaming warning layout into a long-duration toast centred vertically on screen.
     */
    private void showRoamingToast() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.roaming_hazard, null, false);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(view);
        toast.show();
    }

    /**
     * Reports a buy-now tap with the selected product's id, billing type and price from the
     * adapter-filled fields, plus the operator id from preferences. It also sends the same event
     * name with an empty map to the AppsFlyer provider.
     */
    final void trackBuyNowClick(int offerId) {
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> map = new HashMap<>();
        map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(offerId));
        map.put(MetricsTracker.EventParam.productid.toString(), productId);
        map.put(MetricsTracker.EventParam.type.toString(),
                isRecurring ? FreewayTypes.BillingType.RECURRING.name()
                : FreewayTypes.BillingType.ONE_TIME.name());
        map.put(MetricsTracker.EventParam.price.toString(), price);
        map.put(MetricsTracker.EventParam.operatorId.toString(),
                String.valueOf(settings2.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
        tracker.trackEventInternal(MetricsTracker.EventType.BUY_NOW_OFFERS_DETAIL, map, TrackingOptions.Provider.All);
        tracker.sendToAppsFlyer(MetricsTracker.EventType.BUY_NOW_OFFERS_DETAIL.toString(), new HashMap(),
                TrackingOptions.Provider.AppsFlyer);
    }

    /**
     * Records an in-app launch of an installed package and sets the AppFlag values around it.
     * Nothing happens when the package is missing.
     */
    final void launchApp(String packageName, int offerId, int appId) {
        if (FreewayUtils.isPackageInstalled(packageName, this)) {
            AppUtils.AppFlag.IS_IN_PROGRESS.setEnabled(true);
            // The package name goes only into the full map. It is removed from map after copying,
            // so the Freeway provider gets id-only data and the CleverTap provider gets the full
            // map.
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> fullMap = new HashMap<>();
            map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(offerId));
            map.put(MetricsTracker.EventParam.appId.toString(), String.valueOf(appId));
            map.put(MetricsTracker.EventParam.packageName.toString(), packageName);
            fullMap.putAll(map);
            map.remove(MetricsTracker.EventParam.packageName.toString());
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            tracker.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, map,
                    TrackingOptions.Provider.Freeway);
            tracker.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, fullMap,
                    TrackingOptions.Provider.CleverTap);
            AppUtils.AppFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
            AppUtils.AppFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(true);
        }
    }

    /**
     * Request code 1006 is the one startClaim passes when asking for the phone-state permission,
     * so a grant resumes the claim there.
     */
    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        if (requestCode == 1006) {
            startClaim();
        }
    }

    /**
     * Only CPA_DATA rewards need READ_PHONE_STATE before claiming. Other types claim immediately.
     * If the permission is missing, it is requested with code 1006 and onPermissionsGranted calls
     * back here.
     */
    final void startClaim() {
        if (campaign.getRewardType() != RewardCompletionTracker.RewardType.CPA_DATA) {
            requestClaim();
        } else if (PermissionManager.getInstance().isGranted((Context) this, PermissionManager.Permission.READ_PHONE_STATE)) {
            requestClaim();
        } else {
            List<PermissionManager.Permission> permissions = new ArrayList<>();
            permissions.add(PermissionManager.Permission.READ_PHONE_STATE);
            requestPermissions(1006, permissions);
        }
    }

    /**
     * Shows progress dialog 502, records the install click, and sends the claim request. An
     * exception while sending re-enables the claim button so the user can retry.
     */
    private void requestClaim() {
        dialogManager.showProgressDialog(getResources().getString(R.string.dialog_laucher_activity_loading_header),
                getResources().getString(R.string.dialog_laucher_activity_loading_message), 502);
        trackInstallClick();
        try {
            // OfferValidationHandler receives the server reply. buildClaimRequest supplies the
            // campaign id and, when non-zero, the current claim id.
            WebApiRequests.claimReward(new OfferValidationHandler(this, handler, dialogManager, this, false),
                    buildClaimRequest(campaign.getId(), campaign.getClaimId()), defaultRequest, true);
        } catch (Exception e) {
            FreewayUtils.setViewEnabled(claimButton, true);
            e.printStackTrace();
        }
    }

    /**
     * Applies a verified purchase to the campaign. The end time comes from expiringOn, and the
     * purchase fields are copied, eligibility and usage tracking are set, and analytics run.
     * Catalog observers are notified even when response is null.
     */
    void onPurchaseVerified(JSONObject response, String orderId) {
        boolean isTransfer = true;
        if (response != null) {
            // optInt and optString return 0 and an empty string for missing keys, so those
            // defaults reach the campaign and the tracking events.
            int purchaseId = response.optInt("purchaseId");
            String expiringOn = response.optString("expiringOn");
            String purchasedOn = response.optString("purchasedOn");
            int previousUserId = response.optInt("previousUserId");
            int shareCount = response.optInt("shareCount");
            int originalPurchaseUserId = response.optInt("originalPurchaseUserId");
            // An empty expiringOn leaves the previous end time in place. Otherwise it is parsed
            // with the ISO-style pattern into milliseconds and stored alongside the raw text.
            if (!TextUtils.isEmpty(expiringOn)) {
                long expiryTime = DateTimeUtils.parseTimeToMillis(expiringOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                campaign.setEndTime(expiryTime);
                campaign.setEndTimeText(expiringOn);
            }
            campaign.setPurchaseId(purchaseId);
            campaign.setProductId(productId);
            campaign.setPurchasedOn(purchasedOn);
            campaign.setExpiringOn(expiringOn);
            campaign.setEligible(true);
            campaign.setTrackingUsage(true);
            // The purchase is treated as a transfer only when the response code equals
            // SWITCHED_BUNDLE's code. Any other code, or none, counts as a new purchase.
            if (response.optInt("code") != FreewayTypes.BundleError.SWITCHED_BUNDLE.getCode()) {
                isTransfer = false;
            }
            String chargedId;
            // Without a store order id, a charged id is made from "Test" plus a random UUID, so
            // each such record still has a distinct id.
            if (TextUtils.isEmpty(orderId)) {
                chargedId = "Test" + UUID.randomUUID().toString();
            } else {
                chargedId = orderId;
            }
            trackPurchaseSuccess(previousUserId, shareCount, originalPurchaseUserId, isTransfer, chargedId);
            // Charged revenue is reported only for new purchases, not for transfers.
            if (!isTransfer) {
                trackCharged(chargedId);
            }
        }
        // Notifying the catalog makes its observers, including campaignListener, redraw with the
        // updated campaign.
        campaignStore.notifyCatalogChanged();
    }

    /**
     * Sends a Charged event to the CleverTap provider with the charged id, price, test-user flag,
     * country and the purchase details now stored on the campaign.
     */
    private void trackCharged(String chargedId) {
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> map = new HashMap<>();
        map.put("Charged ID", chargedId);
        map.put("Amount", price);
        map.put(MetricsTracker.EventParam.isTestUser.toString(), AppUtils.isTestUser(settings2));
        map.put(MetricsTracker.EventParam.country.toString(), settings2.getString(PreferenceStore.PreferenceKey.COUNTRY_NAME, true));
        map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
        map.put(MetricsTracker.EventParam.purchasedOn.toString(), campaign.getPurchasedOn());
        map.put(MetricsTracker.EventParam.purchasedId.toString(), campaign.getPurchaseId());
        map.put(MetricsTracker.EventParam.productid.toString(), productId);
        tracker.trackEventInternal(MetricsTracker.EventType.Charged, map, TrackingOptions.Provider.CleverTap);
    }

    /**
     * Builds the purchase verification body: offer id, auth token, the store receipt parsed into a
     * JSON object, its signature, and STAGING or PRODUCTION from EnvironmentMode. A JSONException
     * is printed and the partly filled object is returned, for example when the receipt text is
     * not valid JSON.
     */
    private JSONObject buildPurchaseRequest(int offerId, Purchase purchase) {
        JSONObject request = new JSONObject();
        try {
            request.put("id", offerId);
            request.put("token", settings2.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN));
            request.put("receipt", new JSONObject(purchase.getOriginalJson()));
            request.put("signature", purchase.getSignature());
            request.put("playStoreKey",
                    !EnvironmentMode.isProduction() ? FreewayTypes.ServerEnvironment.STAGING.name()
                    : FreewayTypes.ServerEnvironment.PRODUCTION.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Builds the claim body with the offer id, auth token and client/server anchor times plus the
     * current client time. A JSONException is printed and whatever was added so far is returned.
     */
    private JSONObject buildClaimRequest(int offerId, int claimId) {
        JSONObject request = new JSONObject();
        try {
            request.put("id", offerId);
            // A claim id of 0 means no previous claim, so the key is left out.
            if (claimId != 0) {
                request.put("claimId", claimId);
            }
            request.put("token", settings2.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN));
            request.put("clientAnchorTime", settings2.getString(PreferenceStore.PreferenceKey.CLIENT_ANCHOR_TIME));
            request.put("serverAnchorTime", settings2.getString(PreferenceStore.PreferenceKey.SERVER_ANCHOR_TIME));
            request.put("clientCurrentTime", System.currentTimeMillis());
            // isUnsignedApp is added only when the id is found among rewards, it has a first app,
            // and that app is installed. It is true when the installed package's signature does
            // not match the catalog signature.
            CatalogData.Content rewardCampaign = campaignStore.findCampaignById(offerId, true, false);
            if (rewardCampaign != null) {
                CatalogData.AppInfo app = rewardCampaign.getFirstContentApp();
                if (app != null) {
                    Context context = com.d.core.app.ContextApplication.getContext();
                    String packageName = app.getPackageName();
                    if (AppUtils.isAppInstalled(context, packageName)) {
                        request.put("isUnsignedApp", !AppUtils.matchesSignature(packageName, app.getSignature()));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Sends the install-click event. The reward type is always NON_SPONSORED, and when campaign is
     * null an empty property map is still sent.
     */
    private void trackInstallClick() {
        Map<String, Object> map = new HashMap<>();
        if (campaign != null) {
            map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
            map.put(MetricsTracker.EventParam.rewardType.toString(),
                    FreewayTypes.OfferType.NON_SPONSORED.toString());
        }
        analyticsTracker.trackEventWithProperties(MetricsTracker.EventType.REWARD_INSTALL_BUTTON_CLICK, map);
    }

    /**
     * Handles a successful claim. It records the claim, marks it pending, and stores tracking
     * state, claim id and balance. It then derives start and end times from claimedOn, registers a
     * completion tracker when the server gave a conversion URL, and opens the reward URL.
     */
    protected void onClaimSuccess(JSONObject response) {
        trackCampaignClaim();
        Injector.get(PendingClaimTracker.class).addPending(true, Integer.valueOf(campaign.getId()));
        String rewardUrl = response.optString("rewardUrl");
        campaign.setTrackingUsage(true);
        campaign.setClaimId(response.optInt("claimId"));
        settings2.putString(PreferenceStore.PreferenceKey.BALANCE, response.optString("balance"), true);
        // Without a claimedOn in the response, the current time in the same ISO-style pattern is
        // used, so the start and end calculations below always have a value.
        if (TextUtils.isEmpty(response.optString("claimedOn"))) {
            campaign.setClaimedOn(DateTimeUtils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true, true));
        } else {
            campaign.setClaimedOn(response.optString("claimedOn"));
        }
        campaign.setStartTime(DateTimeUtils.parseTimeToMillis(campaign.getClaimedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true));
        // End equals claim time plus duration. For example, a duration of 86,400,000 ms puts the
        // end exactly one day after the claim. The end text is then produced from that value in
        // the same pattern.
        campaign.setEndTime(DateTimeUtils.parseTimeToMillis(campaign.getClaimedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true) + campaign.getDurationMs());
        campaign.setEndTimeText(DateTimeUtils.formatTimeFromMillis(campaign.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, false));
        // isNull is true both for a missing key and for an explicit null, so a tracker is
        // registered only when a conversion URL is actually present.
        if (!response.isNull("conversionUrl")) {
            RewardCompletionTracker.RewardInfo pendingReward = new RewardCompletionTracker.RewardInfo();
            pendingReward.conversionUrl = response.optString("conversionUrl");
            pendingReward.packageName = campaign.getFirstContentApp().getPackageName();
            pendingReward.playStoreUrl = rewardUrl;
            pendingReward.rewardId = campaign.getId();
            pendingReward.rewardType = campaign.getRewardType();
            pendingReward.allowStoreSignedOnly = campaign.getFirstContentApp().isAllowStoreSignedOnly();
            pendingReward.serverSignature = campaign.getFirstContentApp().getSignature();
            // CPA_TIME stores the threshold as time to elapse and CPA_DATA as data to consume. CPA
            // leaves both unset.
            if (pendingReward.rewardType == RewardCompletionTracker.RewardType.CPA_TIME) {
                pendingReward.totalTimeToElapse = campaign.getThreshold();
            } else if (pendingReward.rewardType == RewardCompletionTracker.RewardType.CPA_DATA) {
                pendingReward.totalDataToConsume = campaign.getThreshold();
            }
            Injector.get(RewardCompletionTracker.class).addReward(pendingReward);
        }
        FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4, "rewardUrl: " + rewardUrl);
        FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4, "offerId: " + campaignId);
        FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4, "packageName: " + campaign.getFirstContentApp().getPackageName());
        // An empty reward URL shows an error toast. A URL on play.google.com that contains the
        // app's package opens the Play Store. Any other URL is opened generically, with the same
        // error text as fallback.
        if (TextUtils.isEmpty(rewardUrl)) {
            AppUtils.showToast(R.string.url_param_blank, Toast.LENGTH_SHORT, false);
        } else if (rewardUrl.contains("play.google.com") && !TextUtils.isEmpty(campaign.getFirstContentApp().getPackageName())
                && rewardUrl.contains(campaign.getFirstContentApp().getPackageName())) {
            AppUtils.openPlayStore(getApplicationContext(), rewardUrl, campaign.getFirstContentApp().getPackageName());
        } else {
            AppUtils.openUrl(getApplicationContext(), rewardUrl, getString(R.string.url_param_blank));
        }
    }

    /**
     * Sends the claim event with campaign and operator ids. If the first app is already installed,
     * it also stores the current time as that package's install time.
     */
    private void trackCampaignClaim() {
        if (campaign != null) {
            Map<String, Object> map = new HashMap<>();
            map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
            map.put(MetricsTracker.EventParam.operatorId.toString(),
                    String.valueOf(settings2.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
            analyticsTracker.trackEventWithProperties(MetricsTracker.EventType.CAMPAIGN_CLAIM, map);
            if (AppUtils.isAppInstalled(this, campaign.getFirstContentApp().getPackageName())) {
                FreewayUtils.storeInstallTime(campaign.getFirstContentApp().getPackageName(), settings2,
                        System.currentTimeMillis());
            }
        }
    }

    /**
     * Favorite result callback. It closes dialog 524, then updates both the first app's subscribed
     * flag and the icon, so the next refreshOfferView shows the same state.
     */
    @Override
    public void setProduction(boolean isFavorite) {
        dialogManager.dismissDialog(524);
        if (isFavorite) {
            campaign.getFirstContentApp().setSubscribed(true);
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.favorit_icon));
        } else {
            campaign.getFirstContentApp().setSubscribed(false);
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.unfavorit_icon));
        }
    }

    /**
     * Results with request code 10001 go to the billing helper first, and super sees them only if
     * the helper does not handle them. All other codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10001) {
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Billing result. The purchase flow is always ended first. A failure other than response code
     * 7 is tracked and stops here. Code 7 fetches the existing purchase by productId, and any
     * purchase found is sent to verifyPurchase.
     */
    @Override
    public void onPurchaseResult(boolean success, String message, Purchase purchase, int responseCode) {
        billingHelper.endPurchaseFlow();
        if (!success) {
            FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4, "purchase failed: " + message);
            AppUtils.showToast("purchaseSuccess(): " + message, 0, true);
            // 7: item already owned, so the existing purchase is verified instead
            if (responseCode != 7) {
                trackInAppPurchaseFail(message);
                return;
            }
            purchase = billingHelper.getPurchase(productId);
        }
        // A success with no receipt, or code 7 with no stored purchase, is tracked as a failure
        // and not sent for verification.
        if (purchase == null) {
            trackInAppPurchaseFail("purchase recipt is null");
            AppUtils.showToast("purchaseSuccess(): purchase recipt is null", 0, true);
        } else {
            FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4, "receipt received");
            verifyPurchase(purchase);
        }
    }

    /**
     * Sends INAPP_PURCHASE_FAIL with the campaign id, adding a failure reason only when one is
     * non-empty.
     */
    private void trackInAppPurchaseFail(String reason) {
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> map = new HashMap<>();
        map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
        if (!TextUtils.isEmpty(reason)) {
            map.put(MetricsTracker.EventParam.failureReason.toString(), reason);
        }
        tracker.trackEventInternal(MetricsTracker.EventType.INAPP_PURCHASE_FAIL, map, TrackingOptions.Provider.All);
    }

    /**
     * Sends PURCHASE_FAIL with price, product, operator, country and billing type. price must be
     * numeric text, because a null or non-numeric value makes Double.parseDouble throw.
     */
    private void trackPurchaseFail(String reason) {
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> map = new HashMap<>();
        map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
        map.put(MetricsTracker.EventParam.price.toString(), Double.parseDouble(price));
        map.put(MetricsTracker.EventParam.productid.toString(), productId);
        map.put(MetricsTracker.EventParam.operatorId.toString(),
                String.valueOf(settings2.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
        map.put(MetricsTracker.EventParam.country.toString(), settings2.getString(PreferenceStore.PreferenceKey.COUNTRY_NAME, true));
        map.put(MetricsTracker.EventParam.type.toString(),
                isRecurring ? FreewayTypes.BillingType.RECURRING.name()
                : FreewayTypes.BillingType.ONE_TIME.name());
        if (!TextUtils.isEmpty(reason)) {
            map.put(MetricsTracker.EventParam.failureReason.toString(), reason);
        }
        tracker.trackEventInternal(MetricsTracker.EventType.PURCHASE_FAIL, map, TrackingOptions.Provider.All);
    }

    /**
     * Same event and fields as trackPurchaseFail, plus the given status code. The same
     * numeric-price requirement applies.
     */
    void trackPurchaseFailWithCode(int statusCode, String reason) {
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> map = new HashMap<>();
        map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
        map.put(MetricsTracker.EventParam.price.toString(), Double.parseDouble(price));
        map.put(MetricsTracker.EventParam.productid.toString(), productId);
        map.put(MetricsTracker.EventParam.operatorId.toString(),
                String.valueOf(settings2.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
        map.put(MetricsTracker.EventParam.country.toString(), settings2.getString(PreferenceStore.PreferenceKey.COUNTRY_NAME, true));
        map.put(MetricsTracker.EventParam.type.toString(),
                isRecurring ? FreewayTypes.BillingType.RECURRING.name()
                : FreewayTypes.BillingType.ONE_TIME.name());
        if (!TextUtils.isEmpty(reason)) {
            map.put(MetricsTracker.EventParam.failureReason.toString(), reason);
        }
        // The status code is stored as an integer, unlike the ids, which are turned into strings.
        map.put(MetricsTracker.EventParam.statusCode.toString(), statusCode);
        tracker.trackEventInternal(MetricsTracker.EventType.PURCHASE_FAIL, map, TrackingOptions.Provider.All);
    }

    /**
     * Sends a store receipt to the server for verification under progress dialog 502. If no
     * campaign is loaded there is nothing to apply it to, so the activity finishes instead.
     */
    private void verifyPurchase(Purchase purchase) {
        if (campaign != null) {
            dialogManager.showProgressDialog(getResources().getString(R.string.dialog_laucher_activity_loading_header),
                    getResources().getString(R.string.dialog_laucher_activity_loading_message), 502);
            try {
                // OfferValidationRequest carries the purchase into the response handling.
                // buildPurchaseRequest supplies the receipt body.
                WebApiRequests.purchaseSubscription(new OfferValidationRequest(this, handler, dialogManager, this, false, purchase),
                        buildPurchaseRequest(campaign.getId(), purchase), defaultRequest, true);
            } catch (Exception e) {
                // If sending fails, the dialog is closed, the failure is tracked and the claim
                // button is re-enabled, so the screen does not stay blocked.
                dialogManager.dismissDialog(502);
                trackPurchaseFail("Exception catch block");
                FreewayUtils.setViewEnabled(claimButton, true);
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * Reports a verified purchase. Transfers add the previous user, share count and original
     * purchaser under PURCHASE_TRANSFER. New purchases add the order id and test-user flag under
     * PURCHASE_NEW_2 and also send PURCHASE_NEW with an empty map to the AppsFlyer provider. price
     * must parse as a double.
     */
    private void trackPurchaseSuccess(int previousUserId, int shareCount, int originalPurchaseUserId, boolean isTransfer, String orderId) {
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> map = new HashMap<>();
        map.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
        map.put(MetricsTracker.EventParam.price.toString(), Double.parseDouble(price));
        map.put(MetricsTracker.EventParam.productid.toString(), productId);
        map.put(MetricsTracker.EventParam.country.toString(), settings2.getString(PreferenceStore.PreferenceKey.COUNTRY_NAME, true));
        map.put(MetricsTracker.EventParam.operatorId.toString(),
                String.valueOf(settings2.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
        map.put(MetricsTracker.EventParam.type.toString(),
                isRecurring ? FreewayTypes.BillingType.RECURRING.name()
                : FreewayTypes.BillingType.ONE_TIME.name());
        if (isTransfer) {
            map.put(MetricsTracker.EventParam.previousUserId.toString(), previousUserId);
            map.put(MetricsTracker.EventParam.shareCount.toString(), shareCount);
            map.put(MetricsTracker.EventParam.originalPurchaseUserId.toString(), originalPurchaseUserId);
            tracker.trackEventInternal(MetricsTracker.EventType.PURCHASE_TRANSFER, map,
                    TrackingOptions.Provider.All);
        } else {
            map.put(MetricsTracker.EventParam.orderId.toString(), orderId);
            map.put(MetricsTracker.EventParam.isTestUser.toString(), AppUtils.isTestUser(settings2));
            tracker.trackEventInternal(MetricsTracker.EventType.PURCHASE_NEW_2, map, TrackingOptions.Provider.All);
            tracker.sendToAppsFlyer(MetricsTracker.EventType.PURCHASE_NEW.toString(), new HashMap(),
                    TrackingOptions.Provider.AppsFlyer);
        }
    }

    /**
     * Row adapter for the in-app product chooser. As an inner class it reads
     * campaign.getProducts() on the activity rather than its offers field, and it writes the
     * selected row's values back into the activity.
     */
    public class OfferListAdapter extends ArrayAdapter {
        private Context context;
        private List<CatalogData.ProductInfo> offers;

        /**
         * The list is passed to ArrayAdapter, which uses it for the row count, so it must be the
         * same list that getView indexes through campaign.getProducts().
         */
        public OfferListAdapter(Context context, List<CatalogData.ProductInfo> offers) {
            super(context, R.layout.offer_list_layout, offers);
            this.context = context;
            this.offers = offers;
        }

        /**
         * Builds one product row: duration label, optional promo, price detail with its bracketed
         * part styled, and a radio button checked when the position equals selectedOfferIndex.
         * Views are cached in a ViewHolder set as the row tag.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // This block runs only for newly inflated rows, so the selected product's recurring
            // flag, price and productId are copied to the activity only when the selected row is
            // inflated rather than recycled.
            if (view == null) {
                holder = new ViewHolder();
                view = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.offer_list_layout, parent, false);
                holder.titleText = (TextView) view.findViewById(R.id.textview1);
                holder.titleText.setTypeface(Fonts.fontCondensed);
                holder.savingsText = (TextView) view.findViewById(R.id.save_tv);
                holder.savingsText.setTypeface(Fonts.fontLight);
                holder.chargeText = (TextView) view.findViewById(R.id.one_time_charge_tv);
                holder.chargeText.setTypeface(Fonts.fontLight);
                holder.radioButton = (RadioButton) view.findViewById(R.id.radiobutton);
                if (OffersAndRewardDetailActivity.this.selectedOfferIndex == position) {
                    OffersAndRewardDetailActivity.this.isRecurring = OffersAndRewardDetailActivity.this.campaign.getProducts()
                            .get(position).recurring;
                    OffersAndRewardDetailActivity.this.price = OffersAndRewardDetailActivity.this.campaign.getProducts()
                            .get(position).price;
                    OffersAndRewardDetailActivity.this.productId = OffersAndRewardDetailActivity.this.campaign.getProducts()
                            .get(position).productId;
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // String concatenation turns a null durationLabel into the text "null".
            holder.titleText.setText(""
                    + OffersAndRewardDetailActivity.this.campaign.getProducts().get(position).durationLabel);
            if (!TextUtils.isEmpty(OffersAndRewardDetailActivity.this.campaign.getProducts()
                    .get(position).promo)) {
                holder.savingsText.setVisibility(View.VISIBLE);
                holder.savingsText.setText(OffersAndRewardDetailActivity.this.campaign.getProducts().get(position).promo);
            } else {
                holder.savingsText.setVisibility(View.GONE);
            }
            // An empty price detail leaves the charge view as it was, which on a recycled row is
            // the text of an earlier position.
            String priceDetail = OffersAndRewardDetailActivity.this.campaign.getProducts().get(position).priceDetail;
            if (!TextUtils.isEmpty(priceDetail)) {
                // Only the first "(" and first ")" are used. For example, in "4.99 (once)" the
                // open index is 5 and the close index is 10, so indices 5 to 10 inclusive are
                // styled.
                int openIndex = priceDetail.indexOf("(");
                int closeIndex = priceDetail.indexOf(")");
                SpannableString styled = new SpannableString(priceDetail);
                // the part in parentheses is shown smaller and in italics
                if (openIndex >= 0 && closeIndex > openIndex) {
                    // The span end is closeIndex + 1 because span ends are exclusive, so the
                    // closing parenthesis is included in the style.
                    styled.setSpan(new StyleSpan(2), openIndex, closeIndex + 1, 33);
                    styled.setSpan(new RelativeSizeSpan(0.8F), openIndex, closeIndex + 1, 33);
                }
                holder.chargeText.setText(styled);
            }
            holder.radioButton.setChecked(position == OffersAndRewardDetailActivity.this.selectedOfferIndex);
            holder.radioButton.setTag(Integer.valueOf(position));
            // The position is stored both as the radio button's tag and in a new
            // AppItemClickListener created for each bind, so a recycled button reports its current
            // row.
            holder.radioButton.setOnClickListener(new AppItemClickListener(this, position));
            return view;
        }

        /**
         * Caches the four row views found at inflation, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView titleText;
            TextView savingsText;
            TextView chargeText;
            RadioButton radioButton;
        }
    }
}
