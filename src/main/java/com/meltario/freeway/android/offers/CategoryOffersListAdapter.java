/*
 * Binds catalog offers to RecyclerView rows in four layouts: offer tile, active offer, sponsored
 * reward and history row. getItemViewType picks the layout for each position from the adapter's
 * OfferCategory and the Content flags. The list given to onItemsLoaded feeds getItemCount,
 * getItemViewType and onBindViewHolder, which sets the views of whatever recycled holder
 * onCreateViewHolder produced for that type. In-app offer icons inside the range reported by
 * onItemsMoved animate one at a time, steered by static counters in AppSettings and by this
 * adapter's animationIndex. Clicks go to listener objects built with this adapter and given the
 * row position through view tags, while the app-list tooltip is sized by calculateTooltipOffset
 * and limitRecyclerHeight and reports its dismissal to the stored SeekListener.
 */
package com.meltario.freeway.android.offers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppUtils.AppFlag;
import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.StyledTypefaceSpan;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.SearchEventTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.ui.UsagePermissionDialog;
import com.meltario.freeway.android.ui.WebViewOfferActivity;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.SeekListener;
import com.meltario.freeway.android.util.FreewayTypes.DisplayMode;
import com.meltario.freeway.android.util.FreewayTypes.OfferType;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;
import com.meltario.freeway.customviews.AnimatedImageView;
import com.meltario.freeway.customviews.Tooltip;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.usage.limit.UsageLimit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns off lint's NewApi check for the whole adapter, so API-level-specific calls such as
 * View.setBackground draw no warnings anywhere in the class.
 */
