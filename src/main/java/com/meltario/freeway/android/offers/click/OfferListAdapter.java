/*
 * A RecyclerView adapter that draws each row of an offer list from one item layout, in one of two
 * shapes chosen by offerListType: nearby places for NEAR_ME, or catalog offers, whose binding is
 * written in the EXPLORE branch. The lists arrive through onItemsFiltered and are read by
 * getItemCount and onBindViewHolder. onItemsMoved stores the visible window in static AppSettings
 * fields and counts how many in-app offers fit on screen. Binding reads those fields, together
 * with nextRank, to decide which in-app row runs its icon animation. Row taps go to listener
 * objects that receive this adapter, and openOffer turns a chosen offer into a web screen, a VPN
 * resume or an app launch with tracking.
 */
package com.meltario.freeway.android.offers.click;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.StyledTypefaceSpan;
import com.meltario.freeway.android.TriposoResponseParser;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.SearchEventTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.offers.BaseListAdapter;
import com.meltario.freeway.android.ui.UsagePermissionDialog;
import com.meltario.freeway.android.ui.WebViewOfferActivity;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.SeekListener;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;
import com.meltario.freeway.customviews.AnimatedImageView;
import com.meltario.freeway.customviews.Tooltip;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supertype callbacks (onItemsFiltered, onItemsMoved, onRefresh, onDismiss, onTooltipClick,
 * onItemEvent) feed state into this adapter. getItemViewType always returns ITEM_TYPE_DEFAULT, so
 * one holder class and one layout serve every row.
 */
public class OfferListAdapter extends BaseListAdapter {
    private final PreferenceStore preferences;
    private final Context context;
    private final Resources resources;
    final Activity activity;
    protected static final int ITEM_TYPE_DEFAULT = 0;
    private FreewaySdkManager sessionManager;
    private MetricsTracker analytics;
    /**
     * Stored server clock used as "now" for every countdown and relative date. It is loaded in the
     * constructor and reloaded by onRefresh, so countdowns only move forward when a refresh
     * happens.
     */
    private long serverTime = 0;
    private int pendingCount = 0;
    private boolean loading = false;
    /**
     * offsetIndex, pageOffset and hasMore are handed unchanged to the seek listener in onDismiss.
     */
    private int offsetIndex = 0;
    private int pageOffset;
    private boolean hasMore;
    /**
     * Only one of the two lists is used at a time, picked by offerListType. Both are replaced
     * wholesale by onItemsFiltered, and a null list counts as zero rows.
     */
    List<CatalogData.Content> offers;
    List<TriposoResponseParser.TriposoPoi> nearMeOffers;
    /**
     * Rank of the next in-app offer bound inside the visible window. Binding compares it with
     * AppSettings.notificationIconId to pick the one row that animates. onRefresh and onItemsMoved
     * reset it to 1, and each in-window in-app bind increments it.
     */
    private int nextRank = 1;
    AppUtils.OfferCategory offerListType;
    /**
     * Positions whose row shows a category header above it. It starts empty with capacity 1, may
     * be replaced by a null set in onItemsFiltered, and is null-checked before use.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>(Integer.valueOf(1).intValue());
    /**
     * Set by both onItemEvent and onItemEventEnd; the later call wins. onDismiss only notifies it
     * when it is non-null.
     */
    private SeekListener listener;
    CatalogManager catalogManager = Injector.get(CatalogManager.class);

    /**
     * expectedType only matters for one comparison here. When the list's category matches it, the
     * shared static notificationIconId advances by one. This moves the animation turn to the next
     * in-app offer for every adapter reading that field. For example, 2 becomes 3, and binding
     * later wraps it back to 1 once it exceeds notificationCount.
     */
    public OfferListAdapter (Activity activity,AppUtils.OfferCategory offerListType,AppUtils.OfferCategory expectedType) {
        this.activity = activity;
        this.preferences = Injector.get(PreferenceStore.class);
        // The boolean argument is passed to the preference store unchanged. The value read here is
        // the reference time for the first round of binds, until onRefresh reloads it.
        this.serverTime = preferences.getLong(PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);
        this.context = activity;
        this.offerListType = offerListType;
        this.resources = this.context.getResources();
        sessionManager = Injector.get(FreewaySdkManager.class);
        if(this.offerListType == expectedType) {
            AppSettings.notificationIconId++;
        }
        this.analytics = Injector.get(MetricsTracker.class);
    }
    /**
     * Returns the loading flag as it stands; no code in this class assigns it, so it stays at its
     * initial false unless changed elsewhere.
     */
    @Override
    public boolean isEnabled() {
        return loading;
    }

    @Override
    public void onResult(String action) {
    }

    /**
     * Keeps the caller's references without copying them and does not notify RecyclerView. The
     * caller must trigger a redraw, for example through onRefresh, before the new lists appear. A
     * null selectedPositions turns off every category header.
     */
    @Override
    public void onItemsFiltered(List<CatalogData.Content> offers, List<TriposoResponseParser.TriposoPoi> nearMeOffers, Set<Integer> selectedPositions) {
        this.offers = offers;
        this.nearMeOffers = nearMeOffers;
        this.selectedPositions = selectedPositions;
    }

    /**
     * Reloads the stored server time so every countdown is recomputed against the newest value. It
     * resets nextRank before the full rebind so in-app ranks count again from 1 in bind order.
     */
    @Override
    public void onRefresh() {
        serverTime = preferences.getLong(
                PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);
        nextRank = 1;
        this.notifyDataSetChanged();
    }

    @Override
    public void onItemEvent(SeekListener listener) {
        this.listener = listener;
    }



    /**
     * Counts nearMeOffers for NEAR_ME and offers for every other category. Before onItemsFiltered
     * has run, both lists are null and the count is 0, so onBindViewHolder is never reached with a
     * null list.
     */
    @Override
    public int getItemCount() {
        int itemCount = 0;
        if(offerListType == AppUtils.OfferCategory.NEAR_ME){
            itemCount = (nearMeOffers != null) ? nearMeOffers.size() : 0;
        }else{
            itemCount = (offers != null) ? offers.size() : 0;

        }
        return itemCount;
    }

