/*
 * Supplies a ViewPager with one page per featured catalog entry and wires each page's buttons to
 * claim, open, install, subscribe or detail actions. The constructor and refresh() load the
 * featured list from CatalogManager and read the stored server time used for "ends in" labels. For
 * the dashboard brand, an empty entry is placed at index 0, and instantiateItem turns that entry
 * into a weather page. Every other entry is routed by its reward and tracking flags to one of
 * three card builders, and each builder adds its own view to the pager. The listener objects are
 * built with this adapter and the bound entry; package-level methods such as onOfferClicked,
 * onOfferAction and launchApp start activities, toggle preferences, start downloads or log
 * metrics.
 */
package com.meltario.freeway.android.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppInstallDialogManager;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DownloadInfoData;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.OfferManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PurchaseRecord;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.StyledTypefaceSpan;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.WebViewOfferClaimer;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.SearchEventTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.PurchaseSubscriptionOfferGrayedOutActivity;
import com.meltario.freeway.android.ui.UsagePermissionDialog;
import com.meltario.freeway.android.ui.WebViewOfferActivity;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.StringCallback;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;
import com.meltario.freeway.customviews.AnimatedImageView;
import com.meltario.freeway.customviews.SponsoredDataToast;
import com.meltario.freeway.customviews.Tooltip;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter for the featured strip. It also acts as the tooltip's item-click target. The
 * weather view fields are rebound each time a dashboard page is built, so they always point at the
 * most recently built one.
 */