@SuppressLint("NewApi")
public class CategoryOffersListAdapter extends BaseListAdapter {
    /**
     * Log tag built through LogTags.formatMessage; only getItemViewType logs with it, writing the
     * position for each MYFAV lookup.
     */
    private final static String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "CategoryOffersListAdapter");

    /**
     * Server clock value in milliseconds read from PreferenceStore, and the base for every
     * relative expiry and "live in" text. It is read only in the constructor and in onRefresh, so
     * rows bound in between all measure against the same instant.
     */
    private long serverTime = 0L;
    /**
     * Hosting activity, used to inflate layouts, read resources, start activities and check
     * installed packages; handleOfferClick casts it to VpnBaseActivity on its VPN route, so that
     * route needs an activity of that type.
     */
    final Activity activity;
    /**
     * Category this adapter shows; it decides the view type in getItemViewType, which expiry line
     * an offer tile gets, and is sent as the "from" extra when a web offer opens.
     */
    OfferCategory offerType;
    private final Resources resources;
    /**
     * Rows to show, stored exactly as onItemsLoaded receives them; null until then, in which case
     * getItemCount reports 0 and nothing is bound.
     */
    List<Content> offers;

    /**
     * Supplies the sponsorship checks that choose overpass icons, bonus reward buttons and whether
     * a bonus reward gets a click handler.
     */
    private FreewaySdkManager sessionManager;
    /**
     * Same object as activity, held as a Context for calls that only need one.
     */
    final Context context;
    private MetricsTracker analyticsTracker;

    /**
     * Returned by isEnabled; it starts false.
     */
    private boolean isLoadingMore = false;
    /**
     * Last offset computed by calculateTooltipOffset, which onDismiss passes back to the listener
     * along with the tile position.
     */
    int tooltipOffset = 0;
    int tooltipPosition;     // Keeps track of the tile position for the tooltip
    /**
     * Set by showTooltip and reported to the listener by onDismiss.
     */
    private boolean tooltipAbove; // Keeps track of whether tooltip is above the tile
    final PreferenceStore preferences;
    /**
     * Counts in-app rows bound inside the moved range since the last reset; the row whose count
     * equals AppSettings.notificationIconId is the one that animates.
     */
    private int animationIndex = 1;
    /**
     * Catalog queries used here: campaign visibility for MYFAV typing, start state, operator
     * blocking, the campaign flags that size the list in computeListHeight, and the ready campaign
     * count sent on tooltip dismissal.
     */
    CatalogManager appSettings = Injector.get(CatalogManager.class);
    UsagePermissionDialog uiHelper;
    /**
     * Receives tooltip dismissal details from onDismiss; set by onItemEvent and onItemEventEnd and
     * may stay null.
     */
    SeekListener listener;

    /**
     * Reads the server time and the injected services once, so the adapter must be built after
     * Injector can supply PreferenceStore, FreewaySdkManager, MetricsTracker and CatalogManager.
     */
    public CategoryOffersListAdapter(Activity activity, OfferCategory type, OfferCategory equalType) {
        this.activity = activity;
        preferences = Injector.get(PreferenceStore.class);
        serverTime = preferences.getLong(PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);
        context = activity;
        offerType = type;
        resources = context.getResources();

        sessionManager = Injector.get(FreewaySdkManager.class);
        // When the shown category equals equalType, the shared notificationIconId moves on by one,
        // so each such adapter built animates the next in-app icon; onBindViewHolder wraps the
        // value back to 1 once it passes AppSettings.notificationCount.
        if(offerType == equalType) {
            AppSettings.notificationIconId++;
        }

        analyticsTracker = Injector.get(MetricsTracker.class);
    }

    /**
     * Records the visible range in shared AppSettings fields and restarts the animation count.
     * Example: start 2 and end 6 make rows 2 through 6 eligible to animate, and notificationCount
     * becomes how many of them are in-app offers that fit in the list height.
     */
    @Override
    public void onItemsMoved(int startPosition, int endPosition, int[] offerHeightArr) {
        // notificationColor and pendingCount hold the first and last row positions of the range;
        // onBindViewHolder compares each position against both, inclusive.
        AppSettings.notificationColor = startPosition;
        AppSettings.pendingCount = endPosition;
        // Restarting at 1 lets the first in-range in-app row bound after the move be compared
        // against notificationIconId from the start.
        animationIndex = 1;
        AppSettings.notificationCount = countInAppOffersInRange(AppSettings.notificationColor,
                AppSettings.pendingCount, offerHeightArr);
    }

    /**
     * Only swaps the list reference and does not notify the RecyclerView; a caller must follow
     * with onRefresh or a notify call before the new rows appear.
     */
    @Override
    public void onItemsLoaded(List<Content> items) {
        offers = items;
    }

    /**
     * Rereads the server time so relative expiry texts are current, restarts the animation count
     * and rebinds every row.
     */
    @Override
    public void onRefresh() {
        serverTime = preferences.getLong(PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);
        animationIndex = 1;
        notifyDataSetChanged();
    }

    /**
     * Keeps the listener that onDismiss reports to; a later call to either this or onItemEventEnd
     * replaces it.
     */
    @Override
    public void onItemEvent(SeekListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the given listener exactly as onItemEvent does; passing null stops onDismiss from
     * reporting.
     */
    @Override
    public void onItemEventEnd(SeekListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return offers == null ? 0 : offers.size();
    }

    /**
     * Makes one holder per type code; onBindViewHolder later checks each holder with instanceof
     * before using it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Codes: 0 offer tile, 1 active offer, 3 sponsored reward, and 2 or
        // anything else the history row.
        if (viewType == 0) {

            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only so the layout's own layout params are applied.
            View offerView = LayoutInflater.from(activity).inflate(R.layout.offer_item, parent, false);
            viewHolder = new OfferViewHolder(offerView);

        } else if (viewType == 1) {

            View offerView = LayoutInflater.from(activity).inflate(R.layout.active_offer_item, parent, false);
            viewHolder = new ActiveOfferViewHolder(offerView);
        } else if (viewType == 3) {

            View offerView = LayoutInflater.from(activity).inflate(R.layout.sponsored_reward_layout, parent, false);
            viewHolder = new SponsoredRewardViewHolder(offerView);
        } else {
            View offerView = LayoutInflater.from(activity).inflate(R.layout.history_item, parent, false);
            viewHolder = new HistoryViewHolder(offerView);
        }
        return viewHolder;
    }

    /**
     * Fills one row. First it computes the expiry strings that several layouts share, then it
     * follows the view type into the tile, active, sponsored reward or history branch. Holders are
     * recycled, so each branch sets visibility, text and background on the views it uses; a view
     * left untouched keeps whatever an earlier offer put there.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // offers must be non-null here; RecyclerView only calls this for positions below
        // getItemCount, which is 0 while the list is null.
        Content content = offers.get(position);
        OfferViewHolder offerHolder = null;
        ActiveOfferViewHolder activeOfferHolder = null;
        HistoryViewHolder historyViewHolder = null;
        SponsoredRewardViewHolder sponsoredRewardViewHolder = null;
        // A null entry leaves the recycled row exactly as its previous offer left it.
        if(content != null) {
            int viewType = getItemViewType(position);
            AppInfo appInfo = content.getFirstContentApp();
            String appName = "";
            String expiryResult = "";
            // appName here holds the relative time until the end, not an application name, and
            // expiryResult fills the expired_in_days format with it. Both stay empty when the end
            // time is 0 or less. Later branches pass expiryResult as the full text to
            // setHighlightedText, with "expires in " plus appName marking how much of it is
            // styled.
            if(content.getEndTime() > 0) {
                String format = activity.getResources().getString(R.string.expired_in_days);
                appName = DateTimeUtils.formatRelativeTime(serverTime, content.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ", ",", activity, true);
                expiryResult = String.format(format, appName, "");
            }
            // Read once per bind; the eligibility flag chooses between the full and the trial
            // overpass images, and the subscription flag chooses between the overpass image and
            // the claim button.
            boolean eligibleForSponsorshipSession = sessionManager.isAttEligible(preferences);
            boolean isSubscriptionSupported = preferences.getBoolean(PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, true);
            // Offer tile layout: reward tiles, then subscription-style tiles, then ordinary
            // claimable tiles, followed by the icon and name section shared by all three.
            if (viewType == 0) {

                // A holder of another class, which a type mismatch would produce, leaves
                // offerHolder null and skips the whole tile branch.
                if(viewHolder != null && viewHolder instanceof OfferViewHolder) {
                    offerHolder = (OfferViewHolder) viewHolder;
                }

                if (offerHolder != null) {

                    // Bonus tiles get a disabled gray middle button. Every other tile gets its
                    // button enabled again and its original background back from the drawable
                    // saved in the OfferViewHolder constructor, because a recycled holder may
                    // still carry the gray one.
                    if(content.isBonus()) {
                        offerHolder.offerTitleMiddleButton.setTextColor(AppUtils.getColorValue(R.color.formatted_dummy_usage_color));
                        offerHolder.offerTitleMiddleButton.setEnabled(false);
                        offerHolder.offerTitleMiddleButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                        offerHolder.offerTitleMiddleButton.setAlpha(1f);
                    } else {
                        offerHolder.offerTitleMiddleButton.setTextColor(AppUtils.getColorValue(R.color.white));
                        offerHolder.offerTitleMiddleButton.setEnabled(true);
                        offerHolder.offerTitleMiddleButton.setBackground(offerHolder.offerTitleMiddleButtonBackground);
                    }

                    // Reward tiles show only the middle button labelled with the reward, an expiry
                    // line and a white right panel; the sponsor, subscription and price views are
                    // hidden.
                    if (content.isReward()) {
                        offerHolder.offerTitleMiddleButton.setText(content.getRewardLabel());
                        offerHolder.sponsoredByContainer.setVisibility(View.GONE);
                        offerHolder.offerTitleButton.setVisibility(View.GONE);
                        offerHolder.offerTitleMiddleButton.setVisibility(View.VISIBLE);
                        offerHolder.openSponsoredOfferButton.setVisibility(View.GONE);

                        // This branch tests for a positive end time, while the category checks
                        // further down test for anything other than -1.
                        if (content.getEndTime() > 0) {
                            String expiryText = AppUtils.getStringResource(R.string.expires_in) + " ";
                            String text = expiryText + appName;
                            setHighlightedText(text, expiryResult, offerHolder.startDateText, "");
                        } else {
                            offerHolder.startDateText.setText("");
                        }
                        offerHolder.startDateText.setVisibility(View.VISIBLE);
                        offerHolder.otherSubscriptionContainer.setVisibility(View.GONE);
                        offerHolder.otherSpecialMsg.setVisibility(View.GONE);
                        offerHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                        offerHolder.rightContainer.setBackgroundResource(R.drawable.round_corner_with_background_white_color);
                        offerHolder.rightContainer.setVisibility(View.VISIBLE);
                        offerHolder.freeAmountText1.setVisibility(View.GONE);
                        offerHolder.freeAmountText.setVisibility(View.GONE);
                    } else {
                        // Subscription-style layout. It applies to an in-app offer that is not
                        // eligible, or to a non-in-app offer that is a web offer or has an
                        // unlimited limit of -1. Example: a non-in-app offer with limit -1 comes
                        // here, while one with a limit of 500 MB that is not a web offer goes to
                        // the ordinary tile branch.
                        if ((content.isInAppOffer() && !content.isEligible()) || (!content.isInAppOffer() && (content.getUsageLimitBytes() == -1 || content.isWebOffer()))) {
                            // INVISIBLE rather than GONE keeps the right panel's space, so the
                            // tile's layout does not shift between tile kinds.
                            offerHolder.rightContainer.setVisibility(View.INVISIBLE);
                            // Sponsor display mode NAME shows the default logo and the name text.
                            // LOGO loads the sponsor image and shrinks the "sponsored by" label.
                            // BOTH shows image and text. Any other mode hides the sponsor row. The
                            // text shown comes from getSponsorLogoUrl and is underlined only when
                            // getSponsorUrl is non-empty.
                            if (content.hasSponsor()) {
                                offerHolder.genericSponsoredByContainer.setVisibility(View.VISIBLE);
                                if (content.getSponsorDisplayMode() == DisplayMode.NAME) {
                                    offerHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogo.setImageResource(R.drawable.sponsored_by_default_logo);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), offerHolder.genericSponsorLogoText);
                                } else if (content.getSponsorDisplayMode() == DisplayMode.LOGO) {
                                    // Fills the "<type>" placeholder of the image URL with "small"
                                    // before loading, the same way every icon in this adapter is
                                    // loaded.
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), offerHolder.genericSponsorLogo);
                                    offerHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogoText.setVisibility(View.GONE);
                                    offerHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_logo));
                                } else if (content.getSponsorDisplayMode() == DisplayMode.BOTH) {
                                    offerHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), offerHolder.genericSponsorLogoText);
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), offerHolder.genericSponsorLogo);
                                } else {
                                    offerHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                                }
                            } else {
                                offerHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                            }
                            // The sponsor views get the URL tag and click listener even when the
                            // sponsor row was just hidden, so a recycled row never keeps another
                            // offer's link.
                            setSponsoredUrl(offerHolder.genericSponsorLogoText, content.getSponsorUrl());
                            setSponsoredUrl(offerHolder.genericSponsorLogo, content.getSponsorUrl());

                            offerHolder.sponsoredByContainer.setVisibility(View.GONE);
                            offerHolder.offerTitleMiddleButton.setVisibility(View.GONE);
                            offerHolder.offerTitleButton.setVisibility(View.GONE);
                            offerHolder.openSponsoredOfferButton.setVisibility(View.GONE);
                            offerHolder.otherSubscriptionContainer.setVisibility(View.VISIBLE);
                            offerHolder.dividerLine.setVisibility(View.GONE);
                            offerHolder.startDateText.setVisibility(View.GONE);

                            // Non-in-app subscription tiles: web offers show the open link layout,
                            // while others show either the overpass image button or, when
                            // subscriptions are unsupported, the claim button with the orange
                            // button text.
                            if(!content.isInAppOffer()) {
                                if (content.isWebOffer()) {
                                    offerHolder.claimUnlimitedOfferButton.setVisibility(View.GONE);
                                    offerHolder.otherSubscriptionButton.setVisibility(View.GONE);
                                    offerHolder.webviewLayout.setVisibility(View.VISIBLE);
                                    // The localized "open" string is given initial capitals before
                                    // it is shown.
                                    offerHolder.webviewOpenText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open),CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                                } else {
                                    offerHolder.otherSubscriptionButton.setVisibility(View.VISIBLE);
                                    offerHolder.webviewLayout.setVisibility(View.GONE);
                                    offerHolder.claimUnlimitedOfferButton.setVisibility(View.GONE);
                                    if (isSubscriptionSupported) {
                                        offerHolder.otherSubscriptionButton.setImageResource(eligibleForSponsorshipSession ? R.drawable.get_overpass : R.drawable.get_overpass_trial);
                                    } else {
                                        // Without subscription support the image button is swapped
                                        // for the text claim button, which overrides the
                                        // visibilities set just above.
                                        offerHolder.claimUnlimitedOfferButton.setVisibility(View.VISIBLE);
                                        offerHolder.otherSubscriptionButton.setVisibility(View.GONE);
                                        offerHolder.claimUnlimitedOfferButton.setText((CaseFormatter.format(AppUtils.getStringResource(R.string.active_button_orange_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE)));
                                    }
                                }
                                // A duration of -1 means none and hides the line; otherwise the
                                // duration goes into the for_x_minutes format and is upper-cased.
                                if (content.getDurationMs() != -1) {
                                    offerHolder.otherDurationText.setVisibility(View.VISIBLE);
                                    String forxminutes = String.format(AppUtils.getStringResource(R.string.for_x_minutes), DateTimeUtils.formatDuration(content.getDurationMs(), " ", " ", context));
                                    offerHolder.otherDurationText.setText(CaseFormatter.format(forxminutes, CaseFormatter.CaseMode.UPPER_CASE));
                                } else {
                                    offerHolder.otherDurationText.setVisibility(View.GONE);
                                }

                            } else {
                                // In-app offers that are not yet eligible always show the full
                                // overpass image and never a duration line.
                                offerHolder.otherSubscriptionButton.setVisibility(View.VISIBLE);
                                offerHolder.webviewLayout.setVisibility(View.GONE);
                                offerHolder.otherSubscriptionButton.setImageResource(R.drawable.get_overpass);
                                offerHolder.otherDurationText.setVisibility(View.GONE);
                            }

                            // A web offer with a real limit (anything above -1) shows its usage
                            // label instead of the unlimited text and hides the duration line set
                            // above.
                            if (content.isWebOffer() && content.getUsageLimitBytes() > -1) {
                                offerHolder.otherUnlimitedUse.setText(content.getUsageLabel());
                                offerHolder.otherDurationText.setVisibility(View.GONE);
                            } else {
                                offerHolder.otherUnlimitedUse.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.unlimited_use), CaseFormatter.CaseMode.UPPER_CASE));
                            }

                            // A seasonal promo wins over a web offer's promo text; both are
                            // rendered from HTML, and the message is hidden when neither applies.
                            if (!TextUtils.isEmpty(content.getSeasonalPromo())) {
                                offerHolder.otherSpecialMsg.setVisibility(View.VISIBLE);
                                offerHolder.otherSpecialMsg.setText(Html.fromHtml(content.getSeasonalPromo()));
                            } else if(content.isWebOffer() && !TextUtils.isEmpty(content.getPromoText())){
                                offerHolder.otherSpecialMsg.setVisibility(View.VISIBLE);
                                String promoText = content.getPromoText();
                                offerHolder.otherSpecialMsg.setText(Html.fromHtml(promoText));
                            } else {
                                offerHolder.otherSpecialMsg.setVisibility(View.GONE);
                            }

                            // The struck-out price goes into freeAmountText in this layout, and
                            // only for non-in-app offers; an empty result hides the view.
                            Spannable strikePriceString = FreewayUtils.buildStrikedPriceText(content.getPromoCurrency(), content.getPromoAmount(), content.getPromoText());
                            if(!content.isInAppOffer() && !TextUtils.isEmpty(strikePriceString)) {
                                offerHolder.freeAmountText.setVisibility(View.VISIBLE);
                                offerHolder.freeAmountText.setText(strikePriceString);
                            } else {
                                offerHolder.freeAmountText.setVisibility(View.GONE);
                            }
                        } else {
                            // Ordinary claimable tiles. The open button is enabled again and gets
                            // its saved background back, because the "live in" branch below may
                            // have disabled and grayed it for an earlier offer.
                            offerHolder.openSponsoredOfferButton.setEnabled(true);
                            offerHolder.openSponsoredOfferButton.setBackground(offerHolder.openSponsoredOfferButtonBackground);
                            if (content.hasSponsor()) {
                                // One brand shows an icon with no text on the open button; every
                                // other brand shows the usage label as the button text.
                                if (Brand.getBrand() == Brand.BrandType.VIOTECH) {
                                    final int icon_res = R.drawable.offer_open_icon;
                                    offerHolder.openSponsoredOfferButton.setCompoundDrawablesWithIntrinsicBounds(icon_res, 0, 0, 0);
                                    offerHolder.openSponsoredOfferButton.setText("");
                                } else {
                                    offerHolder.openSponsoredOfferButton.setText(content.getUsageLabel());
                                }
                                offerHolder.offerTitleMiddleButton.setText("");
                                offerHolder.offerTitleButton.setVisibility(View.GONE);
                                offerHolder.offerTitleMiddleButton.setVisibility(View.GONE);
                                offerHolder.openSponsoredOfferButton.setVisibility(View.VISIBLE);
                                offerHolder.sponsoredByText.setVisibility(View.GONE);
                                offerHolder.sponsorLogoText.setVisibility(View.GONE);

                                // Same mode switch as in the subscription-style tile: NAME, LOGO
                                // and BOTH show the sponsor row in their own ways, and any other
                                // mode hides it.
                                offerHolder.genericSponsoredByContainer.setVisibility(View.VISIBLE);
                                if (content.getSponsorDisplayMode() == DisplayMode.NAME) {
                                    offerHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogo.setImageResource(R.drawable.sponsored_by_default_logo);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), offerHolder.genericSponsorLogoText);
                                } else if (content.getSponsorDisplayMode() == DisplayMode.LOGO) {
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), offerHolder.genericSponsorLogo);
                                    offerHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogoText.setVisibility(View.GONE);
                                    offerHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_logo));
                                } else if (content.getSponsorDisplayMode() == DisplayMode.BOTH) {
                                    offerHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), offerHolder.genericSponsorLogoText);
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), offerHolder.genericSponsorLogo);
                                } else {
                                    offerHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                                }

                                offerHolder.startDateText.setVisibility(View.VISIBLE);
                                offerHolder.otherSubscriptionContainer.setVisibility(View.GONE);
                                offerHolder.otherSpecialMsg.setVisibility(View.GONE);
                            } else {
                                // Unsponsored tiles set the same button face but hide the sponsor
                                // row entirely.
                                if (Brand.getBrand() == Brand.BrandType.VIOTECH) {
                                    final int icon_res = R.drawable.offer_open_icon;
                                    offerHolder.openSponsoredOfferButton.setCompoundDrawablesWithIntrinsicBounds(icon_res, 0, 0, 0);
                                    offerHolder.openSponsoredOfferButton.setText("");
                                } else {
                                    offerHolder.openSponsoredOfferButton.setText(content.getUsageLabel());
                                }

                                offerHolder.sponsoredByContainer.setVisibility(View.GONE);
                                offerHolder.offerTitleButton.setVisibility(View.GONE);
                                offerHolder.offerTitleMiddleButton.setVisibility(View.GONE);
                                offerHolder.openSponsoredOfferButton.setVisibility(View.VISIBLE);
                                offerHolder.otherSubscriptionContainer.setVisibility(View.GONE);
                                offerHolder.otherSpecialMsg.setVisibility(View.GONE);
                                offerHolder.startDateText.setVisibility(View.VISIBLE);
                                offerHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                            }
                            // Tag and listener are set whether or not a sponsor is shown, which
                            // clears a link left from a previous binding.
                            setSponsoredUrl(offerHolder.genericSponsorLogoText, content.getSponsorUrl());
                            setSponsoredUrl(offerHolder.genericSponsorLogo, content.getSponsorUrl());

                            // Claimable tiles always show the right panel, on the silver
                            // background, unlike the white panel of reward tiles.
                            offerHolder.rightContainer.setVisibility(View.VISIBLE);
                            offerHolder.rightContainer.setBackgroundResource(R.drawable.round_corner_with_background_silver_color);
                            offerHolder.sponsoredByContainer.setVisibility(View.GONE);
                        }
                        // Runs for both non-reward layouts and fills freeAmountText1, the price
                        // view that the reward branch hides; in-app offers never show it.
                        Spannable strikePriceString = FreewayUtils.buildStrikedPriceText(content.getPromoCurrency(), content.getPromoAmount(), content.getPromoText());
                        if(!content.isInAppOffer() && !TextUtils.isEmpty(strikePriceString)) {
                            offerHolder.freeAmountText1.setVisibility(View.VISIBLE);
                            offerHolder.freeAmountText1.setText(strikePriceString);
                        } else {
                            offerHolder.freeAmountText1.setVisibility(View.GONE);
                        }


                        // Current offers, and favourites that have already started, get the
                        // highlighted "expires in" line, with an end time of -1 meaning no line.
                        // Any other tile is treated as upcoming and shows when it becomes
                        // available.
                        if (offerType == OfferCategory.CURRENT) {
                            if (content.getEndTime() != -1) {
                                String expiryText = AppUtils.getStringResource(R.string.expires_in) + " ";

                                String text = expiryText + appName;

                                setHighlightedText(text, expiryResult, offerHolder.startDateText, "");
                            } else {
                                offerHolder.startDateText.setText("");
                            }
                        } else if (offerType == OfferCategory.MYFAV && !appSettings.isNotYetStarted(content)) {

                            if (content.getEndTime() != -1) {
                                String expiryText = AppUtils.getStringResource(R.string.expires_in) + " ";

                                String text = expiryText + appName;

                                setHighlightedText(text, expiryResult, offerHolder.startDateText, "");
                            } else {
                                offerHolder.startDateText.setText("");
                            }
                        } else {

                            // Upcoming tiles show "available" followed by the start date, with the
                            // label in the serif typeface. Without a start time they show the
                            // label alone in bold.
                            offerHolder.dividerLine.setVisibility(View.VISIBLE);
                            String text = AppUtils.getStringResource(R.string.available);
                            String startDate = "";
                            SpannableStringBuilder sb;
                            if(!TextUtils.isEmpty(content.getStartTimeText())) {
                                // Converts the UTC timestamp into day, short month, quoted
                                // two-digit year and 12-hour time with am or pm.
                                startDate = text + " " + DateTimeUtils.convertTime(content.getStartTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM ''yy h:mma", false, false);
                                sb = new SpannableStringBuilder(startDate);
                                StyledTypefaceSpan span = new StyledTypefaceSpan("", Fonts.fontSerif);
                                // The span covers only the "available" label, from 0 to its
                                // length; the date after it keeps the view's typeface.
                                sb.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                offerHolder.startDateText.setText(sb);

                                // Fills the live_in format with the time from the server clock
                                // until the start, for the disabled button below.
                                String liveinString = String.format(AppUtils.getStringResource(R.string.live_in), DateTimeUtils.formatTimeAgo(serverTime, content.getStartTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " "));
                                // Subscription-style upcoming tiles disable the subscription
                                // button and show the live date as text, then pick a promo
                                // message. Other upcoming tiles put the "live in" text on a
                                // disabled gray open button instead.
                                if (content.isInAppOffer() || content.getUsageLimitBytes() == -1 || content.isWebOffer()) {
                                    offerHolder.otherSubscriptionButton.setEnabled(false);
                                    offerHolder.otherSubscriptionButton.setAlpha(1f);
                                    offerHolder.dividerLine.setVisibility(View.GONE);
                                    offerHolder.liveFromSubscriptionText.setVisibility(View.VISIBLE);
                                    String liveDate = AppUtils.getStringResource(R.string.live_date) + DateTimeUtils.formatTimeAgo(serverTime, content.getStartTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ");
                                    offerHolder.liveFromSubscriptionText.setText(liveDate);
                                    // Here the seasonal promo is used only for in-app offers and
                                    // is set as plain text rather than parsed HTML, unlike the
                                    // earlier promo branches.
                                    if (content.isInAppOffer() && !TextUtils.isEmpty(content.getSeasonalPromo())) {
                                        offerHolder.otherSpecialMsg.setVisibility(View.VISIBLE);
                                        offerHolder.otherSpecialMsg.setText(content.getSeasonalPromo());
                                    } else if (content.isWebOffer() && !TextUtils.isEmpty(content.getPromoText())) {
                                        offerHolder.otherSpecialMsg.setVisibility(View.VISIBLE);
                                        offerHolder.otherSpecialMsg.setText(content.getPromoText());
                                    } else {
                                        offerHolder.otherSpecialMsg.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Both sponsor cases set the same disabled gray "live in"
                                    // button and show the divider.
                                    if (content.hasSponsor()) {
                                        offerHolder.openSponsoredOfferButton.setText(liveinString);
                                        offerHolder.openSponsoredOfferButton.setEnabled(false);
                                        offerHolder.openSponsoredOfferButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                                        offerHolder.openSponsoredOfferButton.setAlpha(1f);

                                        offerHolder.dividerLine.setVisibility(View.VISIBLE);
                                        offerHolder.liveFromSubscriptionText.setVisibility(View.GONE);
                                    } else {
                                        offerHolder.openSponsoredOfferButton.setText(liveinString);
                                        offerHolder.openSponsoredOfferButton.setEnabled(false);
                                        offerHolder.openSponsoredOfferButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                                        offerHolder.openSponsoredOfferButton.setAlpha(1f);

                                        offerHolder.dividerLine.setVisibility(View.VISIBLE);
                                        offerHolder.liveFromSubscriptionText.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // No start time: the tile shows only "available", in bold across
                                // its full length.
                                sb = new SpannableStringBuilder(text);
                                StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
                                sb.setSpan(b, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                offerHolder.startDateText.setText(sb);
                            }
                        }
                    }
                    // Icon section. Bonus tiles show one icon by key, in-app tiles show the icon
                    // or its animation, and other tiles hide the animated view and show the first
                    // app's badge image.
                    if (appInfo != null) {
                        if(content.isBonus()) {
                            offerHolder.offerIcon.setVisibility(View.VISIBLE);
                            String iconUrl = content.getFirstContentApp().getIconUrl();
                            offerHolder.offerIcon.setImageKey(iconUrl);
                            offerHolder.offerBadge.setVisibility(View.GONE);
                        } else if(content.isInAppOffer()) {
                            // The shared pointer wraps back to 1 once it passes the count of
                            // in-range in-app rows. Example: with notificationCount 3 a value of 4
                            // resets to 1, so the first such row animates next.
                            if (AppSettings.notificationIconId > AppSettings.notificationCount) {
                                AppSettings.notificationIconId = 1;
                            }

                            // Only rows inside the range recorded by onItemsMoved take part.
                            // Example: range 2 to 6 with notificationIconId 2 animates the second
                            // in-app row bound in that range, and the others load a still icon.
                            if (position >= AppSettings.notificationColor && position <= AppSettings.pendingCount) {
                                if (AppSettings.notificationIconId == animationIndex) {
                                    offerHolder.offerIcon.setImageUrls(content.getContentIconUrls());
                                    offerHolder.offerIcon.startAnimation();
                                } else {
                                    // The first content icon URL is used, so an in-app offer needs
                                    // at least one entry in getContentIconUrls.
                                    ImageCache.loadImage(content.getContentIconUrls().get(0).replace("<type>", "small"), offerHolder.offerIcon);
                                }
                                // animationIndex belongs to this adapter; onRefresh and
                                // onItemsMoved set it back to 1.
                                animationIndex++;
                            } else {
                                ImageCache.loadImage(content.getContentIconUrls().get(0).replace("<type>", "small"), offerHolder.offerIcon);
                            }
                            offerHolder.offerIcon.setVisibility(View.VISIBLE);
                            offerHolder.offerBadge.setVisibility(View.GONE);
                        } else {
                            offerHolder.offerIcon.setVisibility(View.GONE);
                            // Stops any animation a recycled holder may still be running before
                            // the animated view is hidden.
                            offerHolder.offerIcon.stopAnimation();
                            offerHolder.offerBadge.setVisibility(View.VISIBLE);
                            ImageCache.loadImage(appInfo.getIconUrl().replace("<type>", "small"), offerHolder.offerBadge);
                        }

                        // In-app tiles show the product name, with the app names joined as the
                        // category when there is more than one app. Other tiles show the title for
                        // web offers or the app name, and the app's category.
                        if(content.isInAppOffer()) {
                            offerHolder.appNameText.setText(content.getProductName());
                            if(content.getContentApps().size() > 1) {
                                StringBuilder sbBuilder = new StringBuilder();
                                for (AppInfo app : content.getContentApps()) {
                                    sbBuilder.append(app.getName()).append(", ");
                                }
                                // deleteCharAt drops the last comma. Example: "Maps, Mail, "
                                // becomes "Maps, Mail " before it is shown.
                                offerHolder.appCategoryText.setText(sbBuilder.deleteCharAt(sbBuilder.length()-2).toString());
                            } else {
                                offerHolder.appCategoryText.setText(appInfo.getCategoryName());
                            }
                        } else {
                            offerHolder.appNameText.setText(content.isWebOffer() ? content.getTitle() : appInfo.getName());
                            offerHolder.appCategoryText.setText(appInfo.getCategoryName());
                        }
                    }
                    // A non-clickable button does not take the touch, so a tap on it reaches the
                    // whole-tile listener set on offersContainer.
                    offerHolder.otherSubscriptionButton.setClickable(false);
                    // The position is stored under the whole_item key, and CampaignClickListener
                    // is also handed the Content itself.
                    offerHolder.offersContainer.setTag(R.id.whole_item, position);
                    offerHolder.offersContainer.setOnClickListener(new CampaignClickListener(this, content));

                    // Typefaces are reapplied on every bind rather than once in the holder
                    // constructor.
                    offerHolder.appNameText.setTypeface(Fonts.fontMedium);
                    offerHolder.appCategoryText.setTypeface(Fonts.fontMedium);
                    offerHolder.startDateText.setTypeface(Fonts.fontMedium);
                    offerHolder.liveFromSubscriptionText.setTypeface(Fonts.fontMedium);
                    offerHolder.sponsoredByText.setTypeface(Fonts.fontMono);
                    offerHolder.sponsorLogoText.setTypeface(Fonts.fontMedium);
                    offerHolder.offerTitleButton.setTypeface(Fonts.fontCondensed);
                    offerHolder.offerTitleMiddleButton.setTypeface(Fonts.fontCondensed);
                    offerHolder.openSponsoredOfferButton.setTypeface(Fonts.fontCondensed);
                    offerHolder.otherSpecialMsg.setTypeface(Fonts.fontCondensed);
                    offerHolder.otherUnlimitedUse.setTypeface(Fonts.fontCondensed);
                    offerHolder.otherDurationText.setTypeface(Fonts.fontCondensed);
                    offerHolder.genericSponsoredByText.setTypeface(Fonts.fontBoldItalic);
                    offerHolder.genericSponsorLogoText.setTypeface(Fonts.fontCondensed);
                    offerHolder.freeAmountText.setTypeface(Fonts.fontCondensed);
                    offerHolder.freeAmountText1.setTypeface(Fonts.fontCondensed);
                    offerHolder.webviewOpenText.setTypeface(Fonts.fontCondensed);
                }

            } else if (viewType == 1) {

                if(viewHolder != null && viewHolder instanceof ActiveOfferViewHolder) {
                    activeOfferHolder = (ActiveOfferViewHolder) viewHolder;
                }

                if (activeOfferHolder != null) {
                    // Active reward rows show only the no-sponsor claim button, and a status line
                    // built from the reward type.
                    if (content.isReward()) {
                        activeOfferHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                        activeOfferHolder.sponsoredByContainer.setVisibility(View.GONE);
                        activeOfferHolder.claimAndInstallButton.setVisibility(View.GONE);
                        activeOfferHolder.openSponsoredOfferButton.setVisibility(View.GONE);
                        activeOfferHolder.claimAndInstallWithoutSponsorButton.setVisibility(View.VISIBLE);
                        String progressString = "";
                        // CPA shows "pending" in orange with no usage stats. CPA_DATA shows
                        // claimed data over the threshold text, and CPA_TIME shows the watched
                        // duration over the threshold text, both in black.
                        if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA) {
                            activeOfferHolder.usesStatisticContainer.setVisibility(View.GONE);
                            progressString = activity.getResources().getString(R.string.pending);
                            activeOfferHolder.dateAndUsageText.setTextColor(activity.getResources().getColor(R.color.orange));

                        } else if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA_DATA) {
                            //print progress value
                            progressString = DataUnitConverter.toReadableSize(content.getClaimedAt(), null, true, false, CaseFormatter.CaseMode.NO_FORMATTING).getValue() + "/" + content.getThresholdText();
                            activeOfferHolder.dateAndUsageText.setTextColor(activity.getResources().getColor(R.color.black));
                        } else if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA_TIME) {
                            //print time usage
                            String watchTime = DateTimeUtils.formatDuration(content.getClaimedAt(), " ", " ", context);
                            // An empty duration string, as for zero watched time, is replaced by
                            // "0 " plus the "second" string, so the line never begins with a
                            // slash.
                            if (watchTime.length() == 0) {
                                watchTime = "0 " + AppUtils.getStringResource(R.string.second);
                            }

                            progressString = watchTime + "/" + content.getThresholdText();
                            activeOfferHolder.dateAndUsageText.setTextColor(activity.getResources().getColor(R.color.black));
                        }
                        final String time;
                        // CPA rows show just the progress string. Other reward types build an
                        // end-time string, and whether it is empty decides between plain text and
                        // the highlighted expiry text.
                        if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA) {
                            activeOfferHolder.dateAndUsageText.setText(progressString);

                        } else {

                            if (content.getEndTime() == -1) {
                                time = "";
                            } else {
                                time = AppUtils.getStringResource(R.string.ends) + AppUtils.getStringResource(R.string.space) + DateTimeUtils.formatTimeFromMillis(content.getEndTime(), "d MMM ''yy h:mma", false, false);
                            }

                            // When the first content app is not installed the row says "pending".
                            // It is orange alone when there is no end time; otherwise it runs over
                            // two lines, with "pending" first and the expiry text second.
                            if (!AppUtils.isPackageInstalled(activity, content.getFirstContentApp().getPackageName())) {
                                progressString = AppUtils.getStringResource(R.string.pending);
                                if (TextUtils.isEmpty(time)) {
                                    SpannableString sp = new SpannableString(progressString);
                                    final ForegroundColorSpan color = new ForegroundColorSpan(AppUtils.getColorValue(R.color.orange));
                                    sp.setSpan(color, 0, progressString.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    activeOfferHolder.dateAndUsageText.setText(sp);
                                } else {
                                    String fullText = progressString + "\n" + expiryResult;
                                    String temp = progressString + "\n" + AppUtils.getStringResource(R.string.expires_in) + " ";
                                    String text = temp + appName;

                                    // Passing progressString as the replace argument starts the
                                    // serif span after it, at "pending\n". Example: with "pending"
                                    // the span begins at index 8, and the orange colour still
                                    // covers everything from 0.
                                    setHighlightedText(text, fullText, activeOfferHolder.dateAndUsageText, progressString);
                                }
                                activeOfferHolder.usesStatisticContainer.setTag(position);
                                activeOfferHolder.usesStatisticContainer.setVisibility(View.GONE);
                            } else {
                                // Installed apps show a progress bar at claimedAt*100/threshold,
                                // with 0 when the threshold is 0. Example: 300 claimed of a 1200
                                // threshold gives 25.
                                activeOfferHolder.usesStatisticContainer.setTag(position);
                                activeOfferHolder.usesStatisticContainer.setVisibility(View.VISIBLE);
                                int percent = content.getThreshold() != 0 ? (int) (content.getClaimedAt() * 100 / content.getThreshold()) : 0;
                                setProgressValue(activeOfferHolder.usageProgressBar, percent);

                                if (TextUtils.isEmpty(time)) {
                                    activeOfferHolder.dateAndUsageText.setText(progressString);
                                } else {
                                    String expiryText = AppUtils.getStringResource(R.string.expires_in) + " ";
                                    String text = expiryText + appName;

                                    setHighlightedText(text, expiryResult, activeOfferHolder.dateAndUsageText, "");
                                }
                            }
                        }

                        // Sets the claim button's enabled state, colour and label from the
                        // exhausted, tracking and valid flags.
                        updateButtonState(activeOfferHolder.claimAndInstallWithoutSponsorButton, content);
                        activeOfferHolder.specialMsgText.setVisibility(View.GONE);
                        activeOfferHolder.activeSubscriptionContainer.setVisibility(View.GONE);
                        activeOfferHolder.expiryText.setVisibility(View.GONE);
                        activeOfferHolder.rightContainer.setBackgroundResource(R.drawable.round_corner_with_background_white_color);
                        activeOfferHolder.rightContainer.setVisibility(View.VISIBLE);
                        activeOfferHolder.freeAmountText1.setVisibility(View.GONE);
                        activeOfferHolder.freeAmountText.setVisibility(View.GONE);
                    } else {
                        // Unlimited active offers (limit -1) hide the right panel and its buttons
                        // and show the usage stats area, the sponsor row and the subscription
                        // panel.
                        if (content.getUsageLimitBytes() == -1) {
                            activeOfferHolder.rightContainer.setVisibility(View.INVISIBLE);
                            activeOfferHolder.sponsoredByContainer.setVisibility(View.GONE);
                            activeOfferHolder.claimAndInstallButton.setVisibility(View.GONE);
                            activeOfferHolder.claimAndInstallWithoutSponsorButton.setVisibility(View.GONE);
                            activeOfferHolder.openSponsoredOfferButton.setVisibility(View.GONE);
                            activeOfferHolder.usageStatsContainer.setVisibility(View.VISIBLE);

                            // promo price details
                            Spannable strikePriceString = FreewayUtils.buildStrikedPriceText(content.getPromoCurrency(), content.getPromoAmount(), content.getPromoText());
                            // In this layout the struck price goes into freeAmountText, and only
                            // for non-in-app offers.
                            if (!content.isInAppOffer() && !TextUtils.isEmpty(strikePriceString)) {
                                activeOfferHolder.freeAmountText.setVisibility(View.VISIBLE);
                                activeOfferHolder.freeAmountText.setText(strikePriceString);
                            } else {
                                activeOfferHolder.freeAmountText.setVisibility(View.GONE);
                            }

                            if (content.hasSponsor()) {

                                activeOfferHolder.genericSponsoredByContainer.setVisibility(View.VISIBLE);
                                if (content.getSponsorDisplayMode() == DisplayMode.NAME) {
                                    activeOfferHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogo.setImageResource(R.drawable.sponsored_by_default_logo);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), activeOfferHolder.genericSponsorLogoText);
                                } else if (content.getSponsorDisplayMode() == DisplayMode.LOGO) {
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), activeOfferHolder.genericSponsorLogo);
                                    activeOfferHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogoText.setVisibility(View.GONE);
                                    activeOfferHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_logo));
                                } else if (content.getSponsorDisplayMode() == DisplayMode.BOTH) {
                                    // In BOTH mode the sponsor label and the name text both take
                                    // the smaller BOTH text size, which the tile layout does not
                                    // set.
                                    activeOfferHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_both));
                                    activeOfferHolder.genericSponsorLogoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_both));
                                    activeOfferHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), activeOfferHolder.genericSponsorLogoText);
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), activeOfferHolder.genericSponsorLogo);
                                } else {
                                    activeOfferHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                                }
                            } else {
                                activeOfferHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                            }
                            setSponsoredUrl(activeOfferHolder.genericSponsorLogoText, content.getSponsorUrl());
                            setSponsoredUrl(activeOfferHolder.genericSponsorLogo, content.getSponsorUrl());
                            TextView usageStatsText;
                            // Non-in-app offers show the unlimited-use label and an overpass image
                            // chosen like the tile's icon, except web offers, which get none.
                            // ActiveSubscriptionClickListener reads the position from the button's
                            // active_subscription_btn tag.
                            if (!content.isInAppOffer()) {
                                activeOfferHolder.activeSubscriptionContainer.setVisibility(View.VISIBLE);
                                activeOfferHolder.activeUnlimitedUse.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.unlimited_use), CaseFormatter.CaseMode.UPPER_CASE));
                                if (content.isWebOffer()) {
                                    activeOfferHolder.overpassIcon.setVisibility(View.GONE);
                                } else if (isSubscriptionSupported) {
                                    activeOfferHolder.overpassIcon.setVisibility(View.VISIBLE);
                                    activeOfferHolder.overpassIcon.setImageResource(eligibleForSponsorshipSession ? R.drawable.overpass_active : R.drawable.overpass_trial_active);
                                } else {
                                    activeOfferHolder.overpassIcon.setVisibility(View.GONE);
                                }
                                usageStatsText = activeOfferHolder.activeUnlimitedUse;

                                activeOfferHolder.activeSubscriptionButton.setTypeface(Fonts.fontCondensed);
                                usageStatsText.setTypeface(Fonts.fontCondensed);
                                updateActionButton(activeOfferHolder.activeSubscriptionButton, content);

                                activeOfferHolder.activeSubscriptionButton.setTag(R.id.active_subscription_btn, position);
                                activeOfferHolder.expiryText.setVisibility(View.GONE);
                                activeOfferHolder.activeSubscriptionButton.setOnClickListener(new ActiveSubscriptionClickListener(this));

                                if (!TextUtils.isEmpty(content.getSeasonalPromo())) {
                                    activeOfferHolder.specialMsgText.setVisibility(View.VISIBLE);
                                    activeOfferHolder.specialMsgText.setText(Html.fromHtml(content.getSeasonalPromo()));
                                } else if (content.isWebOffer() && !TextUtils.isEmpty(content.getPromoText())){
                                    activeOfferHolder.specialMsgText.setVisibility(View.VISIBLE);
                                    String promoText = content.getPromoText();
                                    activeOfferHolder.specialMsgText.setText(Html.fromHtml(promoText));
                                } else {
                                    activeOfferHolder.specialMsgText.setVisibility(View.GONE);
                                }
                            } else if (content.isInAppOffer() && content.isEligible()) {
                                activeOfferHolder.overpassIcon.setImageResource(R.drawable.overpass_active);
                                activeOfferHolder.activeUnlimitedUse.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.unlimited_use), CaseFormatter.CaseMode.UPPER_CASE));
                                usageStatsText = activeOfferHolder.activeUnlimitedUse;

                                // Reached only with a limit of -1, so the usage text after the
                                // slash is the "unlimited" string and the progress bar is hidden.
                                if (preferences.getBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, true)) {
                                    activeOfferHolder.usesStatisticContainer.setVisibility(View.VISIBLE);

                                    long usagePercentage = 0;
                                    if (content.getUsageLimitBytes() != 0) {
                                        usagePercentage = (long) ((content.getTotalUsageBytes() * 100) / content.getUsageLimitBytes());
                                    }

                                    int percent = (int) usagePercentage;
                                    activeOfferHolder.usesStatisticContainer.setTag(position);
                                    activeOfferHolder.usesStatisticContainer.setVisibility(View.VISIBLE);
                                    activeOfferHolder.usageProgressBar.setVisibility(View.GONE);
                                    setProgressValue(activeOfferHolder.usageProgressBar, percent);

                                    DataUnitConverter.FormattedSize formattedSize = DataUnitConverter
                                            .toReadableSize(content.getTotalUsageBytes(), AppUtils.getStringResource(R.string.space), true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                                    String usageValue;
                                    if (content.getUsageLimitBytes() == -1) {
                                        usageValue = formattedSize.getValue() + "/" + resources
                                                .getString(R.string.unlimited);
                                    } else {
                                        usageValue = formattedSize.getValue() + "/" + content.getUsageAltLabel();
                                    }
                                    activeOfferHolder.usesStatisticText.setText(usageValue);
                                } else {
                                    activeOfferHolder.usesStatisticContainer.setVisibility(View.GONE);
                                }

                                activeOfferHolder.dateAndUsageText.setVisibility(View.VISIBLE);
                                activeOfferHolder.expiryText.setVisibility(View.VISIBLE);
                                activeOfferHolder.dateAndUsageText.setTextColor(activity.getResources().getColor(R.color.black));

                                // Expiry text is written white into both the usage line and the
                                // separate expiry line; with an end time of -1 the usage line is
                                // cleared and the expiry line hidden.
                                if (content.getEndTime() != -1) {
                                    String expiryText = AppUtils.getStringResource(R.string.expires_in) + " ";
                                    String text = expiryText + appName;
                                    setHighlightedTextColored(text, expiryResult, activeOfferHolder.dateAndUsageText, "", true);
                                    setHighlightedTextColored(text, expiryResult, activeOfferHolder.expiryText, "", true);
                                } else {
                                    activeOfferHolder.dateAndUsageText.setText("");
                                    activeOfferHolder.expiryText.setVisibility(View.GONE);
                                }

                                // An expired purchase hides both expiry views, and an unexpired
                                // one shows them again; this overrides the end-time check just
                                // above.
                                if (content.getPurchasedProduct() != null) {
                                    if (content.getPurchasedProduct().expired) {
                                        activeOfferHolder.dateAndUsageText.setVisibility(View.GONE);
                                        activeOfferHolder.expiryText.setVisibility(View.GONE);
                                    } else {
                                        activeOfferHolder.dateAndUsageText.setVisibility(View.VISIBLE);
                                        activeOfferHolder.expiryText.setVisibility(View.VISIBLE);
                                    }
                                }

                                activeOfferHolder.activeSubscriptionContainer.setVisibility(View.VISIBLE);
                                updateActionButton(activeOfferHolder.activeSubscriptionButton, content);

                                if (!TextUtils.isEmpty(content.getSeasonalPromo())) {
                                    activeOfferHolder.specialMsgText.setVisibility(View.VISIBLE);
                                    activeOfferHolder.specialMsgText.setText(Html.fromHtml(content.getSeasonalPromo()));
                                } else {
                                    activeOfferHolder.specialMsgText.setVisibility(View.GONE);
                                }

                                if(appInfo != null) {
                                    if(content.getContentApps().size() > 1) {
                                        StringBuilder sbBuilder = new StringBuilder();
                                        for (AppInfo app : content.getContentApps()) {
                                            sbBuilder.append(app.getName()).append(", ");
                                        }
                                        // The same join as in the tile, dropping the final comma
                                        // of "name, name, ".
                                        activeOfferHolder.appCategoryText.setText(sbBuilder.deleteCharAt(sbBuilder.length() - 2).toString());
                                    } else {
                                        activeOfferHolder.appCategoryText.setText(appInfo.getCategoryName());
                                    }
                                }

                                activeOfferHolder.activeSubscriptionButton.setTag(R.id.active_subscription_btn, position);
                                activeOfferHolder.activeSubscriptionButton.setOnClickListener(new SubscriptionActionClickListener(this));

                                activeOfferHolder.specialMsgText.setTypeface(Fonts.fontCondensed);
                                usageStatsText.setTypeface(Fonts.fontCondensed);
                                activeOfferHolder.activeSubscriptionButton.setTypeface(Fonts.fontCondensed);
                                activeOfferHolder.appCategoryText.setTypeface(Fonts.fontMedium);
                                activeOfferHolder.appNameText.setTypeface(Fonts.fontSerif);
                            }
                        }
                        else {
                            // Limited active offers show the silver right panel with the open
                            // button, whose state updateButtonState sets from the offer's progress
                            // flags.
                            activeOfferHolder.rightContainer.setVisibility(View.VISIBLE);
                            activeOfferHolder.rightContainer.setBackgroundResource(R.drawable.round_corner_with_background_silver_color);
                            if (content.hasSponsor()) {
                                activeOfferHolder.sponsoredByContainer.setVisibility(View.VISIBLE);
                                activeOfferHolder.claimAndInstallButton.setVisibility(View.GONE);
                                activeOfferHolder.claimAndInstallWithoutSponsorButton.setVisibility(View.GONE);
                                activeOfferHolder.openSponsoredOfferButton.setVisibility(View.VISIBLE);
                                updateButtonState(activeOfferHolder.openSponsoredOfferButton, content);
                                activeOfferHolder.sponsoredByContainer.setVisibility(View.VISIBLE);
                                activeOfferHolder.sponsoredByText.setVisibility(View.VISIBLE);
                                activeOfferHolder.sponsorLogoText.setVisibility(View.GONE);

                                activeOfferHolder.genericSponsoredByContainer.setVisibility(View.VISIBLE);
                                if (content.getSponsorDisplayMode() == DisplayMode.NAME) {
                                    activeOfferHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogo.setImageResource(R.drawable.sponsored_by_default_logo);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), activeOfferHolder.genericSponsorLogoText);
                                } else if (content.getSponsorDisplayMode() == DisplayMode.LOGO) {
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), activeOfferHolder.genericSponsorLogo);
                                    activeOfferHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogoText.setVisibility(View.GONE);
                                    activeOfferHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_logo));
                                } else if (content.getSponsorDisplayMode() == DisplayMode.BOTH) {
                                    activeOfferHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_both));
                                    activeOfferHolder.genericSponsorLogoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_both));
                                    activeOfferHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    activeOfferHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    setUnderlinedText(content.getSponsorUrl(), content.getSponsorLogoUrl(), activeOfferHolder.genericSponsorLogoText);
                                    ImageCache.loadImage(content.getSponsorName().replace("<type>", "small"), activeOfferHolder.genericSponsorLogo);
                                } else {
                                    // An unknown sponsor display mode hides both sponsor rows
                                    // here.
                                    activeOfferHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                                    activeOfferHolder.sponsoredByContainer.setVisibility(View.GONE);
                                }
                                activeOfferHolder.usageStatsContainer.setVisibility(View.VISIBLE);
                            } else {
                                activeOfferHolder.sponsoredByContainer.setVisibility(View.GONE);
                                activeOfferHolder.claimAndInstallButton.setVisibility(View.GONE);
                                activeOfferHolder.claimAndInstallWithoutSponsorButton.setVisibility(View.GONE);
                                activeOfferHolder.openSponsoredOfferButton.setVisibility(View.VISIBLE);
                                updateButtonState(activeOfferHolder.openSponsoredOfferButton, content);
                                activeOfferHolder.sponsoredByText.setVisibility(View.GONE);
                                activeOfferHolder.genericSponsoredByContainer.setVisibility(View.GONE);
                            }
                            // These subscription-only views are hidden so a recycled row that
                            // showed an unlimited offer does not keep them.
                            activeOfferHolder.specialMsgText.setVisibility(View.GONE);
                            activeOfferHolder.activeSubscriptionContainer.setVisibility(View.GONE);
                            activeOfferHolder.expiryText.setVisibility(View.GONE);
                            setSponsoredUrl(activeOfferHolder.genericSponsorLogoText, content.getSponsorUrl());
                            setSponsoredUrl(activeOfferHolder.genericSponsorLogo, content.getSponsorUrl());

                            activeOfferHolder.sponsoredByContainer.setVisibility(View.GONE);
                            // Unlike the unlimited branch, this price line is shown for in-app
                            // offers too, whenever the struck price text is non-empty.
                            Spannable strikePriceString = FreewayUtils.buildStrikedPriceText(content.getPromoCurrency(), content.getPromoAmount(), content.getPromoText());
                            if(!TextUtils.isEmpty(strikePriceString)) {
                                activeOfferHolder.freeAmountText1.setVisibility(View.VISIBLE);
                                activeOfferHolder.freeAmountText1.setText(strikePriceString);
                            } else {
                                activeOfferHolder.freeAmountText1.setVisibility(View.GONE);
                            }
                        }

                        // Non-in-app usage: an unlimited offer hides the stats, and
                        // updateActiveUsage shows them again only when the usage-meter preference
                        // is on, while a limited offer always shows them. The highlighted expiry
                        // then fills both date views.
                        if (!content.isInAppOffer()) {
                            if (content.getUsageLimitBytes() == -1) {

                                activeOfferHolder.usesStatisticContainer.setVisibility(View.GONE);
                                if (preferences.getBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, true)) {
                                    updateActiveUsage(activeOfferHolder, content, position);
                                }

                            } else {
                                updateActiveUsage(activeOfferHolder, content, position);
                            }
                            if (content.getEndTime() != -1) {
                                String expiryText = AppUtils.getStringResource(R.string.expires_in) + " ";

                                String text = expiryText + appName;

                                activeOfferHolder.dateAndUsageText.setVisibility(View.VISIBLE);
                                setHighlightedTextColored(text, expiryResult, activeOfferHolder.dateAndUsageText, "", true);
                                activeOfferHolder.expiryText.setVisibility(View.VISIBLE);
                                setHighlightedTextColored(text, expiryResult, activeOfferHolder.expiryText, "", true);
                            } else {
                                activeOfferHolder.dateAndUsageText.setText("");
                                activeOfferHolder.dateAndUsageText.setVisibility(View.GONE);
                                activeOfferHolder.expiryText.setVisibility(View.GONE);
                            }
                        }
                    }

                    // The icon URLs are set first. For in-app offers the same animation rotation
                    // as the tile is used unless the operator blocks, which gives a still icon.
                    // Other offers hide the animated view, stop it and show the first app's icon
                    // in the overlay view.
                    if(appInfo != null) {

                        activeOfferHolder.appIcon.setImageUrls(content.getContentIconUrls());

                        if (!content.isInAppOffer()) {
                            activeOfferHolder.appNameText.setText(content.isWebOffer() ? content.getTitle() : appInfo.getName());
                            activeOfferHolder.appCategoryText.setText(appInfo.getCategoryName());
                        } else {
                            activeOfferHolder.appNameText.setText(content.getProductName());
                        }

                        if (content.isInAppOffer()) {
                            if(appSettings.isBlockedByOperator()) {
                                ImageCache.loadImage(content.getContentIconUrls().get(0).replace("<type>", "small"), activeOfferHolder.appIcon);
                            } else {
                                if (AppSettings.notificationIconId > AppSettings.notificationCount) {
                                    AppSettings.notificationIconId = 1;
                                }

                                if (position >= AppSettings.notificationColor && position <= AppSettings.pendingCount) {
                                    if (AppSettings.notificationIconId == animationIndex) {
                                        activeOfferHolder.appIcon.setImageUrls(content.getContentIconUrls());
                                        activeOfferHolder.appIcon.startAnimation();
                                    } else {
                                        ImageCache.loadImage(content.getContentIconUrls().get(0).replace("<type>", "small"), activeOfferHolder.appIcon);
                                    }
                                    animationIndex++;
                                } else {
                                    ImageCache.loadImage(content.getContentIconUrls().get(0).replace("<type>", "small"), activeOfferHolder.appIcon);
                                }
                                activeOfferHolder.appIcon.setVisibility(View.VISIBLE);
                                activeOfferHolder.appIconOverlay.setVisibility(View.GONE);
                            }
                        } else {
                            activeOfferHolder.appIcon.setVisibility(View.GONE);
                            activeOfferHolder.appIcon.stopAnimation();
                            activeOfferHolder.appIconOverlay.setVisibility(View.VISIBLE);
                            ImageCache.loadImage(appInfo.getIconUrl().replace("<type>", "small"), activeOfferHolder.appIconOverlay);
                        }
                    }

                    // Web offers hide the info icon. Its tag holds the position, which
                    // ItemViewClickListener is built to read along with this adapter.
                    if(content.isWebOffer()) {
                        activeOfferHolder.infoIcon.setVisibility(View.GONE);
                    } else {
                        activeOfferHolder.infoIcon.setVisibility(View.VISIBLE);
                    }
                    activeOfferHolder.infoIcon.setTag(position);
                    activeOfferHolder.infoIcon.setOnClickListener(new ItemViewClickListener(this));

                    // The whole row's tap uses the position stored under the whole_item key.
                    activeOfferHolder.activeOffersContainer.setTag(R.id.whole_item, position);
                    activeOfferHolder.activeOffersContainer.setOnClickListener(new WholeItemClickListener(this));

                    activeOfferHolder.sponsoredByText.setTypeface(Fonts.fontMono);
                    activeOfferHolder.dateAndUsageText.setTypeface(Fonts.fontMedium);
                    activeOfferHolder.appCategoryText.setTypeface(Fonts.fontMedium);
                    activeOfferHolder.usedText.setTypeface(Fonts.fontSerif);
                    activeOfferHolder.appNameText.setTypeface(Fonts.fontSerif);
                    activeOfferHolder.sponsorLogoText.setTypeface(Fonts.fontMedium);
                    activeOfferHolder.usesStatisticText.setTypeface(Fonts.fontMedium);
                    activeOfferHolder.claimAndInstallButton.setTypeface(Fonts.fontCondensed);
                    activeOfferHolder.claimAndInstallWithoutSponsorButton.setTypeface(Fonts.fontCondensed);
                    activeOfferHolder.openSponsoredOfferButton.setTypeface(Fonts.fontCondensed);
                    activeOfferHolder.genericSponsoredByText.setTypeface(Fonts.fontBoldItalic);
                    activeOfferHolder.genericSponsorLogoText.setTypeface(Fonts.fontCondensed);
                    activeOfferHolder.freeAmountText.setTypeface(Fonts.fontCondensed);
                    activeOfferHolder.freeAmountText1.setTypeface(Fonts.fontCondensed);
                    activeOfferHolder.specialMsgText.setTypeface(Fonts.fontCondensed);
                }
            } else if (viewType == 3) {

                // Sponsored reward layout. Usage-tracked rewards are either locked, showing usage
                // of granted data, or still in progress; untracked rewards are unclaimed and show
                // the claim button.
                if(viewHolder != null && viewHolder instanceof SponsoredRewardViewHolder) {
                    sponsoredRewardViewHolder = (SponsoredRewardViewHolder) viewHolder;
                }

                if(sponsoredRewardViewHolder != null) {
                    if (content.isTrackingUsage()) {
                        // The same brand that gets icon-only buttons elsewhere swaps the claim
                        // icon for the text open button here.
                        if (Brand.getBrand() == Brand.BrandType.VIOTECH) {
                            sponsoredRewardViewHolder.rewardClaimOfferButton.setVisibility(View.GONE);
                            sponsoredRewardViewHolder.rewardOpenButton.setVisibility(View.VISIBLE);
                        }
                        if (content.isLocked()) {
                            if (content.getUsageLimitBytes() != 0) {
                                // The offer bar shows the share still left. Example: a limit of
                                // 1000 with 250 used gives (1000-250)/1000*100 = 75. A limit of 0
                                // leaves the bar's previous value.
                                float percentageUsed = (float) (content.getUsageLimitBytes() - content.getTotalUsageBytes()) / content.getUsageLimitBytes() * 100.0F;
                                int percent = (int) percentageUsed;
                                sponsoredRewardViewHolder.offerProgressBar.setProgress(percent);
                            }
                            sponsoredRewardViewHolder.offerProgressBarContainer.setVisibility(View.VISIBLE);
                            sponsoredRewardViewHolder.rewardProgressBarContainer.setVisibility(View.GONE);
                            sponsoredRewardViewHolder.rewardContainer.setVisibility(View.GONE);
                            sponsoredRewardViewHolder.cardDivider.setVisibility(View.GONE);
                            // totalUsed holds the bytes left and remianingAmount holds the whole
                            // limit, and they fill offer_use_text in that order.
                            DataUnitConverter.FormattedSize totalUsed = DataUnitConverter
                                    .toReadableSize(content.getUsageLimitBytes() - content.getTotalUsageBytes(),
                                            null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                            DataUnitConverter.FormattedSize remianingAmount = DataUnitConverter.
                                    toReadableSize(content.getUsageLimitBytes(), null, true,
                                            false, CaseFormatter.CaseMode.NO_FORMATTING);
                            sponsoredRewardViewHolder.usedText.setText(String.format(
                                    AppUtils.getStringResource(R.string.offer_use_text),
                                    totalUsed.getValue(), remianingAmount.getValue()));
                            // Uses the first entry of getApps, so a sponsored reward row needs at
                            // least one app.
                            sponsoredRewardViewHolder.appIconAnim.loadImage(content.getApps().get(0).getIconUrl());
                            sponsoredRewardViewHolder.offerNameText.setText(content.getApps().get(0).getName());
                            // description differs for bonus rewards
                            String offerDescription = String.format(
                                    AppUtils.getStringResource(R.string.offer_description),
                                    remianingAmount.getValue(), AppUtils.getStringResource(
                                            content.isBonus() ? R.string.any_app_txt : R.string.app));
                            // Bonus rewards bold the first place where the any_app_txt string
                            // occurs in the formatted description.
                            if (content.isBonus()) {
                                String anyAppText = AppUtils.getStringResource(R.string.any_app_txt);
                                SpannableStringBuilder spannable = new SpannableStringBuilder(offerDescription);
                                int anyAppIndex = offerDescription.indexOf(anyAppText);
                                int endIndex = anyAppIndex + anyAppText.length();
                                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), anyAppIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sponsoredRewardViewHolder.offerDescText.setText(spannable);
                            } else {
                                sponsoredRewardViewHolder.offerDescText.setText(offerDescription);
                            }
                            String expiryString = "";
                            // formatTimeBetween returns comma-separated parts; with one day or
                            // less left only the text before the first comma is kept. Example: "a,
                            // b" becomes "a".
                            if (content.getEndTime() != -1) {
                                String expiryFormat = activity.getResources().getString(R.string.sponsored_reward_expired_in);
                                String endTime = DateTimeUtils.formatTimeBetween(serverTime, content.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ", ",", activity, true);
                                if (!AppUtils.isMoreThanOneDay(content.getEndTime() - serverTime)) {
                                    endTime = endTime.split(",")[0];
                                }
                                expiryString = String.format(expiryFormat, endTime);
                                sponsoredRewardViewHolder.rewardUsageExpiryText.setText(expiryString);
                            }
                            sponsoredRewardViewHolder.openForSponsoredRewardButton.setVisibility(View.VISIBLE);

                            // Button order: a bonus without sponsorship eligibility shows gray
                            // "activate", while an eligible bonus shows green with "deactivate" or
                            // "activate" from the saved active flag. Other rewards show "install"
                            // when the app is missing and green "open" otherwise.
                            if (content.isBonus() && !sessionManager.isEligibleForSponsorship()) {
                                sponsoredRewardViewHolder.openForSponsoredRewardButton.setBackgroundResource(R.drawable.rounded_bg_with_gray_color);
                                sponsoredRewardViewHolder.openForSponsoredRewardButton.setText(AppUtils.getStringResource(R.string.activate));
                            }
                            else if (content.isBonus()) {
                                sponsoredRewardViewHolder.openForSponsoredRewardButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                                if (preferences.getBoolean(PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, true)) {
                                    sponsoredRewardViewHolder.openForSponsoredRewardButton.setText(AppUtils.getStringResource(R.string.deactivate));
                                } else {
                                    sponsoredRewardViewHolder.openForSponsoredRewardButton.setText(AppUtils.getStringResource(R.string.activate));
                                }
                            }
                            else if (!AppUtils.isPackageInstalled(context, content.getApps().get(0).getPackageName())) {
                                sponsoredRewardViewHolder.openForSponsoredRewardButton.setText(AppUtils.getStringResource(R.string.install_text));
                                sponsoredRewardViewHolder.openForSponsoredRewardButton.setBackgroundResource(R.drawable.rounded_bg);
                            } else {
                                sponsoredRewardViewHolder.openForSponsoredRewardButton.setText(AppUtils.getStringResource(R.string.open));
                                sponsoredRewardViewHolder.openForSponsoredRewardButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                            }
                            sponsoredRewardViewHolder.statusText.setVisibility(View.VISIBLE);
                            sponsoredRewardViewHolder.statusText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.status_txt), CaseFormatter.CaseMode.UPPER_CASE));
                            sponsoredRewardViewHolder.progressStatusText.setVisibility(View.VISIBLE);
                            sponsoredRewardViewHolder.progressStatusText.setText(AppUtils.getStringResource(R.string.earned));
                            sponsoredRewardViewHolder.claimedOnText.setVisibility(View.GONE);
                            // The earned-on date uses the device clock, not serverTime, formatted
                            // as month/day/two-digit year.
                            String earnedOn = String.format(AppUtils.getStringResource(R.string.earned_on_by_using),
                                    DateTimeUtils.formatTimeFromMillis(System.currentTimeMillis(), "MM/dd/yy", false, false),
                                    content.getFirstContentApp().getName());
                            sponsoredRewardViewHolder.claimedOnText.setText(earnedOn);

                        } else {
                            // In-progress rewards show the app row with an install or open button
                            // and a reward bar for the data or time types; the offer bar and the
                            // activate button are hidden.
                            sponsoredRewardViewHolder.rewardAppNameText.setText(content.getFirstContentApp().getName());
                            String expiryString = "";
                            if (content.getEndTime() != -1) {
                                String expiryFormat = activity.getResources().getString(R.string.sponsored_reward_expired_in);
                                String endTime = DateTimeUtils.formatTimeBetween(serverTime, content.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ", ",", activity, true);
                                if (!AppUtils.isMoreThanOneDay(content.getEndTime() - serverTime)) {
                                    endTime = endTime.split(",")[0];
                                }
                                expiryString = String.format(expiryFormat, endTime);
                                sponsoredRewardViewHolder.rewardEarnedExpiryText.setText(expiryString);
                            }
                            if (!AppUtils.isPackageInstalled(context, content.getFirstContentApp().getPackageName())) {
                                sponsoredRewardViewHolder.rewardOpenButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                            } else {
                                sponsoredRewardViewHolder.rewardOpenButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                                sponsoredRewardViewHolder.rewardOpenButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                            }
                            ImageCache.loadImage(content.getFirstContentApp().getIconUrl().replace("<type>", "small"), sponsoredRewardViewHolder.rewardAppIcon);
                            String reqActionText = null;
                            if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA) {
                                sponsoredRewardViewHolder.rewardProgressBarContainer.setVisibility(View.GONE);
                                reqActionText = String.format(AppUtils.getStringResource(R.string.install_and_open_text), AppUtils.getStringResource(R.string.app));
                            } else if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA_DATA) {
                                // CPA_DATA shows the bar only with a non-zero threshold. Example:
                                // 300 claimed of 1200 gives 25 percent, with the remaining 900
                                // formatted as readable data.
                                if (content.getThreshold() != 0) {
                                    sponsoredRewardViewHolder.rewardProgressBarContainer.setVisibility(View.VISIBLE);
                                    reqActionText = String.format(AppUtils.getStringResource(R.string.install_and_use_text), AppUtils.getStringResource(R.string.app), content.getThresholdText());

                                    DataUnitConverter.FormattedSize formattedSize = DataUnitConverter
                                            .toReadableSize(content.getThreshold() - content.getClaimedAt(),
                                                    null, true, false,
                                                    CaseFormatter.CaseMode.NO_FORMATTING);
                                    sponsoredRewardViewHolder.rewardAppRemainingText.setText(String.format(AppUtils.getStringResource(R.string.remaining_txt), formattedSize.getValue()));
                                    float percentageUsed = (float) content.getClaimedAt() / content.getThreshold() * 100.0F;
                                    int percent = (int) percentageUsed;
                                    sponsoredRewardViewHolder.rewardProgressBar.setProgress(percent);
                                }
                            } else if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA_TIME) {
                                // CPA_TIME shows the bar container even when the threshold is 0,
                                // but only fills text and progress when it is non-zero.
                                sponsoredRewardViewHolder.rewardProgressBarContainer.setVisibility(View.VISIBLE);
                                if (content.getThreshold() != 0) {
                                    reqActionText = String.format(AppUtils.getStringResource(R.string.install_and_use_text), AppUtils.getStringResource(R.string.app), content.getThresholdText());
                                    float percentageUsed = (float) content.getClaimedAt() / content.getThreshold() * 100.0F;
                                    int percent = (int) percentageUsed;
                                    sponsoredRewardViewHolder.rewardProgressBar.setProgress(percent);
                                    String remainingWatchedTime = DateTimeUtils.formatDuration(content.getThreshold() - content.getClaimedAt(),
                                            " ", " ", context);
                                    sponsoredRewardViewHolder.rewardAppRemainingText.setText(String.format(AppUtils.getStringResource(R.string.remaining_txt), remainingWatchedTime));
                                }
                            }
                            // With a zero threshold reqActionText stays null, and the action line
                            // shows empty text.
                            sponsoredRewardViewHolder.rewardAppActionText.setText(reqActionText);
                            sponsoredRewardViewHolder.appIconAnim.loadImage(content.getApps().get(0).getIconUrl());
                            sponsoredRewardViewHolder.offerNameText.setText(content.getApps().get(0).getName());
                            sponsoredRewardViewHolder.offerDescText.setText(String.format(AppUtils.getStringResource(R.string.offer_description), content.getUsageLabel(), content.getApps().get(0).getName()));


                            sponsoredRewardViewHolder.offerProgressBarContainer.setVisibility(View.GONE);
                            sponsoredRewardViewHolder.openForSponsoredRewardButton.setVisibility(View.GONE);
                            // The claimed-on date also comes from the device clock at bind time.
                            String earnedOn = String.format(AppUtils.getStringResource(R.string.claimed_on_date),
                                    DateTimeUtils.formatTimeFromMillis(System.currentTimeMillis(), "MM/dd/yy", false, false));
                            sponsoredRewardViewHolder.claimedOnText.setText(earnedOn);
                            sponsoredRewardViewHolder.statusText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.status_txt), CaseFormatter.CaseMode.UPPER_CASE));
                            sponsoredRewardViewHolder.progressStatusText.setText(AppUtils.getStringResource(R.string.in_progress_text));

                            sponsoredRewardViewHolder.appIconAnim.loadImage(content.getApps().get(0).getIconUrl());
                        }
                    } else {
                        // Unclaimed rewards show the claim control, an "unclaimed" status and the
                        // required action.
                        sponsoredRewardViewHolder.rewardAppNameText.setText(content.getFirstContentApp().getName());
                        if (Brand.getBrand() == Brand.BrandType.VIOTECH) {
                            sponsoredRewardViewHolder.rewardClaimOfferButton.setImageResource(R.drawable.offer_open_icon);
                            sponsoredRewardViewHolder.rewardClaimOfferButton.setVisibility(View.VISIBLE);
                            sponsoredRewardViewHolder.rewardOpenButton.setVisibility(View.GONE);
                        } else {
                            sponsoredRewardViewHolder.rewardOpenButton.setText(AppUtils.getStringResource(R.string.claim_offer_text));
                        }
                        ImageCache.loadImage(content.getFirstContentApp().getIconUrl().replace("<type>", "small"), sponsoredRewardViewHolder.rewardAppIcon);
                        sponsoredRewardViewHolder.statusText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.status_txt), CaseFormatter.CaseMode.UPPER_CASE));
                        sponsoredRewardViewHolder.progressStatusText.setText(AppUtils.getStringResource(R.string.unclaimed));
                        String reqActionText = null;
                        if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA) {
                            sponsoredRewardViewHolder.rewardProgressBarContainer.setVisibility(View.GONE);
                            reqActionText = String.format(AppUtils.getStringResource(R.string.install_and_open_text), AppUtils.getStringResource(R.string.app));
                        } else if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA_DATA) {
                            if (content.getThreshold() != 0) {
                                reqActionText = String.format(AppUtils.getStringResource(R.string.install_and_use_text), AppUtils.getStringResource(R.string.app), content.getThresholdText());
                            }
                        } else if (content.getRewardType() == RewardCompletionTracker.RewardType.CPA_TIME) {
                            sponsoredRewardViewHolder.rewardProgressBarContainer.setVisibility(View.VISIBLE);
                            if (content.getThreshold() != 0) {
                                reqActionText = String.format(AppUtils.getStringResource(R.string.install_and_use_text), AppUtils.getStringResource(R.string.app), content.getThresholdText());
                            }
                        }
                        sponsoredRewardViewHolder.rewardAppActionText.setText(reqActionText);
                        // Both progress containers end up hidden for unclaimed rewards, whatever
                        // the type branches above set.
                        sponsoredRewardViewHolder.rewardProgressBarContainer.setVisibility(View.GONE);
                        sponsoredRewardViewHolder.offerProgressBarContainer.setVisibility(View.GONE);
                        sponsoredRewardViewHolder.openForSponsoredRewardButton.setVisibility(View.GONE);
                        sponsoredRewardViewHolder.appIconAnim.loadImage(content.getApps().get(0).getIconUrl());
                        sponsoredRewardViewHolder.offerNameText.setText(content.getApps().get(0).getName());
                        sponsoredRewardViewHolder.offerDescText.setText(String.format(AppUtils.getStringResource(R.string.offer_description), content.getUsageLabel(), content.getApps().get(0).getName()));

                    }

                    // The activate button's position tag is set for every reward row, though an
                    // ineligible bonus gets no listener.
                    sponsoredRewardViewHolder.openForSponsoredRewardButton.setTag(R.id.whole_item, position);

                    // bonus rewards get a click handler only when eligible for sponsorship
                    if (!content.isBonus() || sessionManager.isEligibleForSponsorship()) {
                        sponsoredRewardViewHolder.openForSponsoredRewardButton.setOnClickListener(new OfferActivationClickListener(this));
                    } else {
                        sponsoredRewardViewHolder.openForSponsoredRewardButton.setOnClickListener(null);
                    }

                    // The app button area and the whole card each carry the position under
                    // whole_item for their own listeners.
                    sponsoredRewardViewHolder.rewardButtonContainer.setTag(R.id.whole_item, position);
                    sponsoredRewardViewHolder.rewardButtonContainer.setOnClickListener(new OfferActionClickListener(this));

                    sponsoredRewardViewHolder.layoutSponsoredReward.setTag(R.id.whole_item, position);
                    sponsoredRewardViewHolder.layoutSponsoredReward.setOnClickListener(new CategoryOfferDetailClickListener(this));
                    sponsoredRewardViewHolder.offerNameText.setTypeface(Fonts.fontCondensed);
                    sponsoredRewardViewHolder.rewardAppNameText.setTypeface(Fonts.fontCondensed);
                    sponsoredRewardViewHolder.offerDescText.setTypeface(Fonts.fontLight);
                    sponsoredRewardViewHolder.progressStatusText.setTypeface(Fonts.fontLight);
                    sponsoredRewardViewHolder.statusText.setTypeface(Fonts.fontBoldItalic);
                    sponsoredRewardViewHolder.redeemOfferText.setTypeface(Fonts.fontCondensed);
                }

            } else {

                // History layout, bound for HISTORY and for any type code other than 0, 1 and 3.
                if(viewHolder != null && viewHolder instanceof HistoryViewHolder) {
                    historyViewHolder = (HistoryViewHolder) viewHolder;
                }

                if(historyViewHolder != null) {
                    // Hidden entries are section headings, "pending" for usage-tracked ones and
                    // "recent history" otherwise; entries with a usage sync in progress show only
                    // the divider line.
                    if (offers.get(position).isHidden()) {
                        if (offers.get(position).isTrackingUsage()) {
                            historyViewHolder.headingText.setText(resources.getString(R.string.pending));
                            historyViewHolder.headingText.setTextColor(resources.getColor(R.color.orange));
                        } else {
                            historyViewHolder.headingText.setText(resources.getString(R.string.recent_history));
                            historyViewHolder.headingText.setTextColor(resources.getColor(R.color.orange));
                        }
                        historyViewHolder.headingText.setVisibility(View.VISIBLE);
                        historyViewHolder.appNameContainer.setVisibility(View.GONE);
                        historyViewHolder.dividerLine.setVisibility(View.GONE);
                    } else if (offers.get(position).isUsageSyncInProgress()) {
                        historyViewHolder.headingText.setVisibility(View.GONE);
                        historyViewHolder.appNameContainer.setVisibility(View.GONE);
                        historyViewHolder.dividerLine.setVisibility(View.VISIBLE);
                    } else {

                        historyViewHolder.dividerLine.setVisibility(View.GONE);
                        historyViewHolder.headingText.setVisibility(View.GONE);
                        historyViewHolder.appNameContainer.setVisibility(View.VISIBLE);

                        // Non-in-app, non-web entries are named after their first content app, and
                        // all others use the offer title.
                        historyViewHolder.appNameText.setText(!offers.get(position).isInAppOffer() && !offers.get(position).isWebOffer() ? offers.get(position).getFirstContentApp().getName() : offers.get(position).getTitle());
                        String time = "";
                        // Status order: earned first, then the reward states exhausted, locked,
                        // tracking and valid, then the purchase and claim states. Each case also
                        // chooses which timestamp feeds the date column.
                        if (offers.get(position).isEarned()) {
                            historyViewHolder.planText.setText(offers.get(position).getRewardValue());
                            historyViewHolder.pendingStatusText.setText(resources.getString(R.string.earned));
                            time = offers.get(position).getTimestamp();
                        } else if (offers.get(position).isReward()) {
                            if (offers.get(position).isExhausted()) {
                                historyViewHolder.planText.setText(offers.get(position).getRewardValue());
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.expired));
                                time = offers.get(position).getEndTimeText();
                            } else if (offers.get(position).isLocked()) {
                                historyViewHolder.planText.setText(offers.get(position).getUsageAltLabel());
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.earned));
                                time = offers.get(position).getExpiringOn();
                            } else if (offers.get(position).isTrackingUsage()) {
                                historyViewHolder.planText.setText(offers.get(position).getRewardValue());
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.pending));
                                time = offers.get(position).getClaimedOn();
                            } else if (offers.get(position).isValid()) {

                                if (!offers.get(position).hasClaimableApps() && !offers.get(position).isBonus()) {
                                    historyViewHolder.planText.setText(offers.get(position).getRewardValue());
                                    historyViewHolder.pendingStatusText.setText(resources.getString(R.string.completed));
                                    time = offers.get(position).getCompletedOn();
                                } else {
                                    historyViewHolder.planText.setText(offers.get(position).getUsageAltLabel());
                                    // A valid reward with claimable apps or a bonus is marked
                                    // earned only when getTrackingUrl equals the localized
                                    // "earned" string, and completed otherwise.
                                    if (resources.getString(R.string.earned).equals(offers.get(position).getTrackingUrl())) {
                                        historyViewHolder.pendingStatusText.setText(resources.getString(R.string.earned));
                                        time = offers.get(position).getExpiringOn();
                                    } else {
                                        historyViewHolder.pendingStatusText.setText(resources.getString(R.string.completed));
                                        time = offers.get(position).getCompletedOn();
                                    }
                                }
                            } else {
                                // A reward in none of these states gets a null time, which blanks
                                // the date column below.
                                time = null;
                            }
                        } else {
                            // Non-reward entries: purchased while eligible and not valid,
                            // completed while eligible and valid, claimed when tracked or claimed,
                            // expired when stopped.
                            if (offers.get(position).isEligible() && !offers.get(position).isValid()) {
                                historyViewHolder.planText.setText(getUsageText(offers.get(position)));
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.purchased));
                                time = offers.get(position).getPurchasedOn();

                            } else if (offers.get(position).isEligible() && offers.get(position).isValid()) {

                                historyViewHolder.planText.setText(getUsageText(offers.get(position)));
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.completed));
                                time = offers.get(position).getCompletedOn();
                            } else if (offers.get(position).isUsageTracked()) {
                                historyViewHolder.planText.setText(getUsageText(offers.get(position)));
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.claimed));
                                time = offers.get(position).getClaimedOn();
                            } else if (offers.get(position).isClaimed()) {
                                historyViewHolder.planText.setText(getUsageText(offers.get(position)));
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.claimed));
                                time = offers.get(position).getClaimedOn();
                            } else if (offers.get(position).isStopped()) {
                                historyViewHolder.planText.setText(getUsageText(offers.get(position)));
                                historyViewHolder.pendingStatusText.setText(resources.getString(R.string.expired));
                                time = offers.get(position).getEndTimeText();
                            } else {
                                // Remaining entries take their plan text from getUsageText and
                                // their date from the end time.
                                historyViewHolder.planText.setText(getUsageText(offers.get(position)));
                                if (offers.get(position).isStopped()) {
                                    UsageLimit.ExhaustReason exhaustionReason = offers.get(position).getExhaustReason();
                                    if (exhaustionReason == UsageLimit.ExhaustReason.TIME) {
                                        historyViewHolder.pendingStatusText.setText(resources.getString(R.string.expired));
                                    } else {
                                        historyViewHolder.pendingStatusText.setText(resources.getString(R.string.completed));
                                    }
                                } else {
                                    historyViewHolder.pendingStatusText.setText("");
                                }
                                time = offers.get(position).getEndTimeText();
                            }
                        }

                        // Dates are UTC timestamps converted to day, short month and quoted
                        // two-digit year; an empty or null time clears the column.
                        if (TextUtils.isEmpty(time)) {
                            historyViewHolder.dateText.setText("");
                        } else {
                            historyViewHolder.dateText.setText(DateTimeUtils.convertTime(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM ''yy", false, false));
                        }

                        // The info image appears for rewards still tracking usage with no
                        // claimable apps. Otherwise it is GONE for the sponsored operator type and
                        // INVISIBLE for others, which keeps its space in the row.
                        if (content.isTrackingUsage() && !content.isExhausted() && !content.hasClaimableApps()) {
                            historyViewHolder.infoImage.setVisibility(View.VISIBLE);
                        } else {
                            if (AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.SPONSORED.name())) {
                                historyViewHolder.infoImage.setVisibility(View.GONE);
                            } else {
                                historyViewHolder.infoImage.setVisibility(View.INVISIBLE);
                            }
                        }
                        historyViewHolder.infoImage.setTag(position);
                        historyViewHolder.infoImage.setOnClickListener(new HistoryItemClickListener(this, content));
                    }
                    historyViewHolder.headingText.setTypeface(Fonts.fontMedium);
                    historyViewHolder.appNameText.setTypeface(Fonts.fontCondensed);
                    historyViewHolder.dateText.setTypeface(Fonts.fontLight);
                    historyViewHolder.planText.setTypeface(Fonts.fontLight);
                    historyViewHolder.pendingStatusText.setTypeface(Fonts.fontLight);
                }
            }
        }
    }

    /**
     * Unlimited offers (-1) show their alternate usage label with initial capitals; limited offers
     * show it unchanged.
     */
    private String getUsageText(Content content) {
        return content.getUsageLimitBytes() == -1 ? CaseFormatter.format(content.getUsageAltLabel(), CaseFormatter.CaseMode.INITAL_CAPS_CASE) : content.getUsageAltLabel();
    }

    /**
     * Sends the reward install click event with the campaign id as a string; the reward type key
     * is left out when type is null.
     */
    void trackRewardInstallClick(int campaignId, OfferType type) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaignId));
        if (type != null) {
            properties.put(MetricsTracker.EventParam.rewardType.toString(), type.toString());
        }
        analyticsTracker.trackEventWithProperties(MetricsTracker.EventType.REWARD_INSTALL_BUTTON_CLICK, properties);
    }

    /**
     * Reports the campaign click to the shared SearchEventTracker instance.
     */
    void trackCampaignClick(int campaignId) {
        SearchEventTracker.getInstance().onCampaignClicked(campaignId);
    }

    /**
     * Estimates the list's visible height in pixels: screen height minus the header dimensions,
     * minus heightExtra. Example: a 1920 px screen with 600 px of headers and heightExtra 2 gives
     * 1318. Without a context it returns 280.
     */
    protected int computeListHeight(int heightExtra) {
        int height = (int)(280 * 1);

        if(context != null) {
            Resources resources = context.getResources();
            int deviceHeight = resources.getDisplayMetrics().heightPixels;
            int minusVal = 0;
            // The tab container height is subtracted only when any active, locked, upcoming or
            // pending campaigns exist.
            if (appSettings.hasActiveCampaigns() || appSettings.isLockedCampaignsShown() || appSettings.hasUpcomingCampaigns() || appSettings.hasPendingCampaigns()) {
              minusVal = (int) (resources.getDimensionPixelSize(R.dimen.home_action_bar_height)
                           + resources.getDimensionPixelSize(R.dimen.featured_container_height)
                           +resources.getDimensionPixelSize(R.dimen.tab_container_height)
                           +resources.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top));
                height = deviceHeight - minusVal + (-1 * heightExtra);
            } else {

                minusVal = (int) (resources.getDimensionPixelSize(R.dimen.home_action_bar_height)
                            +resources.getDimensionPixelSize(R.dimen.featured_container_height)
                            +resources.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top));
                height = deviceHeight - minusVal + (-1 * heightExtra) ;
            }
            // A retryCount of exactly 1 also subtracts the counter container height, and the
            // height is recomputed from the larger total.
            if(AppSettings.retryCount == 1) {
                minusVal += resources.getDimensionPixelSize(R.dimen.counter_container_height);
                height = (-1 * heightExtra) + (deviceHeight - minusVal);
            }
        }
        return height;
    }

    /**
     * Counts the in-app offers from startPosition to endPosition, stopping after the first row
     * whose height, plus spacing, uses up the list height. Example: a height of 1000, spacing 14
     * and three in-app rows of 400 each leave 586, then 172, then -242, giving 3, since the row
     * that crosses zero still counts.
     */
    private int countInAppOffersInRange(int startPosition, int endPosition, int[] offerHeightArr) {
        int count = 0;
        int i = 0;

        // The value from FreewayUtils.getConnectionType is passed as heightExtra and so subtracted
        // from the screen-based height.
        int listHeight = computeListHeight(FreewayUtils.getConnectionType());

        int campaignItemVerticalSpacing = context.getResources().getDimensionPixelSize(R.dimen.dp_size_7);

        int offerHeight = 0;
        for (int j=startPosition; j<=endPosition; j++) {
            // offerHeightArr is read at index i, which moves only when the position exists in
            // offers, so the array needs an entry for each such position in the range.
            if (offerHeightArr != null) {
                offerHeight = offerHeightArr[i];
                listHeight -= offerHeight;   // reduce available height by height of item we're considering
                listHeight -= campaignItemVerticalSpacing;  // reduce by spacing between items
            }
            if (offers != null && offers.size() > j) {
                Content content = offers.get(j);
                if (content.isInAppOffer()) {
                    ++count;
                }
                i++;    // increment index for offerHeightArr

                if (listHeight <= 0) {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Fills the usage bar and text for an active row. The percent is total*100/limit with integer
     * division, and 0 when the limit is 0. Example: 250 of 1000 gives 25, and 999 of 1000 gives
     * 99.
     */
    private void updateActiveUsage(ActiveOfferViewHolder activeOfferHolder, Content content, int position) {
        activeOfferHolder.dateAndUsageText.setTextColor(activity.getResources().getColor(R.color.black));
        long usagePercentage = (long) (content.getUsageLimitBytes() != 0 ? ((content.getTotalUsageBytes() * 100) / content.getUsageLimitBytes()) : 0);
        int percent = (int) usagePercentage;
        activeOfferHolder.usesStatisticContainer.setTag(position);
        activeOfferHolder.usesStatisticContainer.setVisibility(View.VISIBLE);
        setProgressValue(activeOfferHolder.usageProgressBar, percent);
        DataUnitConverter.FormattedSize formattedSize = DataUnitConverter
                .toReadableSize(content.getTotalUsageBytes(),
                        AppUtils.getStringResource(R.string.space), true, false, CaseFormatter.CaseMode.NO_FORMATTING);
        String usageValue;
        if (content.getUsageLimitBytes() == -1) {
            usageValue = formattedSize.getValue() + "/" + resources
                    .getString(R.string.unlimited);
        } else {
            usageValue = formattedSize.getValue() + "/" + content.getUsageAltLabel();
        }
        activeOfferHolder.usesStatisticText.setText(usageValue);

        // Unlimited offers hide the bar and keep only the "used / unlimited" text.
        if (content.getUsageLimitBytes() == -1) {
            activeOfferHolder.usageProgressBar.setVisibility(View.GONE);
            activeOfferHolder.usesStatisticText.setText(usageValue);
        }
    }

    /**
     * Sets a button's face by priority: exhausted gives a disabled gray "expired" button, tracking
     * usage gives green "open" or "install" by installation, valid gives a disabled gray
     * "completed" button, and anything else, including null content, gives an enabled "install"
     * button.
     */
    private void updateButtonState(Button installButton, Content content) {
        if(content != null && content.isExhausted()) {
            installButton.setEnabled(false);
            installButton.setAlpha(1f);
            installButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            installButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.expired_button_gray_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        } else if (content != null && content.isTrackingUsage()) {
            // Tracking usage needs a first content app, since its package name decides between
            // open and install.
            if(AppUtils.isPackageInstalled(activity, content.getFirstContentApp().getPackageName())) {
                installButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                installButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
            } else {
                installButton.setBackgroundResource(R.drawable.rounded_bg);
                installButton.setText((CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE)));
            }
            installButton.setEnabled(true);
        } else if (content != null && content.isValid()) {
            installButton.setEnabled(false);
            installButton.setAlpha(1f);
            installButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            installButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.completed), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        } else {
            installButton.setEnabled(true);
            installButton.setBackgroundResource(R.drawable.rounded_bg);
            installButton.setText((CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE)));
        }
    }

    /**
     * Sets the subscription action button. Eligible in-app offers get "choose app" for several
     * apps, or else "install" or "open"; ineligible ones get "buy now". Usage-tracked offers get
     * "open" or "install". Exhausted offers get a disabled gray "expired", and everything else the
     * orange active text.
     */
    private void updateActionButton(Button actionButton, Content content) {
        if (content != null && content.isInAppOffer()) {
            actionButton.setEnabled(true);
            actionButton.setAlpha(1f);

            if (content.isEligible()) {
                // The operator-block gray applies only in the several-app case, because the
                // install and open cases below reset the background.
                if(appSettings.isBlockedByOperator()) {
                    actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                }
                else {
                    actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                }
                if(content.getContentApps() != null && content.getContentApps().size() > 1) {
                    actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.choose_app_txt), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                } else if(!AppUtils.isPackageInstalled(context, content.getFirstContentApp().getPackageName())) {
                    actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                    actionButton.setBackgroundResource(R.drawable.rounded_bg);
                } else {
                    actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                    actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                }
            } else {
                // An ineligible in-app offer changes only the text, so the button keeps whatever
                // background it had before.
                actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.text_subscription_intro_buy_now), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
            }
        } else if (content != null && content.isUsageTracked()) {
            actionButton.setEnabled(true);
            actionButton.setAlpha(1f);
            // Web offers count as installed, so they always show "open".
            if(content.isWebOffer() || AppUtils.isPackageInstalled(context, content.getFirstContentApp().getPackageName())) {
                actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
            } else {
                actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                actionButton.setBackgroundResource(R.drawable.rounded_bg);
            }
        } else if (content != null && content.isExhausted()) {
            actionButton.setEnabled(false);
            actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            actionButton.setAlpha(1f);
            actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.expired_button_gray_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        } else {
            actionButton.setEnabled(true);
            actionButton.setBackgroundResource(R.drawable.rounded_bg);
            actionButton.setAlpha(1f);
            actionButton.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.active_button_orange_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        }
    }

    /**
     * Sets the maximum to 100 first, so percent is read on a 0 to 100 scale; ProgressBar keeps the
     * value within that range.
     */
    private void setProgressValue(ProgressBar progressbar, int percent) {
        progressbar.setMax(100);
        progressbar.setProgress(percent);
    }

    /**
     * Styles fullText through indexes measured on text: serif from replace.length() to
     * text.length(), and white or orange from 0 to text.length(). fullText must be at least as
     * long as text, or setSpan throws. Example: text "expires in 3 days" styles the first 17
     * characters of fullText.
     */
    private void setHighlightedTextColored(String text, String fullText, TextView textView, String replace, boolean showWhiteText) {
        Spannable WordtoSpan = new SpannableString(fullText);

        StyledTypefaceSpan span = new StyledTypefaceSpan("", Fonts.fontSerif);

        WordtoSpan.setSpan(span, replace.length(), text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        WordtoSpan.setSpan(new ForegroundColorSpan(showWhiteText ? AppUtils.getColorValue(R.color.white) : AppUtils.getColorValue(R.color.orange)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(WordtoSpan);
    }

    /**
     * The default variant colours the highlighted part orange.
     */
    private void setHighlightedText(String text, String fullText, TextView textView, String replace) {
       setHighlightedTextColored(text, fullText, textView, replace, false);
    }

    /**
     * Maps each position to a layout code: ACTIVE gives 3 for offers with claimable apps and 1 for
     * the rest, HISTORY always gives 2, MYFAV gives 1 for visible campaigns and 0 for the rest,
     * and any other category gives 3 or 0 by claimable apps.
     */
    @Override
    public int getItemViewType(int position) {
        int basicViewType;
        if (offerType == OfferCategory.ACTIVE) {
            if(offers.get(position).hasClaimableApps()) {
                basicViewType = 3;
            } else {
                basicViewType = 1;
            }
        } else if(offerType == OfferCategory.HISTORY){
            basicViewType = 2;
        } else if (offerType == OfferCategory.MYFAV) {
            FileLogger.logInfo(TAG, "position: " + position);
            if (appSettings.isCampaignVisible(offers.get(position))) {
                basicViewType = 1;
            } else {
                basicViewType = 0;
            }
        } else {
            if(offers.get(position).hasClaimableApps()) {
                basicViewType = 3;
            } else {
                basicViewType = 0;
            }
        }
        return basicViewType;
    }

    /**
     * Does nothing unless the package is installed. It raises the in-progress flag, logs the
     * launch to two tracking providers and then sets the system-dialog and internal-launch flags.
     * Only the second provider's event carries the package name.
     */
    void launchApp(String packageName,  int campaignId, int appId) {
        if(FreewayUtils.isPackageInstalled(packageName, activity)) {
            AppFlag.IS_IN_PROGRESS.setEnabled(true);

            Map<String, Object> paramsFreeway = new HashMap<>();
            Map<String, Object> paramsClevertap = new HashMap<>();

            paramsFreeway.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaignId));
            paramsFreeway.put(MetricsTracker.EventParam.appId.toString(), String.valueOf(appId));
            paramsFreeway.put(MetricsTracker.EventParam.packageName.toString(), packageName);

            // The package name is copied into the second map before it is removed from the first,
            // so the order of these two lines matters.
            paramsClevertap.putAll(paramsFreeway);

            paramsFreeway.remove(MetricsTracker.EventParam.packageName.toString());

            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            tracker.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, paramsFreeway, TrackingOptions.Provider.Freeway);
            tracker.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, paramsClevertap, TrackingOptions.Provider.CleverTap);

            AppFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
            AppFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(true);
        }
    }

    /**
     * Shows the roaming_hazard layout as a long toast centred vertically.
     */
    private void showRoamingHazardToast() {
        LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.roaming_hazard,null,false);
        final Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(view);
        toast.show();
    }

    /**
     * Offsets the tooltip in pixels by the number of apps in steps of 6, 12 and 18, scaled by
     * screen density and rounded. Example: density 2.0, 10 apps, span 3 and last span 3 go to the
     * second table, giving 105*2+0.5 = 210. With last span 2 and orientation 0 the first table
     * gives 226.
     */
    public int calculateTooltipOffset(Content content, int spanCount, int orientation, int lastItemSpanCount) {
        float screenDensity = context.getResources().getDisplayMetrics().density;
        tooltipOffset = 0;

        // The first table needs orientation 0 or 1, a span of 2 or 3 and a last-row span of 1 or
        // 2; the others fall through to the equal-span and one-less tables, and an offer with a
        // single app leaves the offset at 0.
        if ((orientation == 0 || orientation == 1) && (spanCount == 3 || spanCount == 2)
                && (lastItemSpanCount == 2 || lastItemSpanCount == 1)) {
            if (content.getContentApps().size() > 18) {
                tooltipOffset = (int) (screenDensity * 223 + 0.5f);
            } else if (content.getContentApps().size() > 12) {
                tooltipOffset = (int) (screenDensity * 168 + 0.5f);
            } else if (content.getContentApps().size() > 6) {
                tooltipOffset = (int) (screenDensity * 113 + 0.5f);
            } else if (content.getContentApps().size() > 1) {
                tooltipOffset = (int) (screenDensity * 58 + 0.5f);
            }
        } else if (spanCount == lastItemSpanCount) {
            if (content.getContentApps().size() > 18) {
                tooltipOffset = (int) (screenDensity * 215 + 0.5f);
            } else if (content.getContentApps().size() > 12) {
                tooltipOffset = (int) (screenDensity * 160 + 0.5f);
            } else if (content.getContentApps().size() > 6) {
                tooltipOffset = (int) (screenDensity * 105 + 0.5f);
            } else if (content.getContentApps().size() > 1) {
                tooltipOffset = (int) (screenDensity * 50 + 0.5f);
            }
        } else if ((spanCount - 1) == lastItemSpanCount) {
            if (content.getContentApps().size() > 18) {
                tooltipOffset = (int) (screenDensity * 165 + 0.5f);
            } else if (content.getContentApps().size() > 12) {
                tooltipOffset = (int) (screenDensity * 110 + 0.5f);
            } else if (content.getContentApps().size() > 6) {
                tooltipOffset = (int) (screenDensity * 55 + 0.5f);
            } else if (content.getContentApps().size() > 1) {
                tooltipOffset = (int) (screenDensity * 0 + 0.5f);
            }
        }

        return tooltipOffset;
    }

    /**
     * Builds a six-column grid of the offer's apps inside the tooltip layout and shows it. The
     * "above" form anchors at a screen point below the tile and reports dismissal to onDismiss,
     * while the other form anchors to the view and closes on an outside touch.
     */
    public void showTooltip(View view, Context context, Content content, int position, boolean above) {
        // Set up the layout
        View tooltipLayout = LayoutInflater.from(context).inflate(R.layout.tool_tip_with_open_button_icon, null);

        // Set up the RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6);
        // The grid adapter gets this adapter, which handles taps through onTooltipClick.
        RecyclerView recyclerView = ((RecyclerView) tooltipLayout.findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new TooltipAdapter(context, content, this));
        // Must follow setAdapter, because limitRecyclerHeight reads the adapter's item count.
        limitRecyclerHeight(recyclerView);

        // Show the Tooltip
        if (above) {
            tooltipAbove = true;
            int offsets[] = new int[2];
            view.getLocationOnScreen(offsets);
            // The y coordinate moves to the tile's bottom edge plus 4 px, so the bubble sits just
            // under the tile.
            offsets[1] = offsets[1] + view.getHeight() + 4;     // bottom of the tile, plus 4 px extra offset

            new Tooltip(context)
                    .setContentView(tooltipLayout)
                    .setBubbleColor(context.getResources().getColor(android.R.color.transparent))
                    .setAnchorLocation(offsets)
                    .setArrowPosition(1)
                    .setDismissListener(this)
                    .setFullWidth(false)
                    .setOuterBackgroundColor(context.getResources().getColor(android.R.color.transparent))
                    .show();
        } else {
            tooltipAbove = false;
            new Tooltip(context)
                    .setContentView(tooltipLayout)
                    .setBubbleColor(context.getResources().getColor(android.R.color.transparent))
                    .setAnchorView(view)
                    .setArrowPosition(1)
                    .setOutsideTouchable(true)
                    .setFullWidth(false)
                    .setOuterBackgroundColor(context.getResources().getColor(android.R.color.transparent))
                    .show();
        }
    }

    @Override
    public void onDismiss() {
        new Tooltip(context).dismiss();     // Close the current tooltip
        if (listener != null) {
            // The third argument is the index of the last ready campaign, one less than their
            // count.
            listener.onSeekDetailed(tooltipPosition, tooltipAbove, appSettings.getReadyCampaigns().size() - 1, tooltipOffset);   // Pass in the tile position along with whether the tooltip is above the tile or below
        }
    }

    /**
     * Caps the app grid at 195 dp once it holds more than 24 apps, four rows of six. Example:
     * density 3.0 gives 585 px. Smaller grids keep their layout height.
     */
    public void limitRecyclerHeight(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() > 24) {
            int height = (int) (context.getResources().getDisplayMetrics().density * 195 + 0.5f);
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = height;
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Ignores a tap whose index is not below the offer's app count before passing it on.
     */
    @Override
    public void onTooltipClick(int offerIndex, Content content) {
        if (offerIndex < content.getContentApps().size()) {
            handleOfferClick(content, offerIndex);
        }
    }

    /**
     * Three routes. Web offers open WebViewOfferActivity with the category and campaign id as
     * extras. When UsagePermissionDialog.isSupported returns true, the VPN flow starts. Otherwise
     * the app at position in getContentApps() is launched, or a toast explains why not;
     * onTooltipClick checks that index first.
     */
    public void handleOfferClick(Content content, int position) {

        // Web offers open WebViewOfferActivity with the category under "from" and the offer id
        // under "campaignId".
        if (content.isWebOffer()) {
            Intent intent = new Intent(activity, WebViewOfferActivity.class);
            intent.putExtra("from", offerType.toString());
            intent.putExtra("campaignId", content.getId());
            activity.startActivity(intent);

        } else if (UsagePermissionDialog.isSupported(activity)) {
            ((VpnBaseActivity)activity).onResumeExtra();
        } else {
            // The position indexes getContentApps, and the tooltip path checks its upper bound
            // before calling.
            AppInfo appInfo = content.getContentApps().get(position);

            String appName = "";
            String pkgString = "";
            if (appInfo != null) {
                pkgString = appInfo.getPackageName();
                appName = appInfo.getName();
            }

            // Unlimited offers (-1) use the overpass message for the app name, and others the
            // general active-offer message; it is shown only when the VPN check below fails.
            String toastMsg = content.getUsageLimitBytes() == -1 ? String.format(activity.getResources().getString(R.string.active_offer_toast_msg_overpass), appName)
                    : String.format(activity.getResources().getString(R.string.active_offer_toast_msg), appName);

            // An empty package name, including a null app entry, shows the validation-problem
            // toast instead.
            if (!pkgString.equalsIgnoreCase("")) {
                // The app opens only when the VPN is connected or auto-connect is on; otherwise
                // the user gets toastMsg.
                if (VpnFacade.getConnectionState() == VpnState.CONNECTED
                        || preferences.getBoolean(PreferenceKey.AUTO_CONNECT_VPN, true)) {

                    FreewaySdkManager manager = Injector.get(FreewaySdkManager.class);
                    // The roaming hazard toast shows only when the user is not eligible for
                    // sponsorship and the connection is up, metered and roaming. The launch
                    // continues either way.
                    if(!manager.isEligibleForSponsorship() && ConnectivityUtil.isConnected()
                            && ConnectivityUtil.getConnectionState(activity).isMetered()
                            && ConnectivityUtil.getConnectionState(activity).isRoaming()) {
                        showRoamingHazardToast();
                    }

                    // Launch tracking and flags come first, then openAppOrStore opens the app or
                    // its store page with the campaign id and saved user id.
                    launchApp(pkgString, content.getId(), appInfo.getId());
                    FreewayUtils.openAppOrStore(pkgString, activity, true, String.valueOf(content.getId()), preferences.getString(PreferenceKey.APP_USER_ID, true));
                } else {
                    AppUtils.showToast(toastMsg, Toast.LENGTH_SHORT, false);
                }

            } else {
                AppUtils.showToastResId(R.string.other_issue_in_validating_offer,Toast.LENGTH_SHORT, false);
            }
        }
    }

    /**
     * Stores the sponsor URL in the view's tag under the sponsored_url key and attaches a
     * SponsoredLinkClickListener built with this adapter.
     */
    private void setSponsoredUrl(View v, String url) {
        v.setTag(R.id.sponsored_url, url);
        v.setOnClickListener(new SponsoredLinkClickListener(this));
    }

    /**
     * Always shows the second argument; the first argument only decides whether it is underlined
     * along its full length.
     */
    private void setUnderlinedText(String sanitizedPublisherName, String publisherName, TextView sponsorTitle) {
        if (TextUtils.isEmpty(sanitizedPublisherName)) {
            sponsorTitle.setText(publisherName);
        } else {
            SpannableString content = new SpannableString(publisherName);
            content.setSpan(new UnderlineSpan(), 0, publisherName.length(), 0);
            sponsorTitle.setText(content);
        }
    }

    /**
     * Returns isLoadingMore.
     */
    @Override
    public boolean isEnabled() {
        return isLoadingMore;
    }

    @Override
    public void onResult(String result) {

    }

    /**
     * Holds the history_item views, looked up once so onBindViewHolder can toggle heading, divider
     * and detail row without searching again.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView infoImage;
        public TextView headingText;
        private TextView appNameText;
        private TextView dateText;
        private TextView planText;
        private TextView pendingStatusText;
        private RelativeLayout appNameContainer;
        private View dividerLine;

        public HistoryViewHolder(View v) {
            super(v);

            infoImage = (ImageView) v.findViewById(R.id.info_image);
            headingText = (TextView) v.findViewById(R.id.tv_heading);
            appNameText = (TextView) v.findViewById(R.id.tv_app_name);
            dateText = (TextView) v.findViewById(R.id.tv_date);
            planText = (TextView) v.findViewById(R.id.tv_plan);
            pendingStatusText = (TextView) v.findViewById(R.id.tv_pending_status);
            appNameContainer = (RelativeLayout) v.findViewById(R.id.app_name_container);
            dividerLine = v.findViewById(R.id.view_dividerline);
        }
    }

    /**
     * Holds the sponsored_reward_layout views for the reward card, its two progress bars and its
     * buttons.
     */
    public class SponsoredRewardViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layoutSponsoredReward;
        public LinearLayout rewardProgressBarContainer;
        public RelativeLayout offerProgressBarContainer;
        public TextView offerNameText, offerDescText;
        public ProgressBar offerProgressBar;
        public ProgressBar rewardProgressBar;
        public TextView usedText;
        public Button openForSponsoredRewardButton;
        public Button rewardOpenButton;
        public ImageButton rewardClaimOfferButton;
        public RelativeLayout rewardButtonContainer;
        public TextView rewardEarnedExpiryText;
        public TextView rewardUsageExpiryText;
        public TextView statusText;
        public LinearLayout rewardContainer;
        public View cardDivider;
        public TextView progressStatusText;
        public TextView claimedOnText;
        public TextView redeemOfferText;
        public TextView rewardAppActionText;
        public TextView rewardAppNameText;
        public TextView rewardAppRemainingText;
        public AnimatedImageView appIconAnim;
        public ImageView rewardAppIcon;

        public SponsoredRewardViewHolder(View v) {
            super(v);

            layoutSponsoredReward = (LinearLayout) v.findViewById(R.id.sponsored_reward_layout);
            rewardProgressBarContainer = (LinearLayout) v.findViewById(R.id.reward_progress_bar_container);
            offerProgressBarContainer = (RelativeLayout) v.findViewById(R.id.offer_progress_bar_container);
            offerNameText = (TextView) v.findViewById(R.id.offer_name_tv);
            offerDescText = (TextView) v.findViewById(R.id.offer_desc_tv);
            offerProgressBar = (ProgressBar) v.findViewById(R.id.offer_progress_bar);
            rewardProgressBar = (ProgressBar) v.findViewById(R.id.reward_progressbar);
            usedText = (TextView) v.findViewById(R.id.used_tv);
            openForSponsoredRewardButton = (Button) (v.findViewById(R.id.openForSponsoredReward));
            rewardOpenButton = (Button) v.findViewById(R.id.reward_open_btn);
            rewardClaimOfferButton = (ImageButton) v.findViewById(R.id.reward_claim_offer_btn);
            rewardButtonContainer = (RelativeLayout) v.findViewById(R.id.reward_btn_container_rl);
            rewardEarnedExpiryText = (TextView) v.findViewById(R.id.reward_earned_expiry_tv);
            rewardUsageExpiryText = (TextView) v.findViewById(R.id.reward_Usage_expiry_tv);
            statusText = (TextView) v.findViewById(R.id.status_tv);
            rewardContainer = (LinearLayout) v.findViewById(R.id.reward_container);
            cardDivider = v.findViewById(R.id.card_divider);
            progressStatusText = (TextView) v.findViewById(R.id.progress_status_tv);
            claimedOnText = (TextView) v.findViewById(R.id.claimed_on_tv);
            redeemOfferText = (TextView) v.findViewById(R.id.redeem_offer_text);
            rewardAppActionText = (TextView) v.findViewById(R.id.reward_app_action);
            rewardAppNameText = (TextView) v.findViewById(R.id.reward_app_name);
            rewardAppRemainingText = (TextView) v.findViewById(R.id.reward_app_remaining_action);
            rewardAppNameText = (TextView) v.findViewById(R.id.reward_app_name);
            appIconAnim = (AnimatedImageView) v.findViewById(R.id.app_icon_iv_anim);
            rewardAppIcon = (ImageView) v.findViewById(R.id.reward_app_icon);
        }
    }

    /**
     * Holds the active_offer_item views; onBindViewHolder switches between the reward, unlimited
     * and limited panels inside them.
     */
    public class ActiveOfferViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout activeOffersContainer;
        private AnimatedImageView appIcon;
        private TextView appNameText;
        private ImageView appIconOverlay;
        private TextView appCategoryText;
        public ImageView sponsorLogo;
        public TextView sponsoredByText;
        private TextView dateAndUsageText;
        public ImageView infoIcon;
        private LinearLayout sponsoredByContainer;
        public TextView sponsorLogoText;
        private TextView usedText;
        private ProgressBar usageProgressBar;
        private TextView usesStatisticText;
        private LinearLayout usesStatisticContainer;
        private Button claimAndInstallButton;
        private Button openSponsoredOfferButton;
        private Button claimAndInstallWithoutSponsorButton;
        private RelativeLayout activeSubscriptionContainer;
        private RelativeLayout rightContainer;
        private TextView activeUnlimitedUse;
        private Button activeSubscriptionButton;
        private RelativeLayout usageStatsContainer;
        private TextView specialMsgText;
        private View dividerLine;
        private ImageView overpassIcon;
        private TextView activeDurationText;
        public ImageView genericSponsorLogo;
        public TextView genericSponsoredByText;
        private LinearLayout genericSponsoredByContainer;
        public TextView genericSponsorLogoText;
        public TextView expiryText;
        private TextView freeAmountText;
        private TextView freeAmountText1;

        public ActiveOfferViewHolder(View v) {
            super(v);
            activeOffersContainer = (RelativeLayout) v
                    .findViewById(R.id.active_offers_container);
            appIcon = (AnimatedImageView) v.findViewById(R.id.image);
            appNameText = (TextView) v.findViewById(R.id.app_name);
            appIconOverlay = (ImageView) v.findViewById(R.id.image1);
            appCategoryText = (TextView) v.findViewById(R.id.app_category);
            sponsorLogo = (ImageView) v.findViewById(R.id.offer_sponsoredlogo_iv);
            sponsoredByText = (TextView) v.findViewById(R.id.sponsoredby_tv);
            dateAndUsageText = (TextView) v.findViewById(R.id.date_and_data_used_tv);
            infoIcon = (ImageView) v.findViewById(R.id.information_logo_iv);
            sponsoredByContainer = (LinearLayout) v.findViewById(R.id.ll_sponsoredby);
            sponsorLogoText = (TextView) v.findViewById(R.id.offer_sponsoredlogo_tv);
            usedText = (TextView) v.findViewById(R.id.used_text);
            usageProgressBar = (ProgressBar) v.findViewById(R.id.app_usage_progressbar);
            usesStatisticText = (TextView) v.findViewById(R.id.uses_statistic_text);
            usesStatisticContainer = (LinearLayout) v.findViewById((R.id.uses_statistic_container));
            claimAndInstallButton = (Button) v.findViewById((R.id.claimAndInstall));
            openSponsoredOfferButton = (Button) v.findViewById((R.id.openForSponsoredOffer));
            claimAndInstallWithoutSponsorButton= (Button) v.findViewById((R.id.claimAndInstall_without_sponsor));
            activeSubscriptionContainer = (RelativeLayout)v.findViewById((R.id.active_parent_subscription_rl));
            rightContainer = (RelativeLayout) v.findViewById(R.id.right_rll);
            activeUnlimitedUse = (TextView) v.findViewById((R.id.active_unlimited_use));
            activeSubscriptionButton= (Button) v.findViewById((R.id.active_subscription_btn));
            usageStatsContainer = (RelativeLayout)v.findViewById((R.id.usage_stats_and_info_container));
            specialMsgText = (TextView) v.findViewById((R.id.special_msg_tv));
            dividerLine = v.findViewById((R.id.line));
            overpassIcon = (ImageView) v.findViewById((R.id.active_overpass_icon));
            activeDurationText = (TextView) v.findViewById((R.id.active_duration_tv));
            genericSponsorLogo = (ImageView) v.findViewById(R.id.generic_offer_sponsoredlogo_iv);
            genericSponsoredByText = (TextView) v.findViewById(R.id.generic_sponsoredby_tv);
            genericSponsoredByContainer = (LinearLayout) v.findViewById(R.id.generic_sponser_by_container);
            genericSponsorLogoText = (TextView) v.findViewById(R.id.generic_offer_sponsoredlogo_tv);
            expiryText = (TextView) v.findViewById(R.id.expiry_tv);
            freeAmountText = (TextView) v.findViewById(R.id.free_amount_tv);
            freeAmountText1 = (TextView) v.findViewById(R.id.free_amount_tv1);
        }
    }

    /**
     * Holds the offer_item views and the original backgrounds of two buttons.
     */
    public class OfferViewHolder extends RecyclerView.ViewHolder {
        private View dividerLine;
        private RelativeLayout offersContainer;
        public TextView offerTitleButton;
        public Button offerTitleMiddleButton;
        public Button openSponsoredOfferButton;
        public Button claimUnlimitedOfferButton;
        private TextView startDateText;
        private AnimatedImageView offerIcon;
        private ImageView offerBadge;
        private TextView appNameText;
        private TextView appCategoryText;
        public ImageView sponsorLogo;
        public TextView sponsoredByText;
        private LinearLayout sponsoredByContainer;
        public TextView sponsorLogoText;
        private RelativeLayout otherSubscriptionContainer;
        private TextView otherUnlimitedUse;
        public ImageButton otherSubscriptionButton;
        private TextView otherSpecialMsg;
        private TextView liveFromSubscriptionText;
        private TextView otherDurationText;
        public ImageView genericSponsorLogo;
        public TextView genericSponsoredByText;
        private LinearLayout genericSponsoredByContainer;
        public TextView genericSponsorLogoText;
        private RelativeLayout rightContainer;
        private TextView freeAmountText;
        private TextView freeAmountText1;
        private LinearLayout webviewLayout;
        private TextView webviewOpenText;
        private ImageView webviewLinkIcon;
        private Drawable offerTitleMiddleButtonBackground;
        private Drawable openSponsoredOfferButtonBackground;

        public OfferViewHolder(View v) {
            super(v);
            dividerLine = v.findViewById(R.id.line);
            offersContainer = (RelativeLayout) v
                    .findViewById(R.id.offers_container);
            offerTitleButton = (Button) v.findViewById(R.id.offer_title_button);
            offerTitleMiddleButton = (Button) v.findViewById(R.id.offer_title_middle_button);
            openSponsoredOfferButton = (Button) v.findViewById(R.id.openForSponsoredOffer);
            claimUnlimitedOfferButton = (Button)v.findViewById(R.id.claim_btn_for_unlimited_offer);
            startDateText = (TextView) v.findViewById(R.id.startdate_tv);
            offerIcon = (AnimatedImageView) v.findViewById(R.id.image);
            offerBadge = (ImageView) v.findViewById(R.id.image1);
            appNameText = (TextView) v.findViewById(R.id.app_name);
            appCategoryText = (TextView) v.findViewById(R.id.app_category);
            sponsorLogo = (ImageView) v.findViewById(R.id.offer_sponsoredlogo_iv);
            sponsoredByText = (TextView)v.findViewById(R.id.sponsoredby_tv);
            sponsoredByContainer = (LinearLayout)v.findViewById(R.id.ll_sponsoredby);
            sponsorLogoText = (TextView)v.findViewById(R.id.offer_sponsoredlogo_tv);
            otherSubscriptionContainer = (RelativeLayout) v.findViewById(R.id.other_parent_subscription_rl);
            otherUnlimitedUse = (TextView) v.findViewById(R.id.other_unlimited_use);
            otherSubscriptionButton = (ImageButton) v.findViewById(R.id.other_subscription_btn);
            otherSpecialMsg = (TextView) v.findViewById(R.id.other_special_msg_tv);
            liveFromSubscriptionText = (TextView) v.findViewById(R.id.live_from_subscription_tv);
            otherDurationText = (TextView) v.findViewById(R.id.other_duration_tv);
            genericSponsorLogo= (ImageView) v.findViewById(R.id.generic_offer_sponsoredlogo_iv);
            genericSponsoredByText = (TextView) v.findViewById(R.id.generic_sponsoredby_tv);
            genericSponsoredByContainer = (LinearLayout) v.findViewById(R.id.generic_sponser_by_container);
            genericSponsorLogoText = (TextView) v.findViewById(R.id.generic_offer_sponsoredlogo_tv);
            rightContainer = (RelativeLayout)v.findViewById(R.id.right_rll);
            freeAmountText = (TextView)v.findViewById(R.id.free_amount_tv);
            freeAmountText1 = (TextView)v.findViewById(R.id.free_amount_tv1);

            webviewLayout = (LinearLayout) v.findViewById(R.id.webview_layout);
            webviewOpenText = (TextView)v.findViewById(R.id.webview_open_tv);
            webviewLinkIcon = (ImageView)v.findViewById(R.id.webview_link_icon);
            // The backgrounds are captured before any binding, so onBindViewHolder can put them
            // back after a gray state set by setBackgroundResource.
            offerTitleMiddleButtonBackground = offerTitleMiddleButton.getBackground();
            openSponsoredOfferButtonBackground = openSponsoredOfferButton.getBackground();
        }
    }
}