    /**
     * Every view type inflates the same row layout. attachToRoot is false because RecyclerView
     * adds the view to the parent itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.roamfree_offer_item, parent,
                false);
        return new OfferViewHolder(view);
    }

    /**
     * Holders are recycled, so each branch must set the visibility, text, enabled state and
     * background of every view it depends on. A view left untouched keeps what the previous row
     * gave it. The item comes from whichever list the category selects, and the other reference
     * stays null.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final boolean isNear = offerListType == AppUtils.OfferCategory.NEAR_ME;
        final CatalogData.Content offer = isNear ? null : offers.get(position);
        final TriposoResponseParser.TriposoPoi nearMeOffer = isNear ? nearMeOffers.get(position) : null;

        // Positions passed here are below getItemCount, so the chosen list exists; this test only
        // skips a null entry in it.
        if (offer != null || nearMeOffer != null) {

            // offerPrice stays empty unless the offer has a positive end time. endTimeInText keeps
            // the relative expiry text for the "expires in" lines later on.
            String offerPrice = "";
            String endTimeInText = "";
            OfferViewHolder offerViewHolder = null;

            int itemViewType = getItemViewType(position);
            // Read once per bind. It only chooses between the full and trial subscription images
            // for non-web offers that have no usage limit.
            boolean isAttEligible = sessionManager.isAttEligible(preferences);
                switch (itemViewType) {
                case ITEM_TYPE_DEFAULT:
                    String headerTemplate = "";
                    // instanceof is already false for null. The cast succeeds for holders made by
                    // onCreateViewHolder, and any other holder leaves the row unbound.
                    if (viewHolder != null && viewHolder instanceof OfferViewHolder) {
                        offerViewHolder = (OfferViewHolder) viewHolder;
                    }

                    if (offerViewHolder == null)
                        break;

                    // Nearby places use only the logo, name, distance text and the "Open" label.
                    // Every catalog-only view is hidden so a recycled catalog row shows nothing
                    // stale.
                    if (offerListType == AppUtils.OfferCategory.NEAR_ME) {

                        offerViewHolder.genericSponsorContainer.setVisibility(View.GONE);
                        offerViewHolder.sponsoredByLayout.setVisibility(View.GONE);

                        offerViewHolder.offerTitleMiddleButton.setVisibility(View.GONE);
                        offerViewHolder.offerTitleButton.setVisibility(View.GONE);
                        offerViewHolder.sponsoredOfferButton.setVisibility(View.GONE);

                        // INVISIBLE rather than GONE keeps the right column's space, so names line
                        // up with catalog rows.
                        offerViewHolder.rightLayout.setVisibility(View.INVISIBLE);
                        offerViewHolder.divider.setVisibility(View.GONE);
                        offerViewHolder.startDateText.setVisibility(View.GONE);
                        offerViewHolder.subscriptionButton.setVisibility(View.GONE);
                        offerViewHolder.unlimitedUseText.setVisibility(View.GONE);
                        offerViewHolder.offerImage.setVisibility(View.GONE);

                        offerViewHolder.subscriptionLayout.setVisibility(View.VISIBLE);
                        offerViewHolder.webviewLayout.setVisibility(View.VISIBLE);
                        offerViewHolder.categoryHeaderLayout.setVisibility(View.GONE);
                        // The "Open" label is the open string resource in initial-caps case, the
                        // same text web offers show.
                        offerViewHolder.webviewOpenText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open),CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                        offerViewHolder.appNameText.setText(nearMeOffer.getName());
                        offerViewHolder.specialMessageText.setText(nearMeOffer.getDistanceText());
                        // Only the first image's thumbnail is loaded; a place with no images
                        // starts no load.
                        if(nearMeOffer.getImages().size() > 0)
                            ImageCache.loadImage(nearMeOffer.getImages().get(0).getThumbnailUrl(), offerViewHolder.offerLogoView);
                        // The row position is tagged on the container under R.id.whole_item. The
                        // container's click listener is built from this adapter and the place.
                        offerViewHolder.offersContainer.setTag(R.id.whole_item, position);
                        offerViewHolder.offersContainer.setOnClickListener(new TriposoOfferClickListener(this, nearMeOffer));

                        offerViewHolder.appNameText.setTypeface(Fonts.fontMedium);
                        offerViewHolder.specialMessageText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.webviewOpenText.setTypeface(Fonts.fontCondensed);
                       }else  if (offerListType == AppUtils.OfferCategory.EXPLORE) {

                        // The first content app supplies the category name and the icon. It is
                        // tested for null before the icon and name block near the end of this
                        // branch.
                        final CatalogData.AppInfo app = offer.getFirstContentApp();

                        // The end time text is read as an ISO-8601 UTC timestamp with milliseconds
                        // and formatted relative to serverTime. The result fills the first slot of
                        // expired_in_days, and the second slot gets an empty string. With an end
                        // time of 0 or less, both texts stay empty.
                        if(offer.getEndTime() > 0){
                                headerTemplate = activity.getResources().getString(R.string.expired_in_days);
                                endTimeInText = DateTimeUtils.formatRelativeTime(serverTime,
                                    offer.getEndTimeText(),
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                    " ", ",", activity, true);
                            offerPrice = String.format(headerTemplate, endTimeInText,"");
                        }

                        // A row gets a header only when its position is in the selected set. For
                        // example, with {0, 4}, rows 0 and 4 show their app's category name and
                        // every other row hides the header.
                        if (selectedPositions != null&&selectedPositions.contains(position)) {
                            offerViewHolder.categoryHeaderLayout.setVisibility(View.VISIBLE);
                            offerViewHolder.categoryHeaderText.setVisibility(View.VISIBLE);
                            offerViewHolder.categoryHeaderText.setText(app.getCategoryName());
                        } else {
                            offerViewHolder.categoryHeaderLayout.setVisibility(View.GONE);
                            offerViewHolder.categoryHeaderText.setVisibility(View.GONE);
                        }

                        // Dummy-usage offers get a grey, disabled middle button; the other branch
                        // restores the colour, the enabled state and the background.
                        if (offer.isBonus()) {
                            offerViewHolder.offerTitleMiddleButton.setTextColor(AppUtils
                                    .getColorValue(R.color.formatted_dummy_usage_color));
                            offerViewHolder.offerTitleMiddleButton.setEnabled(false);
                            offerViewHolder.offerTitleMiddleButton
                                    .setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                            offerViewHolder.offerTitleMiddleButton.setAlpha(1.0f);
                        } else {
                            offerViewHolder.offerTitleMiddleButton.setTextColor(AppUtils.getColorValue(R.color.white));
                            offerViewHolder.offerTitleMiddleButton.setEnabled(true);
                            offerViewHolder.offerTitleMiddleButton.setBackground(offerViewHolder.offerTitleMiddleButtonBackground);
                        }

                        // A holder recycled from an upcoming offer still shows its countdown and
                        // its disabled subscription button; the upcoming branch sets both again.
                        offerViewHolder.liveFromText.setVisibility(View.GONE);
                        offerViewHolder.subscriptionButton.setEnabled(true);

                        // Reward offers show their label on the middle button and the expiry line,
                        // on a white right column. They hide the subscription area, the sponsor
                        // area and both price texts.
                        if(offer.isReward()) {
                            offerViewHolder.offerTitleMiddleButton.setText(offer.getRewardLabel());
                            offerViewHolder.sponsoredByLayout.setVisibility(View.GONE);
                            offerViewHolder.offerTitleButton.setVisibility(View.GONE);
                            offerViewHolder.offerTitleMiddleButton.setVisibility(View.VISIBLE);
                            offerViewHolder.sponsoredOfferButton.setVisibility(View.GONE);

                            // Builds "expires in" plus the relative end time as the measured text.
                            // applyHighlight takes span ranges from this text and applies them to
                            // offerPrice.
                            if(offer.getEndTime() > 0){
                                headerTemplate = AppUtils.getStringResource(R.string.expires_in);
                                applyHighlight(headerTemplate + " " + endTimeInText,offerPrice,offerViewHolder.startDateText,"");
                            }else{
                                offerViewHolder.startDateText.setText("");
                            }
                            offerViewHolder.startDateText.setVisibility(View.VISIBLE);
                            offerViewHolder.subscriptionLayout.setVisibility(View.GONE);
                            offerViewHolder.specialMessageText.setVisibility(View.GONE);
                            offerViewHolder.genericSponsorContainer.setVisibility(View.GONE);
                            offerViewHolder.rightLayout.setBackgroundResource(R.drawable.round_corner_with_background_white_color);
                            offerViewHolder.rightLayout.setVisibility(View.VISIBLE);
                            offerViewHolder.freeAmountText.setVisibility(View.GONE);
                            offerViewHolder.freeAmountSecondaryText.setVisibility(View.GONE);

                        }else {
                            // Picks the subscription layout for in-app offers that are not
                            // eligible and for other offers whose usage limit is -1. Every other
                            // non-reward offer goes to the sponsored-button layout further down.
                            // For example, an eligible in-app offer or a non-in-app offer with a
                            // 500-byte limit takes the second layout.
                            if ((offer.isInAppOffer() && !offer.isEligible()) || (!offer.isInAppOffer() && offer.getUsageLimitBytes() ==-1)) {

                            offerViewHolder.rightLayout.setVisibility(View.INVISIBLE);

                            // The sponsor display mode chooses what shows. NAME shows the default
                            // logo and the underlined text. LOGO loads an image and shrinks the
                            // "sponsored by" text. BOTH loads the image and shows the text. Any
                            // other mode, or no sponsor, hides the whole sponsor container.
                            if(offer.hasSponsor()){
                                offerViewHolder.genericSponsorContainer.setVisibility(View.VISIBLE);
                                if (offer.getSponsorDisplayMode() == FreewayTypes.DisplayMode.NAME) {
                                    offerViewHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogo.setImageResource(R.drawable.sponsored_by_default_logo);
                                    setUnderlinedText(offer.getSponsorUrl(), offer.getSponsorLogoUrl(), offerViewHolder.genericSponsorLogoText);
                                } else if (offer.getSponsorDisplayMode() == FreewayTypes.DisplayMode.LOGO) {
                                    // The image address comes from getSponsorName(), with the
                                    // "<type>" placeholder replaced by "small" to request the
                                    // small size.
                                    ImageCache.loadImage(offer.getSponsorName().replace("<type>", "small"),
                                            offerViewHolder.genericSponsorLogo);
                                    offerViewHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogoText.setVisibility(View.GONE);
                                    // The size is given in pixels from a dimension resource, so it
                                    // matches the density the resource was resolved for.
                                    offerViewHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_logo));

                                } else if (offer.getSponsorDisplayMode() == FreewayTypes.DisplayMode.BOTH) {
                                    offerViewHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    setUnderlinedText(offer.getSponsorUrl(), offer.getSponsorLogoUrl(), offerViewHolder.genericSponsorLogoText);

                                    ImageCache.loadImage(offer.getSponsorName().replace("<type>", "small"),
                                            offerViewHolder.genericSponsorLogo);
                                } else{
                                    offerViewHolder.genericSponsorContainer.setVisibility(View.GONE);
                                }
                            }else{
                                offerViewHolder.genericSponsorContainer.setVisibility(View.GONE);
                            }

                            // Both sponsor views get their URL tag and click listener even when
                            // the container is hidden, so a recycled view never keeps the previous
                            // row's URL.
                            bindSponsoredUrl(offerViewHolder.genericSponsorLogoText,offer.getSponsorUrl());
                            bindSponsoredUrl(offerViewHolder.genericSponsorLogo,offer.getSponsorUrl());
                            offerViewHolder.sponsoredByLayout.setVisibility(View.GONE);
                            offerViewHolder.offerTitleMiddleButton.setVisibility(View.GONE);
                            offerViewHolder.offerTitleButton.setVisibility(View.GONE);
                            offerViewHolder.sponsoredOfferButton.setVisibility(View.GONE);
                            offerViewHolder.subscriptionLayout.setVisibility(View.VISIBLE);
                            offerViewHolder.divider.setVisibility(View.GONE);
                            offerViewHolder.startDateText.setVisibility(View.GONE);
                            // Within this branch the test holds only for the in-app case, because
                            // the other path into it has a usage limit of -1 and is not in-app.
                            // Only that case gets the plain subscription image and no duration.
                            if (offer.isInAppOffer() || offer.getUsageLimitBytes() !=-1) {
                                offerViewHolder.subscriptionButton.setVisibility(View.VISIBLE);
                                offerViewHolder.webviewLayout.setVisibility(View.GONE);
                                offerViewHolder.subscriptionButton.setImageResource(R.drawable.get_overpass);
                                offerViewHolder.durationText.setVisibility(View.GONE);

                            } else {
                                // Web offers show the "Open" link area in place of the
                                // subscription button. Other unlimited offers get the full or
                                // trial image according to isAttEligible.
                                if (offer.isWebOffer()) {
                                    offerViewHolder.subscriptionButton.setVisibility(View.GONE);
                                    offerViewHolder.webviewLayout.setVisibility(View.VISIBLE);
                                    offerViewHolder.webviewOpenText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open),CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                               } else {
                                    offerViewHolder.subscriptionButton.setVisibility(View.VISIBLE);
                                    offerViewHolder.webviewLayout.setVisibility(View.GONE);

                                   if(isAttEligible)
                                        offerViewHolder.subscriptionButton.setImageResource(R.drawable.get_overpass);
                                   else    offerViewHolder.subscriptionButton.setImageResource(R.drawable.get_overpass_trial);
                                }

                                // A duration of -1 means none, and the duration text is hidden.
                                // Otherwise the milliseconds are formatted with space separators,
                                // put into the for_x_minutes template and upper-cased.
                                if(offer.getDurationMs() != -1){
                                    offerViewHolder.durationText.setVisibility(View.VISIBLE);
                                    headerTemplate = String.format(AppUtils.getStringResource(R.string.for_x_minutes), DateTimeUtils.formatDuration(offer
                                            .getDurationMs(), " ", " ", context));
                                    offerViewHolder.durationText.setText(CaseFormatter.format(headerTemplate,CaseFormatter.CaseMode.UPPER_CASE));
                                }else{
                                    offerViewHolder.durationText.setVisibility(View.GONE);
                                }
                            }

                            offerViewHolder.unlimitedUseText.setText(CaseFormatter.format(AppUtils
                                    .getStringResource(R.string.unlimited_use),
                                    CaseFormatter.CaseMode.UPPER_CASE));

                            // Promo text order: a non-empty seasonal promo wins. The promo text is
                            // used only for web offers. Both are parsed as HTML, and with neither
                            // set the message is hidden.
                            if (!TextUtils.isEmpty(offer.getSeasonalPromo())) {
                                offerViewHolder.specialMessageText.setVisibility(View.VISIBLE);
                                offerViewHolder.specialMessageText.setText(Html.fromHtml(offer.getSeasonalPromo()));
                            } else if(offer.isWebOffer() && !TextUtils.isEmpty(offer.getPromoText())){
                                offerViewHolder.specialMessageText.setVisibility(View.VISIBLE);
                                offerViewHolder.specialMessageText.setText(Html.fromHtml(offer.getPromoText()));
                            }else {
                                offerViewHolder.specialMessageText.setVisibility(View.GONE);
                            }

                            // Web offers override the choices above: the unlimited-use label keeps
                            // its space but is not drawn, and the duration line is removed.
                            if(offer.isWebOffer()){
                                offerViewHolder.unlimitedUseText.setVisibility(View.INVISIBLE);
                                offerViewHolder.durationText.setVisibility(View.GONE);
                            }

                            // Builds the struck-out price from currency, amount and promo text. It
                            // is shown only for offers that are not in-app and only when the
                            // result is non-empty.
                            Spannable amount = FreewayUtils.buildStrikedPriceText(offer.getPromoCurrency(), offer.getPromoAmount(), offer.getPromoText());

                            if(!offer.isInAppOffer()&&!TextUtils.isEmpty(amount)){
                                offerViewHolder.freeAmountText.setVisibility(View.VISIBLE);
                                offerViewHolder.freeAmountText.setText(amount);
                            }else{
                                offerViewHolder.freeAmountText.setVisibility(View.GONE);
                            }

                        }else {
                            // The upcoming-offer path below disables this button and gives it a
                            // gray shape. Both are restored first from the background captured in
                            // the holder, so a recycled row starts enabled.
                            offerViewHolder.sponsoredOfferButton.setEnabled(true);
                            offerViewHolder.sponsoredOfferButton.setBackground(offerViewHolder.sponsoredOfferButtonBackground);
                            // The two paths both show the usage label on the sponsored button and
                            // the start-date line, and both hide the subscription area. Only the
                            // sponsor path fills the sponsor container by display mode; the other
                            // hides it.
                            if(offer.hasSponsor()) {
                                offerViewHolder.sponsoredOfferButton.setText(offer.getUsageLabel());
                                offerViewHolder.offerTitleMiddleButton.setText("");
                                offerViewHolder.offerTitleButton.setVisibility(View.GONE);
                                offerViewHolder.offerTitleMiddleButton.setVisibility(View.GONE);
                                offerViewHolder.sponsoredOfferButton.setVisibility(View.VISIBLE);
                                offerViewHolder.sponsoredByText.setVisibility(View.GONE);
                                offerViewHolder.sponsoredLogoText.setVisibility(View.GONE);
                                offerViewHolder.genericSponsorContainer.setVisibility(View.VISIBLE);
                                if (offer.getSponsorDisplayMode() == FreewayTypes.DisplayMode.NAME) {
                                    offerViewHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogo.setImageResource(R.drawable.sponsored_by_default_logo);
                                    setUnderlinedText(offer.getSponsorUrl(), offer.getSponsorLogoUrl(), offerViewHolder.genericSponsorLogoText);
                                } else if (offer.getSponsorDisplayMode() == FreewayTypes.DisplayMode.LOGO) {
                                    ImageCache.loadImage(offer.getSponsorName().replace("<type>", "small"),
                                            offerViewHolder.genericSponsorLogo);
                                    offerViewHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogoText.setVisibility(View.GONE);
                                    offerViewHolder.genericSponsoredByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sponsor_by_text_size_when_display_logo));
                                } else if (offer.getSponsorDisplayMode() == FreewayTypes.DisplayMode.BOTH) {
                                    offerViewHolder.genericSponsorLogo.setVisibility(View.VISIBLE);
                                    offerViewHolder.genericSponsorLogoText.setVisibility(View.VISIBLE);
                                    setUnderlinedText(offer.getSponsorUrl(), offer.getSponsorLogoUrl(), offerViewHolder.genericSponsorLogoText);
                                    ImageCache.loadImage(offer.getSponsorName().replace("<type>", "small"),
                                            offerViewHolder.genericSponsorLogo);
                                } else {
                                    offerViewHolder.genericSponsorContainer.setVisibility(View.GONE);
                                }
                                offerViewHolder.startDateText.setVisibility(View.VISIBLE);
                                offerViewHolder.subscriptionLayout.setVisibility(View.GONE);
                                offerViewHolder.specialMessageText.setVisibility(View.GONE);
                            } else {
                                offerViewHolder.sponsoredOfferButton.setText(offer.getUsageLabel());
                                offerViewHolder.sponsoredByLayout.setVisibility(View.GONE);
                                offerViewHolder.offerTitleButton.setVisibility(View.GONE);
                                offerViewHolder.offerTitleMiddleButton.setVisibility(View.GONE);
                                offerViewHolder.sponsoredOfferButton.setVisibility(View.VISIBLE);
                                offerViewHolder.subscriptionLayout.setVisibility(View.GONE);
                                offerViewHolder.specialMessageText.setVisibility(View.GONE);
                                offerViewHolder.startDateText.setVisibility(View.VISIBLE);
                                offerViewHolder.genericSponsorContainer.setVisibility(View.GONE);
                            }
                            bindSponsoredUrl(offerViewHolder.genericSponsorLogoText,offer.getSponsorUrl());
                            bindSponsoredUrl(offerViewHolder.genericSponsorLogo,offer.getSponsorUrl());
                            // Offers in this layout always show the right column, on a silver
                            // background, in contrast with the white background used for rewards.
                            offerViewHolder.rightLayout.setVisibility(View.VISIBLE);
                            offerViewHolder.rightLayout.setBackgroundResource(R.drawable.round_corner_with_background_silver_color);
                            offerViewHolder.sponsoredByLayout.setVisibility(View.GONE);
                        }

                            // Same price text as in the subscription layout, placed in the
                            // secondary view. For every non-reward offer it is shown or hidden by
                            // the same two conditions.
                            Spannable amount = FreewayUtils.buildStrikedPriceText(offer.getPromoCurrency(), offer.getPromoAmount(), offer.getPromoText());

                            if(!offer.isInAppOffer()&&!TextUtils.isEmpty(amount)){
                                offerViewHolder.freeAmountSecondaryText.setVisibility(View.VISIBLE);
                                offerViewHolder.freeAmountSecondaryText.setText(amount);
                            }else{
                                offerViewHolder.freeAmountSecondaryText.setVisibility(View.GONE);
                            }

                            // Sets the start-date line. A CURRENT list shows the expiry. Otherwise
                            // an upcoming offer shows its availability date, and outside MYFAV
                            // lists the countdown goes onto a disabled button or label. Anything
                            // else shows the expiry, and with no end time (-1) the line is empty.
                            if (offerListType == AppUtils.OfferCategory.CURRENT) {
                                if (offer.getEndTime() != -1) {
                                    headerTemplate = AppUtils.getStringResource(R.string.expires_in);
                                    applyHighlight(headerTemplate + " " + endTimeInText,offerPrice,offerViewHolder.startDateText,"");
                                } else {
                                    offerViewHolder.startDateText.setText("");
                                }
                            } else if (offerListType != AppUtils.OfferCategory.MYFAV && catalogManager.isUpcoming(offer)) {
                                offerViewHolder.divider.setVisibility(View.VISIBLE);
                                String availableText = AppUtils.getStringResource(R.string.available);
                                // The start time is converted from the ISO-8601 timestamp to a
                                // short day, month, two-digit year and 12-hour time. Only the
                                // leading "available" word gets the serif span, and its range ends
                                // at that word's length.
                                if (!TextUtils.isEmpty(offer.getStartTimeText())) {
                                    String availableDateText = availableText + " " + DateTimeUtils.convertTime(offer.getStartTimeText(),
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM ''yy h:mma", false, false);
                                    SpannableStringBuilder builder = new SpannableStringBuilder(availableDateText);
                                    builder.setSpan(new StyledTypefaceSpan("", Fonts.fontSerif), 0, availableText.length(),
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                    offerViewHolder.startDateText.setText(builder);
                                    // The countdown from serverTime to the start time fills the
                                    // live_in template. It is used on the sponsored button in the
                                    // branch below.
                                    String liveInText = String.format(AppUtils.getStringResource(R.string.live_in),
                                            DateTimeUtils.formatTimeAgo(serverTime, offer.getStartTimeText(),
                                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " "));
                                    // Limited offers that are not in-app put the countdown on a
                                    // disabled, gray, fully opaque sponsored button; the sponsor
                                    // and non-sponsor paths set the same views. Other offers
                                    // disable the subscription button and show "live date" plus
                                    // the countdown in liveFromText.
                                    if (!offer.isInAppOffer() && offer.getUsageLimitBytes() != -1) {
                                        if (offer.hasSponsor()) {
                                            offerViewHolder.sponsoredOfferButton.setText(liveInText);
                                            offerViewHolder.sponsoredOfferButton.setEnabled(false);
                                            offerViewHolder.sponsoredOfferButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                                            offerViewHolder.sponsoredOfferButton.setAlpha(1.0f);
                                            offerViewHolder.divider.setVisibility(View.VISIBLE);
                                            offerViewHolder.liveFromText.setVisibility(View.GONE);
                                        } else {
                                            offerViewHolder.sponsoredOfferButton.setText(liveInText);
                                            offerViewHolder.sponsoredOfferButton.setEnabled(false);
                                            offerViewHolder.sponsoredOfferButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                                            offerViewHolder.sponsoredOfferButton.setAlpha(1.0f);
                                            offerViewHolder.divider.setVisibility(View.VISIBLE);
                                            offerViewHolder.liveFromText.setVisibility(View.GONE);
                                        }
                                    } else {
                                        offerViewHolder.subscriptionButton.setEnabled(false);
                                        offerViewHolder.subscriptionButton.setAlpha(1.0f);
                                        offerViewHolder.divider.setVisibility(View.GONE);
                                        offerViewHolder.liveFromText.setVisibility(View.VISIBLE);
                                        String liveDateText = AppUtils.getStringResource(R.string.live_date)
                                                + DateTimeUtils.formatTimeAgo(serverTime, offer.getStartTimeText(),
                                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ");
                                        offerViewHolder.liveFromText.setText(liveDateText);
                                        // Upcoming in-app offers show their seasonal promo as
                                        // plain text here, not parsed as HTML as in the
                                        // subscription layout.
                                        if (offer.isInAppOffer()) {
                                            offerViewHolder.specialMessageText.setVisibility(View.VISIBLE);
                                            offerViewHolder.specialMessageText.setText(offer.getSeasonalPromo());
                                        } else {
                                            offerViewHolder.specialMessageText.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    // With no start time, only the "available" word is shown, in
                                    // bold.
                                    SpannableStringBuilder builder = new SpannableStringBuilder(availableText);
                                    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, availableText.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    offerViewHolder.startDateText.setText(builder);
                                }
                            } else if (offer.getEndTime() != -1) {
                                headerTemplate = AppUtils.getStringResource(R.string.expires_in);
                                applyHighlight(headerTemplate + " " + endTimeInText,offerPrice,offerViewHolder.startDateText,"");
                            } else {
                                offerViewHolder.startDateText.setText("");
                            }
                        }

                        if (app != null) {
                            // Bonus offers show the first content app's icon as the key of the
                            // animated view. In-app offers may animate through their icon list.
                            // All other offers show a static small logo and stop any animation a
                            // recycled holder was running.
                            if (offer.isBonus()) {
                                offerViewHolder.offerImage.setVisibility(View.VISIBLE);
                                offerViewHolder.offerImage.setImageKey(offer.getFirstContentApp().getIconUrl());
                                offerViewHolder.offerLogoView.setVisibility(View.GONE);
                            } else if (offer.isInAppOffer()) {
                                // Wraps the animation turn back to the first in-app offer. For
                                // example, with 3 in-app offers fitting on screen, a turn of 4
                                // becomes 1.
                                if (AppSettings.notificationIconId > AppSettings.notificationCount) {
                                    AppSettings.notificationIconId = 1;
                                }
                                // Only the in-app offer whose turn has come animates; the others show their first image
                                if (position >= AppSettings.notificationColor && position <= AppSettings.pendingCount) {
                                    if (AppSettings.notificationIconId == nextRank) {
                                        offerViewHolder.offerImage.setImageUrls(offer.getContentIconUrls());
                                        offerViewHolder.offerImage.startAnimation();
                                    } else {
                                        // Rows that are not animating load only the first content
                                        // icon, requested at the small size.
                                        ImageCache.loadImage(offer.getContentIconUrls().get(0).replace("<type>", "small"),
                                                offerViewHolder.offerImage);
                                    }
                                    nextRank++;
                                } else {
                                    ImageCache.loadImage(offer.getContentIconUrls().get(0).replace("<type>", "small"),
                                            offerViewHolder.offerImage);
                                }
                                offerViewHolder.offerImage.setVisibility(View.VISIBLE);
                                offerViewHolder.offerLogoView.setVisibility(View.GONE);
                            } else {
                                offerViewHolder.offerImage.setVisibility(View.GONE);
                                offerViewHolder.offerImage.stopAnimation();
                                offerViewHolder.offerLogoView.setVisibility(View.VISIBLE);
                                ImageCache.loadImage(app.getIconUrl().replace("<type>", "small"), offerViewHolder.offerLogoView);
                            }
                            if (offer.isInAppOffer()) {
                                offerViewHolder.appNameText.setText(offer.getTitle());
                                // Several content apps are listed by name. Each name is followed
                                // by ", ", and then the character two from the end, the final
                                // comma, is deleted. For example, "A, B, " becomes "A, B ".
                                if (offer.getContentApps().size() > 1) {
                                    StringBuilder builder = new StringBuilder();
                                    for (CatalogData.AppInfo contentApp : offer.getContentApps()) {
                                        builder.append(contentApp.getName()).append(", ");
                                    }
                                    offerViewHolder.appCategoryText.setText(builder.deleteCharAt(builder.length() - 2).toString());
                                } else {
                                    offerViewHolder.appCategoryText.setText(app.getCategoryName());
                                }
                            } else {
                                // Web offers are titled by product name, other offers by the app's
                                // name, and the category line is cleared.
                                offerViewHolder.appNameText.setText(offer.isWebOffer() ? offer.getProductName() : app.getName());
                                offerViewHolder.appCategoryText.setText("");
                            }
                        }
                        // The subscription button does not take clicks itself. The container
                        // listener set next is given this adapter and the offer.
                        offerViewHolder.subscriptionButton.setClickable(false);
                        offerViewHolder.offersContainer.setTag(R.id.whole_item, position);
                        offerViewHolder.offersContainer.setOnClickListener(new OfferClickListener(this, offer));
                        // Typefaces are reapplied on every bind so that spans and styles from
                        // earlier rows do not decide the fonts.
                        offerViewHolder.appNameText.setTypeface(Fonts.fontMedium);
                        offerViewHolder.appCategoryText.setTypeface(Fonts.fontMedium);
                        offerViewHolder.startDateText.setTypeface(Fonts.fontMedium);
                        offerViewHolder.liveFromText.setTypeface(Fonts.fontMedium);
                        offerViewHolder.sponsoredByText.setTypeface(Fonts.fontBold);
                        offerViewHolder.sponsoredLogoText.setTypeface(Fonts.fontMedium);
                        offerViewHolder.offerTitleButton.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.offerTitleMiddleButton.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.sponsoredOfferButton.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.specialMessageText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.unlimitedUseText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.durationText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.genericSponsoredByText.setTypeface(Fonts.fontRegular);
                        offerViewHolder.genericSponsorLogoText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.freeAmountText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.freeAmountSecondaryText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.webviewOpenText.setTypeface(Fonts.fontCondensed);
                        offerViewHolder.categoryHeaderText.setTypeface(Fonts.fontCondensed);
                    }

                    break;
            }

        }

    }

    /**
     * Forwards the offset to the shared SearchEventTracker instance as a campaign click.
     */
    void updateCounter(int offset) {
        SearchEventTracker.getInstance().onCampaignClicked(offset);
    }