public class FeaturedOffersAdapter extends PagerAdapter implements TooltipAdapter.TooltipClickListener, StringCallback {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "ViewPagerAdapter");
    /**
     * Dashboard widgets. inflateDashboard reassigns all of them before it calls bindWeather and
     * applyWeatherTypefaces. Both of those methods read these fields directly, so they fail if no
     * dashboard page has been built yet.
     */
    private TextView weatherDay5TempTv;
    private TextView weatherDay6TempTv;
    private TextView weatherDay7TempTv;

    private ImageView currentWeatherIv;

    private ImageView weatherDay2Iv;

    private ImageView weatherDay3Iv;

    private ImageView weatherDay4Iv;

    private ImageView weatherDay5Iv;

    private ImageView weatherDay6Iv;

    private ImageView weatherDay7Iv;
    private LinearLayout weatherDay2LL;
    private LinearLayout weatherDay3LL;
    private LinearLayout weatherDay4LL;
    private LinearLayout weatherDay5LL;
    private LinearLayout weatherDay6LL;
    private LinearLayout weatherDay7LL;
    private TextView currentWeatherUnit;
    private TextView welcomeCityTv;
    /**
     * Created on the first setupBanner call and reused afterwards. Later dashboard rebuilds
     * refresh this same instance instead of creating a new one.
     */
    private FeaturedWidgetAdapter bannerView;
    /**
     * Backing list for the pager, where the pager position is the list index. For the dashboard
     * brand, index 0 holds a blank entry, so every campaign sits one position later than it does
     * in the list CatalogManager returns.
     */
    private List<CatalogData.Content> offers;
    private String filter;
    /**
     * Set only by setFilter. onOfferAction calls toString() on it for a non-claimable entry, so
     * setFilter must run before that path is reached.
     */
    private AppUtils.OfferCategory sourceTab;
    /**
     * Replaced every time showTooltip runs, so it always holds the chooser for the most recently
     * opened tooltip.
     */
    private TooltipAdapter tooltipAdapter;



    /**
     * Called when an app in the chooser grid is tapped. An index at or beyond the entry's
     * content-app count is ignored; with three apps, only positions 0 to 2 launch anything.
     */
    @Override
    public void onTooltipClick(int position, CatalogData.Content data) {
        if (position < data.getContentApps().size()) {
            launchOffer(data, position);
        }
    }
    /**
     * Source of the featured campaign list. It also answers whether a subscription is currently
     * active, which gates the in-app offer buttons and click paths.
     */
    CatalogManager campaignService = Injector.get(CatalogManager.class);
    /**
     * Stored server time in milliseconds. It is the reference point for every relative "ends in"
     * text, and refresh() reloads it so that rebuilt pages use the current value.
     */
    private long serverTime = 0;
    private final OfferManager.OfferCategory statusFilter = OfferManager.OfferCategory.CURRENT;
    private TextView currentWeatherDayTv;
    private TextView weatherDay2NameTv;
    private TextView weatherDay3NameTv;
    private TextView weatherDay4NameTv;
    private TextView weatherDay5NameTv;
    private TextView weatherDay6NameTv;
    private TextView weatherDay7NameTv;
    private TextView currentWeatherTemp;
    private TextView weatherDay2TempTv;
    private TextView weatherDay3TempTv;
    private TextView weatherDay4TempTv;
    /**
     * Supplies the ATT eligibility check, which picks between the trial and regular pass images.
     * It also supplies the sponsorship eligibility check, which gates bonus reward buttons.
     */
    private FreewaySdkManager freewaySdk = Injector.get(FreewaySdkManager.class);
    private Resources resources;
    private LayoutInflater inflater;
    /**
     * Created lazily by onOfferAction the first time usage access is supported, and then reused
     * for later taps.
     */
    UsagePermissionDialog usagePermissionDialog;
    PreferenceStore settings;
    private String source;
    /**
     * The hosting activity. It is used for resources, for starting intents and as the toast and
     * dialog context. When usage access is supported, launchOffer casts it to VpnBaseActivity.
     */
    Activity activity;
    /**
     * The order matters: settings must be assigned before the server time is read. campaignService
     * is already set by its field initializer, so the first load can run inside the constructor.
     */
    public FeaturedOffersAdapter(Activity context, String source){
        resources = context.getResources();
        this.source = source;
        this.activity = context;
        inflater = context.getLayoutInflater();
        settings = Injector.get(PreferenceStore.class);
        serverTime = settings.getLong(PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);
        reloadOffers(this.source,this.filter);
    }

    /**
     * Replaces the whole list with the current featured campaigns. Only the dashboard brand gets
     * the blank placeholder at index 0, and instantiateItem checks for it by position.
     */
    private void reloadOffers(String filterSource, String category) {
       this.offers= campaignService.getCampaignsByIndex(AppUtils.OfferCategory.FEATURED);
       if(Brand.getBrand()== Brand.BrandType.ROAMFREE) {
           offers.add(0, new CatalogData.Content());
       }
        // Because getItemPosition returns POSITION_NONE, this call makes the pager drop and
        // rebuild every page from the new list.
        notifyDataSetChanged();

    }

    /**
     * Records the tab name and category used by later detail intents. It does not reload the list;
     * call refresh() for that.
     */
    public void setFilter(String tab, AppUtils.OfferCategory from){
        this.sourceTab = from;
        this.source =tab;

    }


    /**
     * Rereads the server time before reloading, so that expiry labels on the rebuilt pages are
     * measured from the latest stored value.
     */
    public void refresh() {
        serverTime = settings.getLong(PreferenceStore.PreferenceKey.CURRENT_SERVER_TIME, true);
        reloadOffers(this.source, this.filter);
    }

    @Override
    public int getCount() {
        // A list that was never loaded counts as zero pages.
        return offers == null ? 0 : offers.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Treating every page as changed forces a full rebuild on each notifyDataSetChanged.
        // Without this, pages already shown would keep stale buttons and usage figures.
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Chooses a layout per entry. A null entry yields no view. Position 0 for the dashboard brand
     * is checked before any flag, so the blank placeholder never reaches the flag checks. A reward
     * uses the app card if it tracks usage and the reward card if not. Every other entry uses the
     * subscription card. Each builder calls addView on the pager itself.
     */
    @Override
    public Object instantiateItem(View pager, int position) {
        View view;
        CatalogData.Content content = offers.get(position);

        if(content == null) {
            view = null;
        } else if(Brand.getBrand() == Brand.BrandType.ROAMFREE &&  position == 0) {
            view = inflateDashboard(pager, position, content);
        } else if(content.isReward()) {
            view = content.isTrackingUsage() ? inflateAppOffer(pager, position, content) : inflateRewardOffer(pager, position, content);
        } else if(content.getUsageLimitBytes() == -1) {
            view = inflateSubscriptionOffer(pager, position, content);
        } else if(content.isUsageTracked()) {
            view = inflateSubscriptionOffer(pager, position, content);
        } else {
            view = inflateSubscriptionOffer(pager, position, content);
        }

        return view;
    }

    /**
     * Builds the weather page. It loads a background image keyed by the current city name, but
     * only when that name is non-empty. It binds every weather widget into the shared fields and
     * then fills them. Binding must come first, because bindWeather, setupBanner and
     * applyWeatherTypefaces all read those fields.
     */
    private View inflateDashboard(View pager, int position, CatalogData.Content content) {
        View view = inflater.inflate(R.layout.roamfree_dashboard, null);
        ImageView background_iv = (ImageView) view.findViewById(R.id.background_iv);
        if (!TextUtils.isEmpty(WeatherManager.getInstance().getCityName())) {
            ImageCache.loadImage(WeatherManager.getInstance().getCityName(), background_iv);
        }

        // These assignments overwrite the fields of any earlier dashboard page. Only the newest
        // dashboard view is updated by later bindWeather calls.
        welcomeCityTv = (TextView) view.findViewById(R.id.welcomeCityTv);
        currentWeatherDayTv = (TextView) view.findViewById(R.id.currentWeatherDayTv);
        currentWeatherTemp = (TextView) view.findViewById(R.id.currentWeatherTemp);
        currentWeatherIv = (ImageView) view.findViewById(R.id.currentWeatherIv);
        currentWeatherUnit = (TextView) view.findViewById(R.id.currentWeatherUnit);

        weatherDay2NameTv = (TextView) view.findViewById(R.id.weatherDay2NameTv);
        weatherDay2TempTv = (TextView) view.findViewById(R.id.weatherDay2TempTv);
        weatherDay2Iv = (ImageView) view.findViewById(R.id.weatherDay2Iv);
        weatherDay2LL = (LinearLayout) view.findViewById(R.id.weatherDay2LL);

        weatherDay3NameTv = (TextView) view.findViewById(R.id.weatherDay3NameTv);
        weatherDay3TempTv = (TextView) view.findViewById(R.id.weatherDay3TempTv);
        weatherDay3Iv = (ImageView) view.findViewById(R.id.weatherDay3Iv);
        weatherDay3LL = (LinearLayout) view.findViewById(R.id.weatherDay3LL);

        weatherDay4NameTv = (TextView) view.findViewById(R.id.weatherDay4NameTv);
        weatherDay4TempTv = (TextView) view.findViewById(R.id.weatherDay4TempTv);
        weatherDay4Iv = (ImageView) view.findViewById(R.id.weatherDay4Iv);
        weatherDay4LL = (LinearLayout) view.findViewById(R.id.weatherDay4LL);

        weatherDay5NameTv = (TextView) view.findViewById(R.id.weatherDay5NameTv);
        weatherDay5TempTv = (TextView) view.findViewById(R.id.weatherDay5TempTv);
        weatherDay5Iv = (ImageView) view.findViewById(R.id.weatherDay5Iv);
        weatherDay5LL = (LinearLayout) view.findViewById(R.id.weatherDay5LL);

        weatherDay6NameTv = (TextView) view.findViewById(R.id.weatherDay6NameTv);
        weatherDay6TempTv = (TextView) view.findViewById(R.id.weatherDay6TempTv);
        weatherDay6Iv = (ImageView) view.findViewById(R.id.weatherDay6Iv);
        weatherDay6LL = (LinearLayout) view.findViewById(R.id.weatherDay6LL);

        weatherDay7NameTv = (TextView) view.findViewById(R.id.weatherDay7NameTv);
        weatherDay7TempTv = (TextView) view.findViewById(R.id.weatherDay7TempTv);
        weatherDay7Iv = (ImageView) view.findViewById(R.id.weatherDay7Iv);
        weatherDay7LL = (LinearLayout) view.findViewById(R.id.weatherDay7LL);

        // Forecast data first, then the banner, then fonts. The font pass covers all seven day
        // rows, including rows that bindWeather hid.
        bindWeather();
        setupBanner();
        applyWeatherTypefaces();

        ((ViewPager) pager).addView(view);
        AppUtils.scheduleViewUpdate(view);

        return view;
    }


    /**
     * Fills the greeting and up to five forecast rows. This happens only when location is enabled
     * and WeatherManager has location data. Otherwise the generic "welcome abroad" text is shown
     * and the forecast rows are left untouched.
     */
    public void bindWeather() {
        List<WeatherManager.DailyForecast> dailyForecasts=null;
        int size = 0;
        // The location data object's packageName field carries the place text that is shown in the
        // greeting.
        DownloadInfoData downloadableContent = WeatherManager.getInstance().getLocationOrDefault();
        if (FreewayUtils.isLocationEnabled(activity) && downloadableContent != null) {
            String country = downloadableContent.packageName;
            // Shortens the country in the greeting. For example, "Austin, United States" becomes
            // "Austin, US".
            if (!TextUtils.isEmpty(country) && country.contains("United States")){
                country = country.replace("United States", "US");
            }
            String text = AppUtils.getStringResource(R.string.welcome_to)+AppUtils.getStringResource(R.string.space)+country;
            // A greeting longer than 29 characters switches to the smaller dimension resource,
            // measured in pixels. A 30-character greeting is shrunk; a 29-character one keeps the
            // layout size.
            if(text.length()>29)
            welcomeCityTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ContextApplication.getContext().getResources().getDimensionPixelSize(R.dimen.welcome_to_city_size));
            // With no place text, the dashboard brand shows "welcome abroad" and other brands show
            // the "refreshing weather" message. Otherwise the composed greeting is shown.
            welcomeCityTv.setText(downloadableContent.packageName == null ?(Brand.getBrand() == Brand.BrandType.ROAMFREE? AppUtils.getStringResource(R.string.welcome_abroad) : AppUtils.getStringResource(R.string.refreshing_weather_info)) : text);
            // The forecast list is read from WeatherManager.getListeners(). Its size decides which
            // day rows appear below.
            dailyForecasts = WeatherManager.getInstance().getListeners();
            size = dailyForecasts.size();
        } else {
            welcomeCityTv.setText(R.string.welcome_abroad);
        }

        // The location-off path leaves the list null, so no forecast row is touched.
        if(dailyForecasts == null) {
            return;
        }

        // Index 0 is the current day. It shows the full day name and day of month, the
        // temperature, and a unit symbol chosen by the Celsius setting.
        if (size > 0) {
            currentWeatherDayTv.setText(dailyForecasts.get(0).dayName + " " + dailyForecasts.get(0).dayOfMonth);
            currentWeatherTemp.setText(dailyForecasts.get(0).getTemperature() + "");
            currentWeatherUnit.setText(" " + (AppUtils.isTemperatureCelsius() ? "℃" : "℉"));
            ImageCache.loadImage(dailyForecasts.get(0).icon, currentWeatherIv);
        }
        // Each of rows 2 to 5 is shown only if its forecast index exists and is hidden otherwise.
        // With three forecasts, rows 2 and 3 are visible and rows 4 and 5 are gone. Day
        // temperatures get a " °" suffix with no unit letter.
        if (size > 1) {
            weatherDay2LL.setVisibility(View.VISIBLE);
            weatherDay2NameTv.setText(dailyForecasts.get(1).shortDayName);
            weatherDay2TempTv.setText(dailyForecasts.get(1).getTemperature() + " °");
            ImageCache.loadImage(dailyForecasts.get(1).icon, weatherDay2Iv);
        }else{
            weatherDay2LL.setVisibility(View.GONE);
        }
        if (size > 2) {
            weatherDay3LL.setVisibility(View.VISIBLE);
            weatherDay3NameTv.setText(dailyForecasts.get(2).shortDayName);
            weatherDay3TempTv.setText(dailyForecasts.get(2).getTemperature() + " °");
            ImageCache.loadImage(dailyForecasts.get(2).icon, weatherDay3Iv);
        }else{
            weatherDay3LL.setVisibility(View.GONE);
        }
        if (size > 3) {
            weatherDay4LL.setVisibility(View.VISIBLE);
            weatherDay4NameTv.setText(dailyForecasts.get(3).shortDayName);
            weatherDay4TempTv.setText(dailyForecasts.get(3).getTemperature() + " °");
            ImageCache.loadImage(dailyForecasts.get(3).icon, weatherDay4Iv);
        }else{
            weatherDay4LL.setVisibility(View.GONE);
        }
        if (size > 4) {
            weatherDay5LL.setVisibility(View.VISIBLE);
            weatherDay5NameTv.setText(dailyForecasts.get(4).shortDayName);
            weatherDay5TempTv.setText(dailyForecasts.get(4).getTemperature() + " °");
            ImageCache.loadImage(dailyForecasts.get(4).icon, weatherDay5Iv);
        }else{
            weatherDay5LL.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps one banner adapter per pager adapter. The first call builds it for the activity, and
     * later dashboard rebuilds only refresh it.
     */
    public void setupBanner() {

        if(bannerView == null) {
            bannerView = new FeaturedWidgetAdapter(activity);
        } else {
            bannerView.refresh();
        }
    }

    /**
     * Medium font for the greeting and day names, condensed font for the unit and every
     * temperature. All seven day rows are set, whether visible or not.
     */
    private void applyWeatherTypefaces() {
        welcomeCityTv.setTypeface(Fonts.fontMedium);
        currentWeatherUnit.setTypeface(Fonts.fontCondensed);

        currentWeatherDayTv.setTypeface(Fonts.fontMedium);
        weatherDay2NameTv.setTypeface(Fonts.fontMedium);
        weatherDay3NameTv.setTypeface(Fonts.fontMedium);
        weatherDay4NameTv.setTypeface(Fonts.fontMedium);
        weatherDay5NameTv.setTypeface(Fonts.fontMedium);
        weatherDay6NameTv.setTypeface(Fonts.fontMedium);
        weatherDay7NameTv.setTypeface(Fonts.fontMedium);

        currentWeatherTemp.setTypeface(Fonts.fontCondensed);
        weatherDay2TempTv.setTypeface(Fonts.fontCondensed);
        weatherDay3TempTv.setTypeface(Fonts.fontCondensed);
        weatherDay4TempTv.setTypeface(Fonts.fontCondensed);
        weatherDay5TempTv.setTypeface(Fonts.fontCondensed);
        weatherDay6TempTv.setTypeface(Fonts.fontCondensed);
        weatherDay7TempTv.setTypeface(Fonts.fontCondensed);

    }


    /**
     * Builds the pass or subscription card. It looks up every view and applies the defaults. It
     * then picks the primary button by web versus non-web, and lays out the title area for
     * unlimited, web-limited or other offers. After that it sizes the card for a sponsor row,
     * replaces the buttons with usage and expiry details for tracked offers, and finally wires
     * listeners and fonts. Later steps override visibilities set by earlier ones, so the order of
     * these blocks decides what is shown.
     */
    private View inflateSubscriptionOffer(View pager, int position, CatalogData.Content content) {
        View view = inflater.inflate(R.layout.featured_offer_subscription, null);

        AnimatedImageView iv_app_icon_anim = (AnimatedImageView) view.findViewById(R.id.iv_app_icon);
        ImageView appIcon = (ImageView) view.findViewById(R.id.image1);
        LinearLayout parent_ll = view.findViewById(R.id.parent_ll);
        TextView catText = (TextView) view.findViewById(R.id.cat_text);
        TextView featured_promo_text = (TextView) view.findViewById(R.id.featured_promo_text);
        TextView appNameTv = (TextView) view.findViewById(R.id.tv_appname);

        ImageButton subscriptionButton = (ImageButton) view.findViewById(R.id.feature_subscription_image_btn);
        Button claimButton = (Button) view.findViewById(R.id.feature_subscription_btn);
        TextView usesDateTv = (TextView) view.findViewById(R.id.uses_date_info_tv);
        ProgressBar app_usage_progress = (ProgressBar) view.findViewById(R.id.app_usage_progress);
        LinearLayout usages_stats_container = (LinearLayout) view.findViewById(R.id.uses_statistic_container_LL);
        TextView used_text_tv = (TextView) view.findViewById(R.id.used_text_tv);
        ProgressBar app_use_progressbar = (ProgressBar) view.findViewById(R.id.app_usage_progress);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.statistic_container_RL);
        View lineView = (View) view.findViewById(R.id.line);
        TextView useStatisTv = (TextView) view.findViewById(R.id.uses_statistic_tv);
        ImageView info_imageView = (ImageView) view.findViewById(R.id.info_imageView);
        ImageView img_feature_offer = (ImageView) view.findViewById(R.id.featured_overpass_icon);
        TextView featured_unlimited_use_tv1 = (TextView) view.findViewById(R.id.featured_unlimited_use_tv1);
        TextView featured_unlimited_use_tv = (TextView) view.findViewById(R.id.featured_unlimited_use_tv);
        LinearLayout generic_sponsored_lnName = (LinearLayout) view.findViewById(R.id.generic_sponser_by_container);
        TextView genric_sponsored_by = (TextView) view.findViewById(R.id.generic_sponsoredby_tv);
        TextView generic_offer_sponsoredlogo_tv = (TextView) view.findViewById(R.id.generic_offer_sponsoredlogo_tv);
        generic_offer_sponsoredlogo_tv.setEllipsize(TextUtils.TruncateAt.END);
        generic_offer_sponsoredlogo_tv.setMaxLines(1);
        ImageView generic_offer_sponsoredlogo_iv = (ImageView) view.findViewById(R.id.generic_offer_sponsoredlogo_iv);
        Button feature_campaign_title = (Button) view.findViewById(R.id.featured_campaign_title_button);
        Button feature_campaign_title_active = (Button) view.findViewById(R.id.featured_campaign_title_button_active);
        Button claimButtonUnlimited = (Button) view.findViewById(R.id.claim_btn_for_unlimited_offer);
        TextView promovalutext = (TextView) view.findViewById(R.id.promovaluetext);
        LinearLayout webview_button_layout = (LinearLayout) view.findViewById(R.id.webview_button_layout);
        TextView webview_open_button = (TextView) view.findViewById(R.id.webview_open_tv);
        ImageView webview_open_icon = (ImageView) view.findViewById(R.id.webview_link_icon);
        // The sponsor logo is given a 30dp by 30dp size, converted to pixels with the application
        // context.
        int sponsoredImageWidth = content.isUsageTracked() ? AppUtils.scaleDpToPx(30, ContextApplication.getContext()) : AppUtils.scaleDpToPx(30, ContextApplication.getContext());
        int sponsoredImageHeight = content.isUsageTracked() ? AppUtils.scaleDpToPx(30, ContextApplication.getContext()) : AppUtils.scaleDpToPx(30, ContextApplication.getContext());
        // Card heights: 170dp when a sponsor row is shown, 150dp without one. They are applied in
        // the sponsor block below.
        final int parentHeightWithSponsor = AppUtils.scaleDpToPx(170, ContextApplication.getContext());
        final int parentHeightWithoutSponsor = AppUtils.scaleDpToPx(150, ContextApplication.getContext());
        generic_offer_sponsoredlogo_iv.getLayoutParams().width = sponsoredImageWidth;
        generic_offer_sponsoredlogo_iv.getLayoutParams().height = sponsoredImageHeight;
        // Defaults that the branches below may override: the pass icon is hidden, the usage label
        // is shown, and the web "Open" row is hidden.
        img_feature_offer.setVisibility(View.GONE);
        featured_unlimited_use_tv.setVisibility(View.VISIBLE);
        webview_button_layout.setVisibility(View.GONE);

        // Read once per card. It decides whether an unlimited offer that is neither in-app nor web
        // gets the orange claim button instead of the subscription image. It also decides whether
        // a tracked offer shows the pass icon.
        final boolean isSubscriptionSupported = settings.getBoolean(PreferenceStore.PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, true);
        // Web offers use the "Open" row with their promo HTML, and the promo line is hidden when
        // that text is empty. Other offers show the image button.
        if(content.isWebOffer()) {
            subscriptionButton.setVisibility(View.GONE);
                webview_button_layout.setVisibility(View.VISIBLE);
                webview_open_button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                if (!TextUtils.isEmpty(content.getPromoText())) {
                    featured_promo_text.setVisibility(View.VISIBLE);
                    featured_promo_text.setText(Html.fromHtml(content.getPromoText()));
                }else{
                    featured_promo_text.setVisibility(View.GONE);
                }
        } else {
            webview_button_layout.setVisibility(View.GONE);
                subscriptionButton.setVisibility(View.VISIBLE);
                // In-app offers, and users for whom isAttEligible is true, get the regular pass
                // image. Everyone else gets the trial image.
                subscriptionButton.setImageResource((content.isInAppOffer() || freewaySdk.isAttEligible(settings)) ? R.drawable.get_overpass : R.drawable.get_overpass_trial);
        }

        if(content != null) {

            // Without a first content app, none of the three layout branches run, and the title,
            // icon and category keep their layout defaults.
            CatalogData.AppInfo app = content.getFirstContentApp();
            if(app != null) {
                // With more than one app, the category line lists the app names separated by
                // commas. A single app shows its category name instead.
                if(content.getContentApps().size() > 1) {
                    StringBuilder sb = new StringBuilder();
                    for(CatalogData.AppInfo contentApp : content.getContentApps()) {
                        sb.append(contentApp.getName()).append(", ");
                    }

                    catText.setText(sb.deleteCharAt(sb.length() - 2).toString());
                } else {
                    catText.setText(app.getCategoryName());
                }
                // A usage limit of -1 marks an unlimited pass. The active title and the claim
                // button are hidden, and the subscription image button is shown.
                if(content.getUsageLimitBytes() == -1) {
                    feature_campaign_title_active.setVisibility(View.GONE);
                    claimButton.setVisibility(View.GONE);
                    subscriptionButton.setVisibility(View.VISIBLE);
                    claimButtonUnlimited.setVisibility(View.GONE);
                    // When subscriptions are unsupported, a plain unlimited offer, meaning neither
                    // in-app nor web, shows the orange "active" claim button in place of the image
                    // button.
                    if (!isSubscriptionSupported && !content.isInAppOffer() && !content.isWebOffer()) {
                        claimButtonUnlimited.setVisibility(View.VISIBLE);
                        subscriptionButton.setVisibility(View.GONE);
                        claimButtonUnlimited.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.active_button_orange_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                    }
                    feature_campaign_title.setVisibility(View.GONE);
                    featured_unlimited_use_tv.setAllCaps(true);
                    // In-app offers animate through all of the entry's content icon URLs and show
                    // the seasonal promo when one is set. Other offers show a struck price and the
                    // first app's static icon.
                    if(content.isInAppOffer()) {
                        iv_app_icon_anim.setVisibility(View.VISIBLE);
                        appIcon.setVisibility(View.GONE);
                        // The animation cycles the full icon URL list, so a bundle of several apps
                        // shows each icon in turn.
                        iv_app_icon_anim.setImageUrls(content.getContentIconUrls());
                        if (!TextUtils.isEmpty(content.getSeasonalPromo())) {
                            featured_promo_text.setVisibility(View.VISIBLE);
                            featured_promo_text.setText(Html.fromHtml(content.getSeasonalPromo()));
                        }else{
                            featured_promo_text.setVisibility(View.GONE);
                        }
                        iv_app_icon_anim.startAnimation();
                        promovalutext.setVisibility(View.GONE);
                    } else {
                        // An empty price result hides the price line. When a price is shown in the
                        // unlimited and web-limited branches, it gets a 2dp top padding; the last
                        // branch resets the padding to zero.
                        Spannable priceHtml = FreewayUtils.buildStrikedPriceText(content.getPromoCurrency(), content.getPromoAmount(), content.getPromoText());
                        if(!TextUtils.isEmpty(priceHtml)) {
                            promovalutext.setPadding(0, ContextApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dp_size_2), 0, 0);
                            promovalutext.setText(priceHtml);
                            promovalutext.setVisibility(View.VISIBLE);
                        } else {
                            promovalutext.setVisibility(View.GONE);
                        }
                        if (!content.isWebOffer()) {
                            featured_promo_text.setVisibility(View.GONE);
                        }

                        iv_app_icon_anim.setVisibility(View.GONE);
                        iv_app_icon_anim.stopAnimation();
                        appIcon.setVisibility(View.VISIBLE);
                        // "<type>" in the icon URL template is replaced with "small" before
                        // loading. Sponsor logos below use the same pattern.
                        ImageCache.loadImage(app.getIconUrl().replace("<type>", "small"), appIcon);
                    }
                    // In-app offers show the product name and no duration. Other offers show an
                    // upper-cased "for X" line when the duration is not -1, and a title taken from
                    // the web offer or the first app.
                    if (content.isInAppOffer()) {
                        featured_unlimited_use_tv1.setVisibility(View.GONE);
                        appNameTv.setText(content.getProductName());
                    }else{
                        if (content.getDurationMs() != -1) {
                            featured_unlimited_use_tv1.setVisibility(View.VISIBLE);
                            featured_unlimited_use_tv1.setText(CaseFormatter.format(String.format(AppUtils.getStringResource(R.string.for_x_minutes), DateTimeUtils.formatDuration(content.getDurationMs(), " ", " ", ContextApplication.getContext())), CaseFormatter.CaseMode.UPPER_CASE));
                        } else {
                            featured_unlimited_use_tv1.setVisibility(View.GONE);
                        }
                        appNameTv.setText(content.isWebOffer() ? content.getTitle() : content.getFirstContentApp().getName());
                    }
                } else if(content.isWebOffer() && content.getUsageLimitBytes() > -1) {
                    feature_campaign_title_active.setVisibility(View.GONE);
                    claimButton.setVisibility(View.GONE);
                    subscriptionButton.setVisibility(View.VISIBLE);

                    feature_campaign_title.setVisibility(View.GONE);

                    Spannable priceHtml = FreewayUtils.buildStrikedPriceText(content.getPromoCurrency(), content.getPromoAmount(), content.getPromoText());
                    if(!TextUtils.isEmpty(priceHtml)) {
                        promovalutext.setPadding(0, ContextApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dp_size_2), 0, 0);
                        promovalutext.setText(priceHtml);
                        promovalutext.setVisibility(View.VISIBLE);
                    } else {
                        promovalutext.setVisibility(View.GONE);
                    }

                    iv_app_icon_anim.setVisibility(View.GONE);
                    iv_app_icon_anim.stopAnimation();
                    appIcon.setVisibility(View.VISIBLE);
                    ImageCache.loadImage(app.getIconUrl().replace("<type>", "small"), appIcon);

                    String label = content.getUsageLabel();
                    featured_unlimited_use_tv.setAllCaps(false);
                    featured_unlimited_use_tv.setText(label);
                    featured_unlimited_use_tv1.setVisibility(View.GONE);
                    if (content.getDurationMs() != -1) {
                        featured_unlimited_use_tv1.setText(CaseFormatter.format(String.format(AppUtils.getStringResource(R.string.for_x_minutes), DateTimeUtils.formatDuration(content.getDurationMs(), " ", " ", ContextApplication.getContext())), CaseFormatter.CaseMode.UPPER_CASE));
                    }
                    appNameTv.setText(content.isWebOffer() ? content.getTitle() : content.getFirstContentApp().getName());
                } else {
                    Spannable priceHtml = FreewayUtils.buildStrikedPriceText(content.getPromoCurrency(), content.getPromoAmount(), content.getPromoText());
                    if(!TextUtils.isEmpty(priceHtml)) {
                        promovalutext.setText(priceHtml);
                        promovalutext.setPadding(0,0,0,0);
                        promovalutext.setVisibility(View.VISIBLE);
                    } else {
                        promovalutext.setVisibility(View.GONE);
                    }
                    // A seasonal promo is shown when present. Without one, the promo line is
                    // hidden only for non-web offers.
                    if (!TextUtils.isEmpty(content.getSeasonalPromo())) {
                        featured_promo_text.setVisibility(View.VISIBLE);
                        featured_promo_text.setText(Html.fromHtml(content.getSeasonalPromo()));
                    }else  if (!content.isWebOffer()) {
                        featured_promo_text.setVisibility(View.GONE);
                    }
                    featured_unlimited_use_tv1.setVisibility(View.GONE);
                    featured_unlimited_use_tv.setVisibility(View.GONE);
                    subscriptionButton.setVisibility(View.GONE);
                    feature_campaign_title.setVisibility(View.VISIBLE);
                    // One brand shows an open icon with empty text on the title button. The others
                    // show the entry's short usage label, read again from offers at this position,
                    // which is the same entry instantiateItem passed in.
                    if(Brand.getBrand().equals(Brand.BrandType.VIOTECH)){
                        feature_campaign_title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offer_open_icon,0,0,0);
                        feature_campaign_title.setText("");
                    }else{
                        feature_campaign_title.setText(this.offers.get(position).getUsageShortLabel());
                    }
                    iv_app_icon_anim.setVisibility(View.GONE);
                    iv_app_icon_anim.stopAnimation();
                    appIcon.setVisibility(View.VISIBLE);
                    ImageCache.loadImage(app.getIconUrl().replace("<type>", "small"), appIcon);
                    appNameTv.setText(content.isWebOffer() ? content.getTitle() : app.getName());
                }
            }
        }

        // With a sponsor, the card grows to its taller height and the divider is hidden. NAME
        // shows a default logo plus the sponsor name, LOGO loads only the sponsor logo, and BOTH
        // shows both. Any other mode hides the sponsor row while keeping the taller height.
        if(content.hasSponsor()) {
            parent_ll.getLayoutParams().height = parentHeightWithSponsor;
            lineView.setVisibility(View.GONE);
            generic_sponsored_lnName.setVisibility(View.VISIBLE);
            if(content.getSponsorDisplayMode() == FreewayTypes.DisplayMode.NAME) {
                generic_offer_sponsoredlogo_tv.setVisibility(View.VISIBLE);
                generic_offer_sponsoredlogo_iv.setVisibility(View.VISIBLE);
                generic_offer_sponsoredlogo_iv.setImageResource(R.drawable.sponsored_by_default_logo);
                setSponsorText(content.getSponsorUrl(), content.getSponsorName(), generic_offer_sponsoredlogo_tv);
            } else if(content.getSponsorDisplayMode() == FreewayTypes.DisplayMode.LOGO) {
                ImageCache.loadImage(content.getSponsorLogoUrl().replace("<type>", "small"), generic_offer_sponsoredlogo_iv);
                generic_offer_sponsoredlogo_iv.setVisibility(View.VISIBLE);
                generic_offer_sponsoredlogo_tv.setVisibility(View.GONE);
            } else if(content.getSponsorDisplayMode() == FreewayTypes.DisplayMode.BOTH) {
                generic_offer_sponsoredlogo_iv.setVisibility(View.VISIBLE);
                generic_offer_sponsoredlogo_tv.setVisibility(View.VISIBLE);
                setSponsorText(content.getSponsorUrl(), content.getSponsorName(), generic_offer_sponsoredlogo_tv);
                ImageCache.loadImage(content.getSponsorLogoUrl().replace("<type>", "small"), generic_offer_sponsoredlogo_iv);
            } else {
                generic_sponsored_lnName.setVisibility(View.GONE);
            }
        } else {
            parent_ll.getLayoutParams().height = parentHeightWithoutSponsor;
            lineView.setVisibility(View.VISIBLE);
            generic_sponsored_lnName.setVisibility(View.GONE);
        }

        // Both sponsor views get the sponsor URL tag and the click listener, even when there is no
        // sponsor or the views are hidden.
        bindSponsorLink(generic_offer_sponsoredlogo_tv, content.getSponsorUrl());
        bindSponsorLink(generic_offer_sponsoredlogo_iv, content.getSponsorUrl());

        // This block runs whenever isUsageTracked() is true. It swaps the claim-style buttons for
        // the info icon, the statistics area and the expiry line.
        if(content.isEligible() && content.isUsageTracked() ||  content.isUsageTracked()) {
            featured_unlimited_use_tv1.setVisibility(View.GONE);
            subscriptionButton.setVisibility(View.GONE);
            claimButtonUnlimited.setVisibility(View.GONE);
            webview_button_layout.setVisibility(View.GONE);
            info_imageView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);

            // An end time of -1 means the offer never ends. Otherwise the ISO timestamp text is
            // turned into a relative span from serverTime and an absolute date in the "d MMM ''yy
            // h:mma" format, and both go into the "ends in days" template.
            String endsDays = "";
            String endsdate = "";
            if(content.getEndTime() != -1){
                String expString = activity.getResources().getString(R.string.ends_in_days_Overpass);
                endsDays = DateTimeUtils.formatRelativeTime(serverTime, content.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ", ",", activity, true);
                endsdate = String.format(expString, endsDays,
                        DateTimeUtils.convertTime(content.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM ''yy h:mma", false, false));
            }
            // The expiry line is cleared and hidden for offers without an end, so that nothing
            // from the layout leaks through.
            if (content.getEndTime() != -1) {
                usesDateTv.setVisibility(View.VISIBLE);

                String expirdays = AppUtils.getStringResource(R.string.ends_in) + " ";
                setSponsorHtml(expirdays + endsDays, endsdate, usesDateTv, "");

            } else {
                usesDateTv.setVisibility(View.GONE);
                usesDateTv.setText("");
            }

            // An unlimited tracked offer shows the pass icon and the claim button. A non-in-app
            // offer gets the active or trial-active icon only when it is not a web offer and
            // subscriptions are supported; otherwise the icon is hidden. In-app offers always get
            // the active icon.
            if(content.getUsageLimitBytes() == -1) {
                img_feature_offer.setVisibility(View.VISIBLE);
                claimButton.setVisibility(View.VISIBLE);
                featured_unlimited_use_tv.setVisibility(View.VISIBLE);
                if (!content.isInAppOffer() && content.isUsageTracked() ) {
                    if (!content.isWebOffer() && isSubscriptionSupported) {
                        img_feature_offer.setVisibility(View.VISIBLE);
                        if(freewaySdk.isAttEligible(settings)) {
                            img_feature_offer.setImageResource(R.drawable.overpass_active);
                        } else {
                            img_feature_offer.setImageResource(R.drawable.overpass_trial_active);
                        }
                    } else {
                        img_feature_offer.setVisibility(View.GONE);
                    }
                } else {
                    img_feature_offer.setVisibility(View.VISIBLE);
                    img_feature_offer.setImageResource(R.drawable.overpass_active);
                }
                // The claim button's text, colour and enabled state come from
                // setSubscriptionButton. It also decides the web row's visibility for the
                // dashboard brand.
                setSubscriptionButton(claimButton, content, webview_button_layout);

                // Usage figures appear only when the usage meter setting is on. The text shows the
                // used amount over "unlimited" when the limit is -1, or over the entry's alternate
                // usage label otherwise.
                boolean isStatsShownSetting = settings.getBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, true);
                if(isStatsShownSetting) {
                    used_text_tv.setVisibility(View.VISIBLE);
                    usages_stats_container.setVisibility(View.VISIBLE);
                    app_usage_progress.setVisibility(View.GONE);
                    usesDateTv.setTextColor(activity.getResources().getColor(R.color.orange));
                    long maxUsage = content.getUsageLimitBytes();
                    long colored = content.getTotalUsageBytes();
                    int percentage = (int) ((maxUsage != 0) ? (colored * 100 / maxUsage) : 0);
                    app_usage_progress.setVisibility(View.GONE);
                    setProgress(app_use_progressbar, percentage);
                    DataUnitConverter.FormattedSize usedSize = DataUnitConverter.toReadableSize(content.getTotalUsageBytes(),
                            AppUtils.getStringResource(R.string.space), true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                    useStatisTv.setText(maxUsage == -1 ? usedSize.getValue() + "/" + resources.getString(R.string.unlimited) : usedSize.getValue() + "/" + content.getUsageAltLabel());
                } else {
                    useStatisTv.setVisibility(View.GONE);
                    usages_stats_container.setVisibility(View.GONE);
                    app_usage_progress.setVisibility(View.GONE);
                }
                // Once a purchase record exists, its expired flag alone decides whether the expiry
                // line stays visible, overriding the end-time check above.
                if(content.getPurchasedProduct() != null) {
                    if (content.getPurchasedProduct().expired) {
                        usesDateTv.setVisibility(View.GONE);
                    } else {
                        usesDateTv.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A limited tracked offer uses the active title button as its only action, styled
                // through setSubscriptionButton. updateUsageDisplay then fills the usage bar and
                // text.
                feature_campaign_title_active.setVisibility(View.VISIBLE);
                feature_campaign_title.setVisibility(View.GONE);
                img_feature_offer.setVisibility(View.GONE);
                claimButton.setVisibility(View.GONE);
                featured_unlimited_use_tv.setVisibility(View.GONE);
                setSubscriptionButton(feature_campaign_title_active, content, webview_button_layout);

                if (content.getUsageLimitBytes() == -1) {
                    // Only show the usage meter if the user setting is enabled.
                    boolean isStatsShownSetting = settings.getBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, true);
                    if (isStatsShownSetting) {
                        updateUsageDisplay(usesDateTv, content, app_use_progressbar, usages_stats_container, useStatisTv);
                    }
                } else {
                    updateUsageDisplay(usesDateTv, content, app_use_progressbar, usages_stats_container, useStatisTv);
                }
                if(content.getPurchasedProduct() != null) {
                    if (content.getPurchasedProduct().expired) {
                        usesDateTv.setVisibility(View.GONE);
                    } else {
                        usesDateTv.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else {
            // An untracked offer hides the info icon, the divider and the statistics block. The
            // next step may show the info icon again.
            info_imageView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);

        }
        // This runs last for the info icon. Web offers never show it, and every non-web offer
        // shows it tagged with its position and wired to the detail listener, whatever the
        // branches above decided.
        if(content.isWebOffer()){
            info_imageView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }else{
            info_imageView.setVisibility(View.VISIBLE);
            info_imageView.setTag(position);
            info_imageView.setOnClickListener(new FeaturedItemClickListener(this, content));
        }
        // The same entry is read again by position, so that each listener holds the bound
        // campaign. The view is added to the pager before the listeners are attached.
        final CatalogData.Content campaign = this.offers.get(position);
        ((ViewPager) pager).addView(view);
        claimButtonUnlimited.setOnClickListener(new OfferBannerClickListener(this, campaign));
        subscriptionButton.setOnClickListener(new OfferRowClickListener(this, campaign));
        claimButton.setOnClickListener(new OfferTileClickListener(this, campaign));
        parent_ll.setOnClickListener(new SubscriptionOfferClickListener(this, content, campaign));
        // For the dashboard brand, web offers hide both pass labels. They also make the spacer
        // view INVISIBLE rather than GONE, so it still takes up room.
        switch(Brand.getBrand()){
            case ROAMFREE:
                if(content.isWebOffer()){
                    featured_unlimited_use_tv.setVisibility(View.GONE);
                    featured_unlimited_use_tv1.setVisibility(View.GONE);
                    View dummyView = (View) view.findViewById(R.id.dummy_featured_offer);
                    dummyView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                //no need for default case
                break;
        }

        // Fonts are applied to every text view whether or not it is visible, so a view that later
        // becomes visible already has the right typeface.
        catText.setTypeface(Fonts.fontLight);
        appNameTv.setTypeface(Fonts.fontMedium);
        claimButton.setTypeface(Fonts.fontCondensed);
        featured_unlimited_use_tv.setTypeface(Fonts.fontCondensed);
        featured_unlimited_use_tv1.setTypeface(Fonts.fontCondensed);
        featured_promo_text.setTypeface(Fonts.fontCondensed);
        used_text_tv.setTypeface(Fonts.fontSerif);
        generic_offer_sponsoredlogo_tv.setTypeface(Fonts.fontCondensed);
        genric_sponsored_by.setTypeface(Fonts.fontBoldItalic);
        usesDateTv.setTypeface(Fonts.fontCondensed);
        feature_campaign_title.setTypeface(Fonts.fontCondensed);
        feature_campaign_title_active.setTypeface(Fonts.fontCondensed);
        promovalutext.setTypeface(Fonts.fontCondensed);
        webview_open_button.setTypeface(Fonts.fontCondensed);

        return view;
    }

    /**
     * Stores the URL under the R.id.sponsored_url tag key for SponsoredUrlClickListener and
     * attaches that listener. This happens even when the URL is empty.
     */
    private void bindSponsorLink(View sponsorBrandLink, String tag) {
        sponsorBrandLink.setTag(R.id.sponsored_url, tag);
        sponsorBrandLink.setOnClickListener(new SponsoredUrlClickListener(this));
    }

    /**
     * The first parameter is the sponsor URL. When it is non-empty, the whole sponsor name is
     * underlined to mark it as a link; otherwise the name is shown as plain text.
     */
    private void setSponsorText(String shortName, String text, TextView textView) {
        if(TextUtils.isEmpty(shortName)) {
            textView.setText(text);
        } else {
            SpannableString content = new SpannableString(text);
            content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            textView.setText(content);
        }
    }

    /**
     * Forwards the campaign id to the search event tracker. Both click handlers below log through
     * here first.
     */
    void logCampaignEvent(int campaignId) {
        SearchEventTracker.getInstance().onCampaignClicked(campaignId);
    }

    /**
     * Main click path for a card. It logs the click, then branches: in-app offers first, then web
     * offers, then the rest. The pager argument is used only as the tooltip anchor.
     */
    void onOfferClicked(View pager, CatalogData.Content content) {
        logCampaignEvent(content.getId());
        // In-app offers: when not eligible, the detail screen opens with the campaign id, the
        // FEATURED tab and the reward flag. When eligible and a subscription is already active,
        // the grayed-out screen opens. When eligible with several apps, the chooser opens. With
        // one app, it launches directly.
        if(content.isInAppOffer()) {

            if(!content.isEligible()) {
                Intent intent = new Intent(activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("campaignId", content.getId());
                intent.putExtra("from", AppUtils.OfferCategory.FEATURED.toString());
                intent.putExtra("isReward", content.isReward());
                activity.startActivity(intent);
            } else {
                if(campaignService.isSubscriptionActive()) {
                    Intent intent = new Intent(activity, PurchaseSubscriptionOfferGrayedOutActivity.class);
                    activity.startActivity(intent);
                } else {
                    // A null app list and a one-app list both fall through to launching index 0.
                    List<CatalogData.AppInfo> apps = content.getContentApps();
                    if(apps != null && apps.size() > 1) {
                        showTooltip(pager, activity, content);
                    } else {
                        launchOffer(content, 0);
                    }
                }

            }
        } else if(content.isWebOffer()){
            openWebOffer(content, activity);
        } else {
            // Other offers that are not tracked go to the detail screen. Tracked ones launch their
            // first app through launchOffer.
            if (!content.isUsageTracked()) {
                Intent intent = new Intent(activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("campaignId", content.getId());
                intent.putExtra("from", AppUtils.OfferCategory.FEATURED.toString());
                intent.putExtra("isReward", content.isReward());
                activity.startActivity(intent);
            } else {
                launchOffer(content, 0);
            }
        }
    }

    /**
     * Builds the card for a reward that tracks usage. It places the claim button inside or outside
     * the sponsor row, and chooses the animated or static icon by limit. It then fills either the
     * sponsored-reward panel or the classic CPA progress panel. Finally it overwrites the date
     * line for non-reward entries and applies fonts.
     */
    private View inflateAppOffer(View pager, int position, CatalogData.Content content) {

        View view = inflater.inflate(R.layout.featured_offer_list_app_new, null);

        AnimatedImageView iv_app_icon_anim = (AnimatedImageView) view.findViewById(R.id.iv_app_icon);
        ImageView appIcon = (ImageView) view.findViewById(R.id.image1);
        TextView catText = (TextView) view.findViewById(R.id.cat_text);
        TextView appNameTv = (TextView) view.findViewById(R.id.tv_appname);
        TextView sponsred_text = (TextView) view.findViewById(R.id.sponsored_text);
        TextView sponsred_icon_text = (TextView) view.findViewById(R.id.sponsored_icon_text);
        ImageView sponsred_image = (ImageView) view.findViewById(R.id.sponsred_image);
        LinearLayout sonsored_ll = (LinearLayout) view.findViewById(R.id.sonsored_container);
        TextView usesDateInfoTv = (TextView) view.findViewById(R.id.uses_date_info_text);
        ImageView infoImage = (ImageView) view.findViewById(R.id.info_image);
        Button claimBtn = (Button) view.findViewById(R.id.claimAndInstall);
        LinearLayout webview_button_layout = (LinearLayout) view.findViewById(R.id.webview_button_layout);
        Button claimAndInsBtnWithOutSponsore = (Button) view.findViewById(R.id.claimAndInstall_without_sponsor);
        LinearLayout sponsoredRewardLl = (LinearLayout) view.findViewById(R.id.sponsored_reward_container);
        RelativeLayout reward_rl = (RelativeLayout) view.findViewById(R.id.reward_container);
        LinearLayout multipleTransactionContainer = (LinearLayout) view.findViewById(R.id.uses_statistic_container);
        TextView usedTextTv = (TextView) view.findViewById(R.id.used_text);
        ProgressBar app_usage_progress = (ProgressBar) view.findViewById(R.id.app_usage_progressbar);
        TextView usageStatisticTv = (TextView) view.findViewById(R.id.uses_statistic_text);
        //Sponsored reward Changes
        RelativeLayout offer_progress_bar_container = (RelativeLayout) view.findViewById(R.id.offer_progress_bar_container);
        TextView offer_name_tv = (TextView) view.findViewById(R.id.offer_name_tv);
        TextView offer_desc_tv = (TextView) view.findViewById(R.id.offer_desc_tv);
        ProgressBar app_use_progressbar = (ProgressBar) view.findViewById(R.id.offer_progress_bar);
        TextView used_tv = (TextView) view.findViewById(R.id.used_tv);
        Button btnOpenAndInstall = (Button) view.findViewById(R.id.openForSponsoredReward);
        TextView status_tv = (TextView) view.findViewById(R.id.status_tv);
        TextView progress_status_tv = (TextView) view.findViewById(R.id.progress_status_tv);
        TextView claimed_on_tv = (TextView) view.findViewById(R.id.claimed_on_tv);
        AnimatedImageView appIconAnim = (AnimatedImageView) view.findViewById(R.id.app_icon_iv_anim);

        // The first content app supplies the category, icon and name. A null app leaves those
        // views at their layout defaults.
        CatalogData.AppInfo app = content.getFirstContentApp();

        final CatalogData.Content campaign = this.offers.get(position);
        // With a sponsor, the claim button sits in the sponsor row and the standalone button is
        // hidden; without one, the reverse. Both are styled through setSubscriptionButton.
        if(campaign.hasSponsor()) {
            claimAndInsBtnWithOutSponsore.setVisibility(View.GONE);
            sonsored_ll.setVisibility(View.VISIBLE);
            claimBtn.setVisibility(View.VISIBLE);
            setSubscriptionButton(claimBtn, campaign, webview_button_layout);
            // Sponsor display modes match the subscription card: NAME shows text, LOGO shows the
            // image, BOTH shows both. Any other mode hides the sponsor row.
            if(campaign.getSponsorDisplayMode() == FreewayTypes.DisplayMode.NAME) {
                sponsred_text.setText(activity.getResources().getString(R.string.sponsored_by));
                sponsred_icon_text.setVisibility(View.VISIBLE);
                sponsred_image.setVisibility(View.GONE);
                setSponsorText(content.getSponsorUrl(), content.getSponsorName(), sponsred_icon_text);
            } else if(campaign.getSponsorDisplayMode() == FreewayTypes.DisplayMode.LOGO) {
                sponsred_text.setText(activity.getResources().getString(R.string.sponsored_by));
                ImageCache.loadImage(campaign.getSponsorLogoUrl().replace("<type>", "small"), sponsred_image);
                sponsred_image.setVisibility(View.VISIBLE);
                sponsred_icon_text.setVisibility(View.GONE);

            } else if(campaign.getSponsorDisplayMode() == FreewayTypes.DisplayMode.BOTH) {
                sponsred_text.setText(activity.getResources().getString(R.string.sponsored_by));
                sponsred_image.setVisibility(View.VISIBLE);
                sponsred_icon_text.setVisibility(View.VISIBLE);
                setSponsorText(content.getSponsorUrl(), content.getSponsorName(), sponsred_icon_text);
                ImageCache.loadImage(campaign.getSponsorLogoUrl().replace("<type>", "small"), sponsred_image);
            } else {
                sonsored_ll.setVisibility(View.GONE);
            }
            bindSponsorLink(sponsred_icon_text, content.getSponsorUrl());
            bindSponsorLink(sponsred_image, content.getSponsorUrl());
        } else {
            sonsored_ll.setVisibility(View.GONE);
            claimBtn.setVisibility(View.GONE);
            claimAndInsBtnWithOutSponsore.setVisibility(View.VISIBLE);
            setSubscriptionButton(claimAndInsBtnWithOutSponsore, campaign, webview_button_layout);
        }

        if(app != null) {
            catText.setText(app.getCategoryName());
            // Unlimited offers, with a limit of -1, animate through all content icons. Limited
            // offers load the first app's small icon and stop any animation.
            if (content.getUsageLimitBytes() == -1) {
                iv_app_icon_anim.setVisibility(View.VISIBLE);
                appIcon.setVisibility(View.GONE);
                iv_app_icon_anim.setImageUrls(content.getContentIconUrls());
                iv_app_icon_anim.startAnimation();
            } else {
                iv_app_icon_anim.setVisibility(View.GONE);
                iv_app_icon_anim.stopAnimation();
                appIcon.setVisibility(View.VISIBLE);
                ImageCache.loadImage(app.getIconUrl().replace("<type>", "small"), appIcon);
            }
            appNameTv.setText(app.getName());
        }

        // The info icon carries its position as a tag and opens the detail listener. The whole
        // card and the standalone button each get their own listener after the view joins the
        // pager.
        infoImage.setTag(position);
        infoImage.setOnClickListener(new OfferDetailClickListener(this, content));
        ((ViewPager) pager).addView(view);
        view.setOnClickListener(new OfferPurchaseClickListener(this, campaign));
        claimAndInsBtnWithOutSponsore.setOnClickListener(new OfferStatusClickListener(this, campaign));
        btnOpenAndInstall.setTag(R.id.whole_item, position);
        // A bonus reward gets no click handler on its open button unless the user is eligible for
        // sponsorship, which matches the gray button drawn for that case below.
        if(!campaign.isBonus() || freewaySdk.isEligibleForSponsorship())
        btnOpenAndInstall.setOnClickListener(new FeaturedItemTagClickListener(this, campaign));
        // The relative span and the formatted "ends in days" text are built once here. Both reward
        // panels and the non-reward branch reuse them, and they stay empty when the end time is
        // -1.
        String validUntilHtml = "";;
        String validUntil = "";
        if(campaign.getEndTime() != -1) {
            String expString = activity.getResources().getString(R.string.ends_in_days);
            validUntilHtml = DateTimeUtils.formatRelativeTime(serverTime, campaign.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ", ",", activity, true);
            validUntil = String.format(expString, validUntilHtml,
                    DateTimeUtils.convertTime(campaign.getEndTimeText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM ''yy h:mma", false, false));
        }
        // Rewards with claimable apps hide the info icon. They use the sponsored panel only when
        // they are also sponsored rewards; all other rewards use the classic panel.
        if(campaign.isReward()) {
            if ((content.hasClaimableApps())) {
                infoImage.setVisibility(View.GONE);
            }
            if ((content.hasClaimableApps() && content.isSponsoredReward())) {
                sponsoredRewardLl.setVisibility(View.VISIBLE);
                reward_rl.setVisibility(View.GONE);
                if (campaign.isSponsoredReward()) {
                    // The bar shows the share of the limit still remaining. With a 100 MB limit
                    // and 25 MB used, (100-25)/100*100 gives 75. A limit of zero or below skips
                    // the bar update.
                    if (campaign.getUsageLimitBytes() > 0) {
                        float valueInPercentage = (100 * ((float) (campaign.getUsageLimitBytes() - campaign.getTotalUsageBytes()) / campaign.getUsageLimitBytes()));
                        app_use_progressbar.setProgress((int) valueInPercentage);
                    }
                    offer_progress_bar_container.setVisibility(View.VISIBLE);
                    reward_rl.setVisibility(View.GONE);
                    // The remaining and total amounts are made readable for the usage text and the
                    // description. The first item of getApps() supplies the icon and name of the
                    // app to use.
                    DataUnitConverter.FormattedSize value = DataUnitConverter.toReadableSize((campaign.getUsageLimitBytes() - campaign.getTotalUsageBytes()), null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                    DataUnitConverter.FormattedSize available_value = DataUnitConverter.toReadableSize((campaign.getUsageLimitBytes()), null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                    String offer_progress_labl = String.format(AppUtils.getStringResource(R.string.offer_use_text), value.getValue(), available_value.getValue());
                    used_tv.setText(offer_progress_labl);
                    appIconAnim.loadImage(campaign.getApps().get(0).getIconUrl());
                    offer_name_tv.setText(campaign.getApps().get(0).getName());
                    offer_desc_tv.setText(String.format(AppUtils.getStringResource(R.string.offer_description), available_value.getValue(), campaign.getApps().get(0).getName()));
                    btnOpenAndInstall.setVisibility(View.VISIBLE);

                    // Bonus rewards: an ineligible user sees a gray "activate". An eligible user
                    // sees green, with "deactivate" when the sponsored data pass preference is on
                    // and "activate" when it is off. Non-bonus rewards show "install" or "open"
                    // depending on whether the first app is installed.
                    if (campaign.isBonus() && !freewaySdk.isEligibleForSponsorship()) {
                        btnOpenAndInstall.setBackgroundResource(R.drawable.rounded_bg_with_gray_color);
                        btnOpenAndInstall.setText(AppUtils.getStringResource(R.string.activate));
                    } else if(campaign.isBonus()){
                        final boolean isDataPassActive = settings.getBoolean(PreferenceStore.PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, true);
                        btnOpenAndInstall.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                        if (isDataPassActive)
                            btnOpenAndInstall.setText(AppUtils.getStringResource(R.string.deactivate));
                        else
                            btnOpenAndInstall.setText(AppUtils.getStringResource(R.string.activate));
                    } else {
                        if (!AppUtils.isPackageInstalled(ContextApplication.getContext(), campaign.getApps().get(0).getPackageName())) {
                            btnOpenAndInstall.setText(AppUtils.getStringResource(R.string.install_text));
                            btnOpenAndInstall.setBackgroundResource(R.drawable.rounded_bg);
                        } else {
                            btnOpenAndInstall.setText(AppUtils.getStringResource(R.string.open));
                            btnOpenAndInstall.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                        }
                    }
                    // The status shows "earned". The claimed-on text is filled with today's date
                    // and the app name, but that line stays hidden.
                    status_tv.setVisibility(View.VISIBLE);
                    status_tv.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.status_txt), CaseFormatter.CaseMode.UPPER_CASE));
                    progress_status_tv.setVisibility(View.VISIBLE);
                    progress_status_tv.setText(AppUtils.getStringResource(R.string.earned));
                    claimed_on_tv.setVisibility(View.GONE);
                    claimed_on_tv.setText(String.format(AppUtils.getStringResource(R.string.earned_on_by_using), DateTimeUtils.formatTimeFromMillis(System.currentTimeMillis(), "MM/dd/yy", false, false), campaign.getFirstContentApp().getName()));

                }
            } else {
                // The classic panel hides the sponsor row and the in-row button, and styles the
                // standalone button with setOfferButtonState.
                sponsoredRewardLl.setVisibility(View.GONE);
                reward_rl.setVisibility(View.VISIBLE);
                sonsored_ll.setVisibility(View.GONE);
                // for reward upper part
                claimBtn.setVisibility(View.GONE);
                claimAndInsBtnWithOutSponsore.setVisibility(View.VISIBLE);
                setOfferButtonState(claimAndInsBtnWithOutSponsore, campaign);
                String progressLabel = "";
                // The progress text depends on the reward type. CPA shows "pending" in orange.
                // CPA_DATA shows the claimed amount over the threshold text. CPA_TIME shows the
                // claimed duration over the threshold text in black.
                if (campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA) {
                    progressLabel = activity.getResources().getString(R.string.pending);
                    usesDateInfoTv.setTextColor(activity.getResources().getColor(R.color.orange));
                } else if (campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA_DATA) {
                    progressLabel = DataUnitConverter.toReadableSize(campaign.getClaimedAt(), null, true, false, CaseFormatter.CaseMode.NO_FORMATTING).getValue() + "/" + campaign.getThresholdText();
                    usesDateInfoTv.setTextColor(activity.getResources().getColor(R.color.black));
                } else if (campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA_TIME) {
                    String duration = DateTimeUtils.formatDuration(campaign.getClaimedAt(), " ", " ", activity);
                    // A zero claimed time formats to an empty string, so "0 " plus the seconds
                    // word is used instead.
                    if (duration.length() == 0)
                        duration = "0 " + AppUtils.getStringResource(R.string.second);
                    progressLabel = duration + "/" + campaign.getThresholdText();
                    usesDateInfoTv.setTextColor(activity.getResources().getColor(R.color.black));
                }

                // A CPA reward shows only its label. Other types first build an expiry string,
                // which stays empty when the end time is -1.
                if (campaign.getRewardType() == RewardCompletionTracker.RewardType.CPA) {

                    multipleTransactionContainer.setVisibility(View.GONE);
                    usesDateInfoTv.setText(progressLabel);

                } else {
                    String expiry = (campaign.getEndTime() == -1 ? "" : AppUtils.getStringResource(R.string.ends) + AppUtils.getStringResource(R.string.space) +
                            DateTimeUtils.formatTimeFromMillis(campaign.getEndTime(), "d MMM ''yy h:mma", false, false));

                    // If the reward app is not installed yet, the line reads "pending", coloured
                    // orange. When an expiry exists, the validity text follows it on a new line.
                    if (!AppUtils.isPackageInstalled(activity, campaign.getFirstContentApp().getPackageName())) {
                        String label = AppUtils.getStringResource(R.string.pending);
                        if (TextUtils.isEmpty(expiry)) {
                            Spannable spanText = new SpannableString(label);
                            spanText.setSpan(new ForegroundColorSpan(AppUtils.getColorValue(R.color.orange)), 0, label.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            usesDateInfoTv.setText(spanText);
                        } else {
                            String finalLabel = label + "\n" + validUntil;
                            String validtyLabel = label + "\n" + AppUtils.getStringResource(R.string.ends_in) + " ";
                            setSpannedSponsor(validtyLabel + validUntilHtml, finalLabel, usesDateInfoTv, label);
                        }
                        multipleTransactionContainer.setVisibility(View.GONE);

                    } else {
                        // If the app is installed, the bar shows the claimed share of the
                        // threshold. For example, 30 claimed against a threshold of 120 gives
                        // 30*100/120 = 25. A zero threshold gives 0.
                        multipleTransactionContainer.setVisibility(View.VISIBLE);
                        setProgress(app_usage_progress, campaign.getThreshold() != 0 ? (int) ((campaign.getClaimedAt() * 100) / campaign.getThreshold()) : 0);
                        usageStatisticTv.setText(progressLabel);
                        if (TextUtils.isEmpty(expiry))
                            usesDateInfoTv.setText(progressLabel);
                        else {
                            String valueLabel = AppUtils.getStringResource(R.string.ends_in) + " ";
                            setSpannedSponsor(valueLabel + validUntilHtml, validUntil, usesDateInfoTv, "");
                        }
                    }
                }


            }
        } else {
            // For non-rewards, an unlimited limit shows usage only when the meter setting is on,
            // while limited offers always show it. The date line then gets the "ends in" text or
            // is cleared.
            if (content.getUsageLimitBytes() == -1) {
                boolean isStatsShownSetting = settings.getBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, true);
                if (isStatsShownSetting) {
                    updateUsageDisplay(usesDateInfoTv, campaign, app_usage_progress, multipleTransactionContainer, usageStatisticTv);
                }
            } else {
                updateUsageDisplay(usesDateInfoTv, campaign, app_usage_progress, multipleTransactionContainer, usageStatisticTv);
            }
            if (campaign.getEndTime() != -1) {
                String expirdays = AppUtils.getStringResource(R.string.ends_in) + " ";
                setSpannedSponsor(expirdays + validUntilHtml, validUntil, usesDateInfoTv, "");
            } else {
                usesDateInfoTv.setText("");
            }
        }

        catText.setTypeface(Fonts.fontLight);
        appNameTv.setTypeface(Fonts.fontMedium);
        sponsred_text.setTypeface(Fonts.fontItalic);
        sponsred_icon_text.setTypeface(Fonts.fontMedium);
        usesDateInfoTv.setTypeface(Fonts.fontMedium);
        usedTextTv.setTypeface(Fonts.fontSerif);
        usageStatisticTv.setTypeface(Fonts.fontMedium);
        usesDateInfoTv.setTypeface(Fonts.fontMedium);
        claimBtn.setTypeface(Fonts.fontCondensed);
        claimAndInsBtnWithOutSponsore.setTypeface(Fonts.fontCondensed);



        return view;
    }


    /**
     * Fills a usage row. The date text turns orange, the used percentage goes on the bar, and the
     * container becomes visible. For example, a 200-unit limit with 50 used gives 50*100/200 = 25.
     * A zero limit gives 0.
     */
    private void updateUsageDisplay(TextView usesDateInfoTv, CatalogData.Content content, ProgressBar app_usage_progressbar, LinearLayout usages_stats, TextView usesStatisticTv) {

        //show percentage
        usesDateInfoTv.setTextColor(activity.getResources().getColor(R.color.orange));
        long maxUsage = content.getUsageLimitBytes();
        long colored = content.getTotalUsageBytes();
        int percentage = (int) ((maxUsage != 0) ? (colored * 100 / maxUsage) : 0);
        usages_stats.setVisibility(View.VISIBLE);
        setProgress(app_usage_progressbar, percentage);
        DataUnitConverter.FormattedSize usedSize = DataUnitConverter.toReadableSize(content.getTotalUsageBytes(),
                AppUtils.getStringResource(R.string.space), true, false, CaseFormatter.CaseMode.NO_FORMATTING);
        // Unlimited offers show the used amount over the word "unlimited" and hide the bar.
        // Limited ones show the used amount over the entry's alternate usage label.
        usesStatisticTv.setText(content.getUsageLimitBytes() == -1 ? usedSize.getValue() + "/" + resources.getString(R.string.unlimited) :
                usedSize.getValue() + "/" + content.getUsageAltLabel());
        if (content.getUsageLimitBytes() == -1) {
            app_usage_progressbar.setVisibility(View.GONE);
        }
    }


    /**
     * Action for a reward button. The second argument must be the tapped Button on the bonus path,
     * because it is cast to Button to update its text. Entries without claimable apps open the
     * detail screen instead.
     */
    void onOfferAction(CatalogData.Content content, View pager) {
        if (content.hasClaimableApps()) {
            // A bonus sponsored reward flips the stored data pass preference. Turning it on shows
            // a toast with the remaining data and relabels the button "deactivate". Turning it off
            // relabels it "activate" and disconnects the VPN. Either way, the campaign service is
            // then notified.
            if (content.isBonus() && content.isSponsoredReward()) {
                boolean isRewardEnabled = !settings.getBoolean(PreferenceStore.PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, true);
                settings.putBoolean(PreferenceStore.PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, isRewardEnabled, true);
                SponsoredDataToast toast = new SponsoredDataToast(activity);
                if (isRewardEnabled) {
                    long reward_min = content.getUsageLimitBytes() - content.getTotalUsageBytes();
                    DataUnitConverter.FormattedSize value = DataUnitConverter.toReadableSize(reward_min, null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                    toast.showToast(String.format(AppUtils.getStringResource(R.string.activate_button_toast_message), value.getValue()), false);
                    ((Button) pager).setText(AppUtils.getStringResource(R.string.deactivate));
                } else {
                    ((Button) pager).setText(AppUtils.getStringResource(R.string.activate));
                    VpnFacade.disconnectVpn();
                }
                campaignService.notifyAvailable();

            } else {
                // When usage access is supported, the permission dialog is shown instead of
                // launching anything. Otherwise the app list must be non-empty before any install
                // or launch happens.
                if (UsagePermissionDialog.isSupported(activity)) {
                    if (usagePermissionDialog == null) {
                        usagePermissionDialog = new UsagePermissionDialog(activity);
                    }
                    usagePermissionDialog.show();
                } else {
                    if (content.getApps() != null && !content.getApps().isEmpty()) {
                        // A sponsored install whose app is missing starts a download from a
                        // PurchaseRecord. Its fields carry the package name, install path, app
                        // name, icon URL, campaign id, user id, app id and catalog operator id.
                        if (content.getFirstContentApp().isSponsoredInstall() && !AppUtils.isPackageInstalled(activity, content.getFirstContentApp().getPackageName())) {
                            PurchaseRecord record = new PurchaseRecord();
                            record.setSku(content.getFirstContentApp().getPackageName());
                            record.setTitle(content.getFirstContentApp().getInstallPath());
                            record.setPaymentId(content.getFirstContentApp().getName());
                            record.setPurchaseToken(content.getFirstContentApp().getIconUrl());
                            record.setDescription(String.valueOf(content.getId()));
                            record.setRewardUrl(settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
                            record.setClaimed(true);
                            record.setStatus(content.getFirstContentApp().getId());
                            record.setReceiptData(String.valueOf(settings.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
                            AppInstallDialogManager.getInstance().startDownload(record, activity);
                        } else {
                            //openForSponsoredReward
                            launchApp(content.isSponsoredReward() ? content.getApps().get(0).getPackageName() : content.getFirstContentApp().getPackageName(), content.getId(), content.isSponsoredReward() ? content.getApps().get(0).getId() : content.getFirstContentId().intValue());
                            if (content.isSponsoredReward())
                                FreewayUtils.openAppOrStore(content.getApps().get(0).getPackageName(), activity, true, String.valueOf(content.getId()), settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
                            else
                                FreewayUtils.openAppOrStore(content.getFirstContentApp().getPackageName(), activity, true, String.valueOf(content.getId()), settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
                        }
                    }
                }
            }

        } else {
            // Non-claimable entries log the click and open the detail screen, using sourceTab from
            // setFilter as the "from" extra.
            logCampaignEvent(content.getId());
            Intent intent = new Intent(activity, OffersAndRewardDetailActivity.class);
            intent.putExtra("from", sourceTab.toString());
            intent.putExtra("campaignId", content.getId());
            intent.putExtra("isReward", content.isReward());
            activity.startActivity(intent);
        }
    }

    /**
     * The order sets precedence. Expired is checked first, so an expired tracking offer is shown
     * as disabled gray "expired". Tracking offers then show "open" or "install" by install state.
     * Valid ones are disabled as "completed". All others get an enabled "install".
     */
    private void setOfferButtonState(Button button, CatalogData.Content content) {
        if(content != null && content.isExpired()) {
            button.setEnabled(false);
            button.setAlpha(1f);
            button.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.expired_button_gray_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        } else if(content != null && content.isTrackingUsage()) {
            if(AppUtils.isPackageInstalled(activity, content.getFirstContentApp().getPackageName())) {
                button.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
            } else {
                button.setBackgroundResource(R.drawable.rounded_bg);
                button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
            }
            button.setEnabled(true);
        } else if(content != null && content.isValid()) {
            button.setEnabled(false);
            button.setAlpha(1f);
            button.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.completed), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        } else {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.rounded_bg);
            button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        }
    }

    /**
     * Checks run in this order: in-app, usage-tracked, expired, then a default that shows an
     * enabled orange "active" button. Alpha is reset to 1 on every path except the in-app and
     * tracked paths, which also set it.
     */
    private void setSubscriptionButton(Button button, CatalogData.Content content, LinearLayout webviewButtonlayout) {
        if(content != null && content.isInAppOffer()) {
            button.setEnabled(true);
            button.setAlpha(1f);
            // Eligible in-app offers start with a gray background when a subscription is active
            // and green when not. Several apps keep that colour with "choose app". A single app
            // overrides it: "install" when missing, green "open" when installed. Ineligible offers
            // show "buy now".
            if(content.isEligible()) {
                if(campaignService.isSubscriptionActive()) {
                    button.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                } else {
                    button.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                }

                if(content.getContentApps().size() > 1) {
                    button.setText(AppUtils.getStringResource(R.string.choose_app_txt));
                }
                else if(!AppUtils.isPackageInstalled(ContextApplication.getContext(), content.getFirstContentApp().getPackageName())) {
                    button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                    button.setBackgroundResource(R.drawable.rounded_bg);
                } else {
                    button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                    button.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                }
            } else {
                button.setBackgroundResource(R.drawable.rounded_bg);
                button.setText(AppUtils.getStringResource(R.string.text_subscription_intro_buy_now));
            }
        } else if(content != null && content.isUsageTracked()) {
            button.setEnabled(true);
            button.setAlpha(1f);
            // Tracked web offers and installed apps get a green "open". For a web offer on the
            // dashboard brand, the web row replaces the button entirely. Missing apps show
            // "install".
            if(content.isWebOffer() || AppUtils.isPackageInstalled(ContextApplication.getContext(), content.getFirstContentApp().getPackageName())) {
                if(Brand.isRoamfree() && content.isWebOffer()){
                    webviewButtonlayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                }else {
                webviewButtonlayout.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.open), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                button.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                }
            } else {
                button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.install_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
                button.setBackgroundResource(R.drawable.rounded_bg);
            }
        } else if(content != null && content.isExpired()) {
            button.setEnabled(false);
            button.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            button.setAlpha(1f);
            button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.expired_button_gray_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        } else {
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.rounded_bg);
            button.setAlpha(1f);
            button.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.active_button_orange_text), CaseFormatter.CaseMode.INITAL_CAPS_CASE));
        }
    }

    /**
     * Fixes the scale at 0 to 100, so every caller passes a percentage.
     */
    private void setProgress(ProgressBar usage, int value) {
        usage.setMax(100);
        usage.setProgress(value);
    }

    /**
     * The label is displayed. The serif span runs from strSplit's length to strSource's length,
     * and orange runs from 0 to strSource's length. strSource must therefore be no longer than the
     * label, or setSpan rejects the range.
     */
    private void setSpannedSponsor(String strSource, String label, TextView progressLabelTv, String strSplit) {

        Spannable spanText = new SpannableString(label);
        spanText.setSpan(new StyledTypefaceSpan("", Fonts.fontSerif), strSplit.length(), strSource.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        //Second value
        spanText.setSpan(new ForegroundColorSpan(AppUtils.getColorValue(R.color.orange)), 0, strSource.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressLabelTv.setText(spanText);
    }

    /**
     * Styles the whole label from strSplit's length onward. What is finally set is the label's
     * string form parsed as HTML, so markup in the formatted resource text is rendered.
     */
    private void setSponsorHtml(String strSource, String label, TextView progressLabelTv, String strSplit) {

        Spannable spanText = new SpannableString(label);
        spanText.setSpan(new StyledTypefaceSpan("", Fonts.fontSerif), strSplit.length(), label.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        //Second value
        spanText.setSpan(new ForegroundColorSpan(AppUtils.getColorValue(R.color.orange)), 0, label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressLabelTv.setText(Html.fromHtml(String.valueOf(spanText)));
    }

    /**
     * Removes exactly the view that the matching instantiateItem added to the pager.
     */
    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewPager) pager).removeView((View) view);
    }

    /**
     * The page key is the view itself, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public void onResult(String json) {

    }


    /**
     * Does not start the app itself; callers open it afterwards. It acts only when the package is
     * installed. It raises the in-progress flag, logs an in-app launch to two providers, and then
     * sets the internal-launch flag while clearing the system-dialog flag.
     */
    void launchApp(String packageName, int campaignId, int appId) {
        if (FreewayUtils.isPackageInstalled(packageName, activity)) {
            AppUtils.AppFlag.IS_IN_PROGRESS.setEnabled(true);
            Map<String, Object> properties = new HashMap<String, Object>();
            Map<String, Object> cleverTapProperties = new HashMap<>();
            properties.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaignId));
            properties.put(MetricsTracker.EventParam.appId.toString(), String.valueOf(appId));
            properties.put(MetricsTracker.EventParam.packageName.toString(), packageName);
            // The second provider's map is copied before packageName is removed. It gets
            // campaignId, appId and packageName, while the first provider gets only campaignId and
            // appId.
            cleverTapProperties.putAll(properties);
            properties.remove(MetricsTracker.EventParam.packageName.toString());
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            tracker.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, properties, TrackingOptions.Provider.Freeway);
            tracker.trackEventInternal(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, cleverTapProperties, TrackingOptions.Provider.CleverTap);
            AppUtils.AppFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
            AppUtils.AppFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(true);
        }
    }

    /**
     * Shows the roaming warning layout as a long toast, centred vertically.
     */
    private void showRoamingToast() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.roaming_hazard, null, false);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(layout);
        toast.show();
    }


    /**
     * No pager state is saved. Pages are always rebuilt from the current offers list.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Builds the card for a reward that does not track usage: icon, category and name come from
     * the first app. The title button shows the claim text or the reward label. The whole card and
     * the sponsored open area each get a listener tied to this entry.
     */
    private View inflateRewardOffer(View pager, int position, CatalogData.Content content) {

        View view = inflater.inflate(R.layout.featured_offer_reward_list_app, null);

        ImageView appIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
        TextView catText = (TextView) view.findViewById(R.id.cat_text);
        TextView appNameTv = (TextView) view.findViewById(R.id.tv_appname);
        Button rewardBtn = (Button) view.findViewById(R.id.featured_offer_title_button);
        ImageButton titleOpenBtn     = (ImageButton)view.findViewById(R.id.featured_offer_title_open_btn);
        RelativeLayout reward_sponsored_open_btn= (RelativeLayout) view.findViewById(R.id.featured_sponsored_reward_open_btn);
        if(content != null) {

            CatalogData.AppInfo app = content.getFirstContentApp();
            if(app != null) {
                catText.setText(app.getCategoryName());
                ImageCache.loadImage(app.getIconUrl().replace("<type>", "small"), appIcon);
                appNameTv.setText(app.getName());
            }
        }
        if (!content.isReward()) {
            rewardBtn.setText(offers.get(position).getUsageShortLabel());
        } else {
            // Rewards with claimable apps: one brand shows an open icon image button in place of
            // the text button, and the others show "claim offer". Non-claimable rewards show their
            // reward label.
            if (content.hasClaimableApps()) {
                if(Brand.getBrand().equals(Brand.BrandType.VIOTECH)) {
                    titleOpenBtn.setVisibility(View.VISIBLE);
                    rewardBtn.setVisibility(View.GONE);
                    titleOpenBtn.setImageResource(R.drawable.offer_open_icon);
                }else{
                    titleOpenBtn.setVisibility(View.GONE);
                rewardBtn.setVisibility(View.VISIBLE);
                rewardBtn.setText(AppUtils.getStringResource(R.string.claim_offer_text));
                 }
            } else {
                rewardBtn.setText(offers.get(position).getRewardLabel());
            }
        }

        final CatalogData.Content campaign = this.offers.get(position);
        ((ViewPager) pager).addView(view);
        view.setOnClickListener(new FeaturedItemActionListener(this, campaign));
        // The open area carries its position under the R.id.whole_item tag key, the same key the
        // app card uses for its open button.
        reward_sponsored_open_btn.setTag(R.id.whole_item, position);
        reward_sponsored_open_btn.setOnClickListener(new OfferCardClickListener(this, campaign));


        catText.setTypeface(Fonts.fontLight);
        appNameTv.setTypeface(Fonts.fontMedium);
        rewardBtn.setTypeface(Fonts.fontCondensed);

        return view;
    }


    /**
     * Logs the reward install click with the campaign id. The reward type is added only when it is
     * non-null.
     */
    void reportRewardInstall(int id, FreewayTypes.OfferType type) {
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(id));
        if(type != null) {
            properties.put(MetricsTracker.EventParam.rewardType.toString(), type.toString());
        }
        tracker.trackEventWithProperties(MetricsTracker.EventType.REWARD_INSTALL_BUTTON_CLICK, properties);
    }



    /**
     * The app chooser is a 6-column grid in a transparent bubble anchored to the tapped view. The
     * adapter is kept so that onTooltipClick can be reached through this listener.
     */
    public void showTooltip(View anchorView, Context context, CatalogData.Content content) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.tool_tip_with_open_button_icon, null);

        // Initialize RecyclerView and attach adapter
        int numberOfColumns = 6;
        // Six columns per row. adjustRecyclerHeight relies on this to decide when the grid grows
        // past four rows.
        GridLayoutManager layoutManager = new GridLayoutManager(context, numberOfColumns);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        // A new chooser adapter is built for the tapped entry each time, with this class as its
        // click listener.
        tooltipAdapter = new TooltipAdapter(context, content, this);
        recyclerView.setAdapter(tooltipAdapter);
        // The adapter must be attached first, because the height adjustment reads its item count.
        adjustRecyclerHeight(recyclerView);
        new Tooltip(context)
                .setContentView(rootView)
                .setBubbleColor(context.getResources().getColor(android.R.color.transparent))
                .setAnchorView(anchorView)
                .setArrowPosition(1)
                .setOutsideTouchable(true)
                .setFullWidth(false)
                .setOuterBackgroundColor(context.getResources().getColor(android.R.color.transparent))
                .show();
    }

    /**
     * More than 24 items, which is over four full rows of six, fixes the grid height at 195dp in
     * pixels, rounded. At density 2.0 that is 195*2+0.5, giving 390. Smaller lists keep the layout
     * height. The adapter must already be set.
     */
    public void adjustRecyclerHeight(RecyclerView recyclerView) {
        int itemCount = recyclerView.getAdapter().getItemCount();
              if (itemCount > 24) {
            int height = (int) (195 * activity.getResources().getDisplayMetrics().density + 0.5f);

            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            params.height = height;
            recyclerView.setLayoutParams(params);
        }
    }

    /**
     * Untracked web offers are claimed in place under the FEATURED category. Tracked ones open the
     * web offer screen with the campaign id and the tab. The activity passed in is used, not the
     * field.
     */
    public void openWebOffer(CatalogData.Content campaign, Activity activity){
        if(!campaign.isUsageTracked()){
           WebViewOfferClaimer.getInstance().claimOffer(campaign.getId(), AppUtils.OfferCategory.FEATURED);
        }else{
            Intent intentForWebOffer = new Intent(activity, WebViewOfferActivity.class);
            intentForWebOffer.putExtra("campaignId", campaign.getId());
            intentForWebOffer.putExtra("from", AppUtils.OfferCategory.FEATURED.toString());
            activity.startActivity(intentForWebOffer);
        }
    }

    /**
     * position indexes getContentApps(). onTooltipClick bounds-checks it, while other callers pass
     * 0 and need at least one app. When usage access is supported, activity must be a
     * VpnBaseActivity.
     */
    public void launchOffer(CatalogData.Content data, int position){
        // Web offers are handled before anything else. Where usage access is supported, launching
        // is left to the activity's onResumeExtra. Otherwise the chosen app is resolved and
        // launched, subject to the VPN state.
        if(data.isWebOffer()){
            openWebOffer(data, activity);
        }else {
        if(UsagePermissionDialog.isSupported(activity)) {
            ((VpnBaseActivity)activity).onResumeExtra();
        } else {
            // A null app leaves the package name empty, which routes to the error toast below, so
            // app.getId() is reached only with a non-null app.
            CatalogData.AppInfo app = data.getContentApps().get(position);
            String packageName = "";
            String toastMsg = "";
            String name = "";
            if (app != null) {
                packageName = app.getPackageName();
                name = app.getName();

            }
            String activeOffer = ""+activity.getResources().getString(R.string.active_offer_toast_msg);
            String activeOfferOverPass=""+activity.getResources().getString(R.string.active_offer_toast_msg_overpass);
            // Unlimited offers, with a limit of -1, use the pass form of the "active offer"
            // message. Both forms insert the app name. The message is shown only when the VPN is
            // neither connected nor set to auto-connect.
            toastMsg = data.getUsageLimitBytes() == -1 ? String.format(activeOfferOverPass, name) : String.format(activeOffer, name);

            if(!packageName.equalsIgnoreCase("")) {
                // Launching needs a connected VPN or auto-connect turned on. Otherwise the user
                // only gets the toast.
                if ((VpnFacade.getConnectionState() == VpnState.CONNECTED)
                        || settings.getBoolean(PreferenceStore.PreferenceKey.AUTO_CONNECT_VPN, true)) {
                    FreewaySdkManager freewaySdkManager = Injector.get(FreewaySdkManager.class);

                    // The roaming warning and error report apply to users not eligible for
                    // sponsorship on a connected, metered, roaming network. The launch still goes
                    // ahead afterwards.
                    if ((!freewaySdkManager.isEligibleForSponsorship()) && ConnectivityUtil.isConnected() && ConnectivityUtil.getConnectionState(activity).isMetered() && ConnectivityUtil.getConnectionState(activity).isRoaming()) {
                        showRoamingToast();
                        ErrorReporter.getInstance().reportError(R.string.sponsored_data_is_turned_off_because_your_cellular_connection_seems, R.string.error_cause_app_not_sponsored_and_in_roaming);
                    }

                    launchApp(packageName, data.getId(), app.getId());
                    FreewayUtils.openAppOrStore(packageName, activity, true, String.valueOf(data.getId()), settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
                } else {
                    AppUtils.showToast(toastMsg, Toast.LENGTH_SHORT, false);
                }
            }else{
                // An empty package name shows the validation error toast and reports it, passing
                // the empty package name as a detail.
                AppUtils.showToastResId(R.string.other_issue_in_validating_offer, Toast.LENGTH_SHORT, false);
                ErrorReporter.getInstance().reportError(R.string.other_issue_in_validating_offer, R.string.error_cause_invalid_package_name_on_launch, packageName);
            }
        }
        }
    }
}