    /**
     * Looks up each row view once, at creation. It keeps the original backgrounds of the middle
     * and sponsored buttons so binds can restore them after setting the gray shape.
     */
    public class OfferViewHolder extends RecyclerView.ViewHolder {

        private View divider;
        private RelativeLayout offersContainer;
        private RelativeLayout categoryHeaderLayout;
        public TextView categoryHeaderText;
        public Button offerTitleButton, offerTitleMiddleButton, sponsoredOfferButton;
        private TextView liveFromText, startDateText;
        private AnimatedImageView offerImage;
        private ImageView offerLogoView;
        private TextView appNameText, appCategoryText;
        public ImageView offerSponsorLogo;
        public TextView sponsoredByText;
        private LinearLayout sponsoredByLayout;
        public TextView sponsoredLogoText;
        private RelativeLayout subscriptionLayout;
        private TextView unlimitedUseText,specialMessageText, durationText;
        public ImageButton subscriptionButton;
        public ImageView genericSponsorLogo;
        public TextView genericSponsoredByText;
        private LinearLayout genericSponsorContainer;
        public TextView genericSponsorLogoText;
        private RelativeLayout rightLayout;
        private TextView freeAmountText, freeAmountSecondaryText;
        private LinearLayout webviewLayout;
        private TextView webviewOpenText;
        private ImageView webviewLinkIcon;
        private Drawable offerTitleMiddleButtonBackground;
        private Drawable sponsoredOfferButtonBackground;

        public OfferViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.line);
            offersContainer = (RelativeLayout) view.findViewById(R.id.offers_container);
            categoryHeaderLayout = (RelativeLayout) view.findViewById(R.id.category_header_RL);
            categoryHeaderText = (TextView) view.findViewById(R.id.category_header_TV);
            offerTitleButton = (Button) view.findViewById(R.id.offer_title_button);
            offerTitleMiddleButton = (Button) view.findViewById(R.id.offer_title_middle_button);
            sponsoredOfferButton = (Button) view.findViewById(R.id.openForSponsoredOffer);
            startDateText = (TextView) view.findViewById(R.id.startdate_tv);
            offerImage = (AnimatedImageView) view.findViewById(R.id.image);
            offerLogoView = (ImageView) view.findViewById(R.id.image1);
            appNameText = (TextView) view.findViewById(R.id.app_name);
            appCategoryText = (TextView) view.findViewById(R.id.app_category);
            offerSponsorLogo = (ImageView) view.findViewById(R.id.offer_sponsoredlogo_iv);
            sponsoredByText = (TextView) view.findViewById(R.id.sponsoredby_tv);
            sponsoredByLayout = (LinearLayout) view.findViewById(R.id.ll_sponsoredby);
            sponsoredLogoText = (TextView) view.findViewById(R.id.offer_sponsoredlogo_tv);
            subscriptionLayout = (RelativeLayout) view.findViewById(R.id.other_parent_subscription_rl);
            unlimitedUseText = (TextView) view.findViewById(R.id.other_unlimited_use);
            subscriptionButton = (ImageButton) view.findViewById(R.id.other_subscription_btn);
            specialMessageText = (TextView) view.findViewById(R.id.other_special_msg_tv);
            liveFromText = (TextView) view.findViewById(R.id.live_from_subscription_tv);
            durationText = (TextView) view.findViewById(R.id.other_duration_tv);
            genericSponsorLogo = (ImageView) view.findViewById(R.id.generic_offer_sponsoredlogo_iv);
            genericSponsoredByText = (TextView) view.findViewById(R.id.generic_sponsoredby_tv);
            genericSponsorContainer = (LinearLayout) view.findViewById(R.id.generic_sponser_by_container);
            genericSponsorLogoText = (TextView) view.findViewById(R.id.generic_offer_sponsoredlogo_tv);
            rightLayout = (RelativeLayout) view.findViewById(R.id.right_rll);
            freeAmountText = (TextView) view.findViewById(R.id.free_amount_tv);
            freeAmountSecondaryText = (TextView) view.findViewById(R.id.free_amount_tv1);
            webviewLayout = (LinearLayout) view.findViewById(R.id.webview_layout);
            webviewOpenText = (TextView) view.findViewById(R.id.webview_open_tv);
            webviewLinkIcon = (ImageView) view.findViewById(R.id.webview_link_icon);
            // These backgrounds must be captured before any bind changes them. Otherwise the
            // restore calls would reapply a gray shape.
            offerTitleMiddleButtonBackground = offerTitleMiddleButton.getBackground();
            sponsoredOfferButtonBackground = sponsoredOfferButton.getBackground();

        }
    }
    /**
     * Available height for rows: screen height minus the action bar, the featured container and
     * the recycler margins, minus scrollPosition. The tab container is also reserved when the
     * catalog has any active, locked-shown, upcoming or pending campaigns. For example, a 1920 px
     * screen with 600 px reserved and a position of 100 gives 1220. The result is 280 only when
     * there is no context.
     */
    protected int calculateItemHeight(int scrollPosition) {

        int itemHeight = 280;

        if(context != null) {
            Resources resources = context.getResources();
            int screenHeight = resources.getDisplayMetrics().heightPixels;
            int reservedHeight;

            if (!catalogManager.hasActiveCampaigns() && !catalogManager.isLockedCampaignsShown() && !catalogManager.hasUpcomingCampaigns()
                    && !catalogManager.hasPendingCampaigns()) {
                reservedHeight = resources.getDimensionPixelSize(R.dimen.home_action_bar_height)
                        + resources.getDimensionPixelSize(R.dimen.featured_container_height)
                        + resources.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top);
                itemHeight = screenHeight - reservedHeight + -scrollPosition;
            } else {
                reservedHeight = resources.getDimensionPixelSize(R.dimen.home_action_bar_height)
                        + resources.getDimensionPixelSize(R.dimen.featured_container_height)
                        + resources.getDimensionPixelSize(R.dimen.tab_container_height)
                        + resources.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top);
                itemHeight = screenHeight - reservedHeight + -scrollPosition;
            }

            // When retryCount is 1, the counter container is reserved as well. Continuing the
            // example, a 120 px counter gives 1920 − (600 + 120) − 100 = 1100.
            if(AppSettings.retryCount == 1) itemHeight =  -scrollPosition +
                    (screenHeight
                            - (reservedHeight
                            + resources.getDimensionPixelSize(R.dimen.counter_container_height)));
        }
        return itemHeight;
    }
    /**
     * Dismisses through a Tooltip built on this context, then reports paging state to the
     * listener. The third value is the last index of the ready campaigns list, which is -1 when
     * the list is empty.
     */
    @Override
    public void onDismiss() {
        new Tooltip(context).dismiss();
        if(listener != null)
            listener.onSeekDetailed(pageOffset, hasMore, catalogManager.getReadyCampaigns().size() - 1, offsetIndex);
    }
    @Override
    public void onItemEventEnd(SeekListener listener) {
        this.listener = listener;
    }

    /**
     * Counts the in-app offers from idx to end that fit in the available height. Each row's
     * measured height plus the dp_size_7 spacing is subtracted in turn, and the row that takes the
     * height to zero or below is still counted. For example, with 1000 px, spacing 20 and three
     * 400 px in-app rows: 580, 160, then −260, giving 3. j advances once per existing offer, so
     * the dimensions array is read in offer order.
     */
    private int countFittingOffers(int idx, int end, int[] offerViewDimensions) {
        int totalHeight = calculateItemHeight(FreewayUtils.getConnectionType());
        int counter = 0, j = 0, spacing = context.getResources().getDimensionPixelSize(R.dimen.dp_size_7);
        for (int i = idx; i <= end; i++) {
            if (offerViewDimensions != null)
                totalHeight -= (offerViewDimensions[j] + spacing);
            if(offers != null && offers.size() > i) {
                if (offers.get(i).isInAppOffer())
                    counter++;
                j++;
                if (totalHeight <= 0)
                    break;
            }
        }
        return counter;
    }

    @Override
    public void onItemsMoved(int start, int end, int[] offerViewDimensions) {
        AppSettings.notificationColor = start;
        AppSettings.pendingCount = end;
        nextRank = 1;
        AppSettings.notificationCount = countFittingOffers(AppSettings.notificationColor, AppSettings.pendingCount, offerViewDimensions);
    }

    /**
     * Wraps subject in a spannable. It adds a serif span from prefixText's length to text's
     * length, and a white or orange colour span from 0 to text's length, both measured on text
     * rather than subject. Every caller here passes an empty prefix and offerPrice as subject.
     */
    private void applyHighlight(String text,String subject,TextView textView,String prefixText,boolean isAllWhite){
        Spannable spannable = new SpannableString(subject);
        spannable.setSpan(new StyledTypefaceSpan("", Fonts.fontSerif), prefixText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(isAllWhite?AppUtils
                .getColorValue(R.color.white):AppUtils.getColorValue(R.color.orange)), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Defaults to the orange highlight.
     */
    private void applyHighlight(String text,String subject,TextView textView,String prefixText){
        applyHighlight(text, subject, textView, prefixText, false);
    }

    /**
     * Every row uses one view type, so onBindViewHolder's switch has a single case and
     * onCreateViewHolder inflates one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE_DEFAULT;
    }

    /**
     * Runs only when the package is installed. The three parameters are copied into the second map
     * before packageName is removed from the first. The first provider therefore gets campaign and
     * app ids, and the second gets all three. The app flags are then set so the following launch
     * counts as internal.
     */
    private void trackAppLaunch(String packageName, int campaignId, int appId)
    {
        if(FreewayUtils.isPackageInstalled(packageName, activity)) {
            AppUtils.AppFlag.IS_IN_PROGRESS.setEnabled(true);
            Map<String, Object> freewayEventTrackingOptions = new HashMap<>();
            Map<String, Object> leanPlumEventTrackingOptions = new HashMap<>();

            freewayEventTrackingOptions.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaignId));
            freewayEventTrackingOptions.put(MetricsTracker.EventParam.appId.toString(), String.valueOf(appId));
            freewayEventTrackingOptions.put(MetricsTracker.EventParam.packageName.toString(), packageName);
            leanPlumEventTrackingOptions.putAll(freewayEventTrackingOptions);
            freewayEventTrackingOptions.remove(MetricsTracker.EventParam.packageName.toString());

            MetricsTracker analytics = Injector.get(MetricsTracker.class);
            analytics.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, freewayEventTrackingOptions, TrackingOptions.Provider.Freeway);
            analytics.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, leanPlumEventTrackingOptions, TrackingOptions.Provider.CleverTap);

            AppUtils.AppFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
            AppUtils.AppFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(true);
        }
    }

    /**
     * Shows the roaming_hazard layout as a long toast centred vertically on screen. The view is
     * inflated with no parent because the toast hosts it.
     */
    private void showRoamingHazardToast() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.roaming_hazard, null, false);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Opens the offer only when position indexes one of its content apps; any other position is
     * ignored.
     */
    @Override
    public void onTooltipClick(int position, CatalogData.Content item) {
        if (position < item.getContentApps().size()) {
            openOffer(item, position);
        }
    }


    /**
     * Web offers open WebViewOfferActivity with the list category and campaign id as extras. If
     * UsagePermissionDialog reports support, the activity, which must be a VpnBaseActivity or the
     * cast fails, resumes its extra step. Otherwise the selected app is launched.
     */
    public void openOffer(CatalogData.Content offer, int itemPosition)
    {
        if(offer.isWebOffer()){
            Intent intent = new Intent(activity, WebViewOfferActivity.class);
            intent.putExtra("from", offerListType.toString());
            intent.putExtra("campaignId",offer.getId());
            activity.startActivity(intent);

        } else {
           if(UsagePermissionDialog.isSupported(activity))
               ((VpnBaseActivity)activity).onResumeExtra();
           else{
               CatalogData.AppInfo selectedApp = offer.getContentApps().get(itemPosition);
               String offerToastMsg = "";
               String packageName = "";
               String appName = "";

               // A null app leaves the package name empty, which ends in the validation-error
               // toast. The app's id is therefore only read once a package exists.
               if (selectedApp != null) {
                   packageName = selectedApp.getPackageName();
                   appName = selectedApp.getName();
               }

                 // Offers with no usage limit (-1) use the overpass wording in the toast. Either
                 // message is only shown when the VPN is neither connected nor set to connect
                 // automatically.
                 if(offer.getUsageLimitBytes() ==-1){

                     offerToastMsg = String.format(activity.getResources()
                             .getString(R.string.active_offer_toast_msg_overpass), appName);
                 }else{
                     offerToastMsg = String.format(activity.getResources()
                              .getString(R.string.active_offer_toast_msg), appName);
                 }

             if (!packageName.equalsIgnoreCase("")) {
                 // A launch needs the VPN to be connected, or auto-connect to be enabled in
                 // preferences; without either, only the explanatory toast is shown.
                 if (VpnFacade.getConnectionState() == VpnState.CONNECTED
                         || preferences.getBoolean(PreferenceStore.PreferenceKey.AUTO_CONNECT_VPN, true)) {
                     // The roaming warning appears only for users not eligible for sponsorship on
                     // a connected, metered, roaming network. It does not stop the launch that
                     // follows.
                     if (!Injector.get(FreewaySdkManager.class).isEligibleForSponsorship() && ConnectivityUtil.isConnected()
                             && ConnectivityUtil.getConnectionState(activity).isMetered() && ConnectivityUtil.getConnectionState(activity).isRoaming()) {
                         showRoamingHazardToast();
                     }
                     trackAppLaunch(packageName, offer.getId(), selectedApp.getId());
                     // The app is opened, or its store page if needed. The call receives the offer
                     // id as a string and the stored user id.
                     FreewayUtils.openAppOrStore(packageName, activity, true, String.valueOf(offer.getId()), preferences.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
                 } else {
                     AppUtils.showToast(offerToastMsg, Toast.LENGTH_SHORT, false);

                 }
             } else {
                 AppUtils.showToastResId(R.string.other_issue_in_validating_offer, Toast.LENGTH_SHORT, false);
             }
           }
        }
    }

    /**
     * Stores the URL on the view under R.id.sponsored_url. A fresh click listener holding this
     * adapter replaces any earlier one, so a recycled view takes the current row's URL.
     */
    private void bindSponsoredUrl(View textView, String sponsoredUrl) {
        textView.setTag(R.id.sponsored_url, sponsoredUrl);
        textView.setOnClickListener(new SponsoredUrlClickListener(this));
    }

    /**
     * The parameter named key is the sponsor URL. Without one, the text is plain. With one, the
     * whole text is underlined to mark it as tappable through the listener from bindSponsoredUrl.
     */
    private void setUnderlinedText(String key, String sponsorLogoUrl, TextView textView) {
        if (TextUtils.isEmpty(key)) {
            textView.setText(sponsorLogoUrl);
        } else {
            SpannableString content = new SpannableString(sponsorLogoUrl);
            content.setSpan(new UnderlineSpan(), 0, sponsorLogoUrl.length(), 0);
            textView.setText(content);
        }
    }
}
