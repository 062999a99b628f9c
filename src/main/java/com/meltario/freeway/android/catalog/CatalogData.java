/*
 * Turns one catalog response from the server into a CatalogData holding apps, categories and a
 * single list of Content items covering offers, web offers, in-app subscriptions, rewards and
 * top-ups, and stores many account values from the same response in PreferenceStore. parse fills a
 * fresh instance in a fixed order: settings and config, content order and favorites, apps,
 * categories, then three rounds in which claim, featured, purchase and completion entries are
 * gathered into a scratch list that each Content constructor merges by id. The statics appContext,
 * dataRate and lastCurrencySymbol are set by parse and read while Content and product objects are
 * built. Pending rewards are then handed to the reward tracker.
 */
package com.meltario.freeway.android.catalog;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppseeManager;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CatalogStats;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.CountrySupportChecker;
import com.meltario.freeway.android.EnvironmentMode;
import com.meltario.freeway.android.FavoriteQueue;
import com.meltario.freeway.android.OfferManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.RewardCompletionTracker.RewardInfo;
import com.meltario.freeway.android.RewardCompletionTracker.RewardType;
import com.meltario.freeway.android.RewardCompletionTracker.UsageType;
import com.meltario.freeway.android.TopUpDenominationManager;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.UnitRates;
import com.meltario.freeway.android.util.FreewayTypes.BillingPeriod;
import com.meltario.freeway.android.util.FreewayTypes.DisplayMode;
import com.meltario.freeway.android.util.FreewayTypes.PromotionType;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.usage.limit.UsageLimit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances act both as the parser and as its output. parse builds and returns a separate
 * CatalogData, while pending reward and top-up ids are collected on the instance parse runs on, so
 * getPendingIds has to be asked of that instance.
 */
public class CatalogData {

    /**
     * Data rate from the latest response, kept as a numeric string with 0 in place of anything
     * non-numeric. The reward branch of the Content constructor converts reward amounts to bytes
     * with it, so it has to be set before rewards are parsed.
     */
    private static String dataRate;
    /**
     * Currency symbol of the latest parsed response. parseProducts is static and builds every
     * price text from it, so products parsed before any call to parse see null here.
     */
    private static String lastCurrencySymbol;
    /**
     * Read for string resources by the Content constructor for offers, rewards and in-app offers.
     * It stays null until parse stores the caller's context, so those constructors would fail on a
     * null context if run before the first parse.
     */
    private static Context appContext;

    /**
     * One PreferenceStore fetched from Injector when the class loads and shared by every instance;
     * parse writes most response values through it and the constructor reads the operator id from
     * it.
     */
    private static PreferenceStore settings = Injector.get(PreferenceStore.class);

    public static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "CatalogWebDataModel");

    /**
     * Shared zero-length result of getCategories when there are no categories; callers get this
     * same array each time.
     */
    public static final Category[] EMPTY_CATEGORIES = new Category[0];

    /**
     * Passed to toArray only for its element type; a non-empty list makes toArray allocate a new
     * array of the right size.
     */
    private static final Category[] NO_CATEGORIES = new Category[0];

    /**
     * Instance being filled by the current parse call. trackPendingRewards reads it too, so it
     * must run after parse has set it.
     */
    private CatalogData result;

    private String currencySymbol;

    /**
     * Stays null until a completed subscription is parsed, so getCompletedSubscriptions returns
     * null rather than an empty list when none came.
     */
    private List<SubscriptionRecord> completedSubscriptions;

    /**
     * Filled by parse in this order: offers and web offers, then subscriptions, then rewards, then
     * top-ups. The operator availability counts in parse rely on rewards and top-ups not being in
     * it yet.
     */
    private List<Content> contents = new ArrayList<CatalogData.Content>();

    /**
     * Shared by reference with every Category built in parse.
     */
    private List<RequestedContent> requestedContents = new ArrayList<RequestedContent>();

    /**
     * Content ids listed as favorites. Each AppInfo checks its own id against this list when it is
     * built, so the list is filled before the apps.
     */
    private List<Integer> favoriteContentIds = new ArrayList<Integer>();

    /**
     * Ids of pending rewards and pending top-ups, in response order, filled on the instance parse
     * runs on.
     */
    private List<Integer> pendingRewardIds = new ArrayList<Integer>(), pendingTopupIds = new ArrayList<Integer>();

    private List<AppInfo> apps = new ArrayList<AppInfo>();

    private List<Category> categories = new ArrayList<CatalogData.Category>();

    /**
     * Maps a content or campaign id to its display position; it is built from the response's order
     * object, whose keys are positions and whose values are ids.
     */
    private Map<Integer, Integer> contentOrder = new HashMap<Integer, Integer>();

    /**
     * Ids of rewards that are both partial and external, collected while rewards are parsed.
     */
    private List<Integer> rewardedContentIds = new ArrayList<Integer>();

    private CountrySupportChecker countrySupportChecker = Injector.get(CountrySupportChecker.class);

    private ConfigParams clientConfigStore = Injector.get(ConfigParams.class);

    private TopUpDenominationManager denominationManager = Injector.get(TopUpDenominationManager.class);

    /**
     * Receives one RewardInfo for each pending, non-partial, non-exhausted reward found by
     * trackPendingRewards.
     */
    private RewardCompletionTracker cpaReporter = (RewardCompletionTracker) Injector
            .get(RewardCompletionTracker.class);

    /**
     * Operator id the catalog is checked against; -1 only until the constructor reads it from
     * preferences. isOperatorAvailable compares against this value on the instance parse runs on.
     */
    private int operatorId = -1;

    /**
     * Server time of the response in milliseconds; the Content constructor compares end times
     * against it when deciding whether a claimed item has run out of time.
     */
    private long serverTime = 0L;

    /**
     * True when the order object had at least one key, even if none of the keys parsed as a
     * number.
     */
    private boolean hasContentOrder = false;

    /**
     * True when the subscriptions array was non-empty, even if none of its entries became a
     * Content.
     */
    private boolean hasSubscriptions = false;

    /**
     * Reads the operator id once, so a later preference change only affects instances created
     * afterwards; parse creates its result through this constructor as well.
     */
    public CatalogData() {
        operatorId = settings.getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true);
    }

    /**
     * Appends an EXPIRED row to the debug CSV and logs it, only when the debug stats preference is
     * set. The in, out and total byte columns stay empty, serverBytes fills the server column and
     * the VPN's value for campaignId fills the client column. Example: campaign 7, app 3, 100
     * server bytes and a VPN value of 120 give a row ending in 7,3,,,,100,120,<endTime>, with an
     * empty status code.
     */
    public void logExpiredStats(int campaignId, int appId, long serverBytes, String endTime) {
        if (settings.getBoolean(PreferenceKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE, true)) {
            String line = buildUsageLine("EXPIRED", campaignId, appId, "", "", "", serverBytes,
                    VpnFacade.getServerValue(ContextApplication.getContext(), campaignId), endTime, "");
            writeUsageFile(line);
            FileLogger.logInfo(TAG, "Stats " + line);
        }
    }

    public boolean hasContentOrder() {
        return hasContentOrder;
    }

    public boolean hasSubscriptions() {
        return hasSubscriptions;
    }

    /**
     * Returns the live list, so a caller that changes it changes this instance's data.
     */
    public List<Integer> getRewardedContentIds() {
        return rewardedContentIds;
    }

    public List<SubscriptionRecord> getCompletedSubscriptions() {
        return completedSubscriptions;
    }

    /**
     * Builds and returns a new CatalogData from one response; json must not be null. Besides the
     * returned model it writes preferences, updates client config, country support, the
     * denomination manager, the favorites queue, the refresh schedule and catalog stats, and
     * registers pending rewards for tracking. Array entries that should be objects but aren't are
     * skipped, and campaigns, subscriptions and rewards whose content ids match no parsed app are
     * dropped.
     */
    public CatalogData parse(JSONObject json, Context context) {

        // Content constructors further down read resources from this context, so it is stored
        // before anything else is parsed.
        appContext = context; // used throughout the class

        // A fresh instance per call, so nothing from an earlier parse carries into the returned
        // model; its constructor reads the operator id again.
        result = new CatalogData();

        result.contents.clear();

        // Scratch list of claim, featured, purchase and completion entries; each Content
        // constructor copies state from the entries whose id equals its own. It is cleared after
        // subscriptions and after rewards so one round's entries can't attach to the next round's
        // items with the same id.
        List<CampaignEntry> claimedCampaigns = new ArrayList<CatalogData.CampaignEntry>();

        List<SponsorInfo> sponsorInfos = new ArrayList<CatalogData.SponsorInfo>();

        // Available counts per kind, filled as each section is parsed and handed to CatalogStats
        // near the end.
        CatalogStats.DisplayCounters counter = new CatalogStats.DisplayCounters();

        // The exhaustion checks in the Content constructor compare end times against this value
        // rather than the device clock.
        result.serverTime = DateTimeUtils.parseTimeToMillis(json.optString("serverTime"),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);

        // Stored so code outside this parse can read the current server time.
        settings.putLong(PreferenceKey.CURRENT_SERVER_TIME, result.serverTime, true);
        result.currencySymbol = json.optString("currencySymbol");
        // Copied to the static so parseProducts, which runs inside the Content constructor for
        // in-app offers, can build price texts.
        lastCurrencySymbol = result.currencySymbol;
        settings.putString(PreferenceKey.CURRENCY, result.currencySymbol, true);

        // Written only when the key is present, so a response without it keeps the stored flag.
        if (json.has("isTestUser")) {
            settings.putBoolean(PreferenceKey.IS_TEST_USER, json.optBoolean("isTestUser"), true);
        }
        // Stored before apps are parsed because AppInfo builds installPath for sponsored installs
        // from this prefix.
        AppSettings.pendingMessage = json.optString("freewayUrlPrefix");
        // When the key is missing 43200 is used; the value is compared with the stored frequency
        // at the end of parse.
        int updateFrequency = json.optInt("updateFrequency", 43200);
        // Defaults to -1 when absent and is stored as is.
        int rewardsMax = json.optInt("maxRewardCount", -1);

        // update topup details
        String balance = json.optString("balance", "0");
        // Anything UnitRates.isNumeric rejects is replaced with 0 so the Double comparison below
        // can parse it; minTopup and maxTopup get the same treatment.
        if (!UnitRates.isNumeric(balance)) {
            balance = "0";
        }
        String minTopup = json.optString("minTopup");
        if (!UnitRates.isNumeric(minTopup)) {
            minTopup = "0";
        }
        String maxTopup = json.optString("maxTopup");
        if (!UnitRates.isNumeric(maxTopup)) {
            maxTopup = "0";
        }
        boolean isSubscriptionSupported = json.optBoolean("isSubscriptionSupported");

        // Case-insensitive match of the current operator type against SPONSORED; every reward kept
        // below gets this as its eligible flag.
        boolean isOperatorSponsored = AppUtils.getOperatorTypeName().equalsIgnoreCase(
                OperatorType.SPONSORED.name());

        // The whole response is passed to the country support checker in these three calls, in
        // this order.
        countrySupportChecker.parseEligibility(json, false);

        countrySupportChecker.updateCountrySupport(json);

        countrySupportChecker.handleResponse(json);

        // set server config key/values
        clientConfigStore.updateParams(json.optJSONObject("clientConfig"));

        AppseeManager.getInstance().applyOptOutStatus();

        // Runs before the new balance and top-up limits are stored below, because it compares them
        // with the stored ones; storing first would make them always equal. Any difference asks
        // the denomination manager to refresh. Example: stored balance 10 and new 10.0 compare
        // equal, while new 12 triggers a refresh. A stored value that is missing or not numeric
        // throws, the exception is caught, and no refresh happens.
        try {
            if (Double.compare(Double.parseDouble(balance), Double.parseDouble(settings.getString(PreferenceKey.BALANCE, true))) != 0
                    || Double.compare(Double.parseDouble(minTopup),
                            Double.parseDouble(settings.getString(
                                    PreferenceKey.MIN_TOPUP, true))) != 0
                    || Double.compare(Double.parseDouble(maxTopup),
                            Double.parseDouble(settings.getString(
                                    PreferenceKey.MAX_TOPUP, true))) != 0) {
                denominationManager.refreshIfNeeded(true);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Values from here on are stored after the comparison above has used the old ones.
        settings.putInt(PreferenceKey.MAX_REWARD_COUNT, rewardsMax, true);

        settings.putBoolean(PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, isSubscriptionSupported, true);

        settings.putString(PreferenceKey.BALANCE, balance, true);

        // Must be set before rewards are parsed, since their byte amounts are derived from it.
        dataRate = json.optString("dataRate");

        dataRate = UnitRates.isNumeric(dataRate) ? dataRate : "0";
        settings.putString(PreferenceKey.DATA_RATE, dataRate, true);

        settings.putString(PreferenceKey.MIN_TOPUP, minTopup, true);
        settings.putString(PreferenceKey.MAX_TOPUP, maxTopup, true);
        // Stored as JSON text, or null when the response has no such object.
        JSONObject operatorDataRates = json.optJSONObject("operatorDataRates");
        settings.putString(PreferenceKey.OPERATOR_DATA_RATES,
                operatorDataRates != null ? operatorDataRates.toString() : null, true);

        // Scratch variable reused for each nested object below.
        JSONObject json2 = null;

        // updating content order list
        if (!json.isNull("order")) {
            json2 = json.optJSONObject("order");
            if (json2 != null) {
                Iterator<String> keys = json2.keys();
                result.hasContentOrder = keys.hasNext();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int contentKey = json2.optInt(key);
                    int contentValue = 0;
                    try {
                        contentValue = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    result.contentOrder.put(contentKey, contentValue);
                }
            }
        }

        // Entries that aren't integers come back as 0 from optInt.
        if (json.has("favoriteContents") && !json.isNull("favoriteContents")) {
            JSONArray json1 = json.optJSONArray("favoriteContents");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    result.favoriteContentIds.add(json1.optInt(i));
                }
            }
        }

        // Package names of apps that marked themselves subscribed because their id is a favorite.
        List<String> favoritePackageNames = new ArrayList<String>();

        // Apps are built after favorites because each AppInfo marks itself subscribed by checking
        // its id against favoriteContentIds.
        if (json.has("contents") && !json.isNull("contents")) {
            JSONArray json1 = json.optJSONArray("contents");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        AppInfo appInfo = new AppInfo(json2, result.favoriteContentIds);
                        result.apps.add(appInfo);
                        if (appInfo.isSubscribed()) {
                            favoritePackageNames.add(appInfo.getPackageName());
                        }
                    }
                }
            }
        }

        // Example: favorites [5] with apps 5 and 9 both using package p makes app 9 an unmarked
        // favorite, and it is queued to FavoriteQueue.
        if (favoritePackageNames.size() > 0) {
            // apps sharing a package name with a favorite but not marked as favorite themselves
            List<AppInfo> unmarkedFavoriteApps = new ArrayList<AppInfo>();
            int size = result.apps.size();
            for (int i = 0; i < size; i++) {
                if (favoritePackageNames.contains(result.apps.get(i).getPackageName())
                        && !result.apps.get(i).isSubscribed()) {
                    unmarkedFavoriteApps.add(result.apps.get(i));
                }
            }
            favoritePackageNames.clear();
            if (unmarkedFavoriteApps.size() > 0) {
                FavoriteQueue.getInstance().enqueue(unmarkedFavoriteApps, true);
            }
        }

        // Kept only by name; the list is shared with each Category.
        if (json.has("requestedContents") && !json.isNull("requestedContents")) {
            JSONArray json1 = json.optJSONArray("requestedContents");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        result.requestedContents.add(new RequestedContent(json2));
                    }
                }
            }
        }

        // Sponsors are collected before campaigns and subscriptions so those can look up their
        // sponsor by id through matchSponsor.
        if (json.has("sponsors") && !json.isNull("sponsors")) {
            JSONArray json1 = json.optJSONArray("sponsors");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        sponsorInfos.add(new SponsorInfo(json2));
                    }
                }
            }
        }

        // Each category takes the already parsed apps whose categoryId equals its id; an entry
        // without an id gets id 0 and takes apps that have no categoryId. The extra all-apps
        // category goes in front only when at least one category was parsed.
        if (json.has("categories") && !json.isNull("categories")) {
            JSONArray json1 = json.optJSONArray("categories");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        Category category = new Category(json2, false, result.apps,
                                result.requestedContents);
                        result.categories.add(category);
                    }
                }
            }
            if (result.categories.size() > 0) {
                // create all category
                Category category = new Category(result.apps, result.serverTime,
                        result.requestedContents);
                result.categories.add(0, category);
            }
        }

        // START: CAMPAIGNS

        if (json.has("claimedCampaigns") && !json.isNull("claimedCampaigns")) {
            // Round one: claimed campaigns carry claim id, claim time, usage and expiry.
            JSONArray json1 = json.optJSONArray("claimedCampaigns");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        claimedCampaigns.add(new CampaignEntry(json2, "claimedCampaigns", PromotionType.OFFERS));
                    }
                }
            }
        }

        // Featured campaigns are bare ids appended after the claimed ones, which decides the
        // featured flag when an id appears in both (see the merge loop in the Content
        // constructor).
        if (json.has("featuredCampaigns") && !json.isNull("featuredCampaigns")) {
            JSONArray json1 = json.optJSONArray("featuredCampaigns");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    CampaignEntry campaign = new CampaignEntry(json1.optInt(i), PromotionType.OFFERS);
                    claimedCampaigns.add(campaign);
                }
            }
        }

        // Stays true when no offer, subscription or reward is kept; then categories and apps are
        // cleared after the rewards round.
        boolean contentsEmpty = true;

        // A campaign is kept only when its content id matches a parsed app. matchSponsor runs
        // after the constructor, so the claim merge has already happened by then.
        if (json.has("campaigns") && !json.isNull("campaigns")) {
            JSONArray json1 = json.optJSONArray("campaigns");
            if (json1 != null && json1.length() > 0) {
                int webOffers = 0;
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        Content content = new Content(json2, result.apps, claimedCampaigns, PromotionType.OFFERS,
                                null, result.serverTime, result.contentOrder);
                        // Covers the constructor's early return when no app matched; such an item
                        // also has no contentType, so it is not counted as a web offer below.
                        if (content != null && content.getFirstContentApp() != null) {
                            if (content.hasSponsor()) {
                                content.matchSponsor(sponsorInfos);
                            }
                            contentsEmpty = false;
                            result.contents.add(content);
                        }
                        if (content.isWebOffer()) {
                            webOffers++;
                        }
                    }
                }
                // Web offers are counted whether kept or not, and every other array slot counts as
                // an app offer. Example: 5 entries of which 2 are web offers give 2 web and 3 app
                // offers.
                counter.sponsoredWebAvailable = webOffers;
                counter.sponsoredAppsAvailable = json1.length() - webOffers;
            }
        }

        /** Subscriptions begins */

        if (AppUtils.isPlayServicesAvailable()) {
            // Each completed subscription becomes both a SubscriptionRecord for
            // getCompletedSubscriptions and a claim entry for merging.
            if (json.has("completedSubscriptions")
                    && !json.isNull("completedSubscriptions")) {
                JSONArray jsonArray = json
                        .optJSONArray("completedSubscriptions");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json2 = jsonArray.optJSONObject(i);
                        if (json2 != null) {
                            CampaignEntry campaign = new CampaignEntry(json2,
                                    "completedSubscriptions",
                                    PromotionType.INAPP_OFFER);
                            if (result.completedSubscriptions == null) {
                                result.completedSubscriptions = new ArrayList<SubscriptionRecord>();
                            }
                            result.completedSubscriptions.add(new SubscriptionRecord(
                                    json2));
                            claimedCampaigns.add(campaign);
                        }
                    }
                }
            }

            // Purchased subscriptions carry product, purchase and expiry data plus per-app usage.
            if (json.has("purchasedSubscriptions")
                    && !json.isNull("purchasedSubscriptions")) {
                JSONArray jsonArray = json
                        .optJSONArray("purchasedSubscriptions");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json2 = jsonArray.optJSONObject(i);
                        if (json2 != null) {
                            claimedCampaigns.add(new CampaignEntry(json2,
                                    "purchasedSubscriptions",
                                    PromotionType.INAPP_OFFER));
                        }
                    }
                }
            }

            // Featured subscription ids are appended after the completed and purchased entries.
            if (json.has("featuredSubscriptions")
                    && !json.isNull("featuredSubscriptions")) {
                JSONArray json1 = json.optJSONArray("featuredSubscriptions");
                if (json1 != null && json1.length() > 0) {
                    for (int i = 0; i < json1.length(); i++) {
                        CampaignEntry campaign = new CampaignEntry(json1.optInt(i),
                                PromotionType.INAPP_OFFER);
                        claimedCampaigns.add(campaign);
                    }
                }
            }

            // Subscriptions are kept by the same rule as campaigns; an in-app offer can list
            // several content ids and is kept when at least one of them matches a parsed app.
            if (json.has("subscriptions") && !json.isNull("subscriptions")) {
                int webOffers = 0;
                JSONArray json1 = json.optJSONArray("subscriptions");
                if (json1 != null && json1.length() > 0) {
                    result.hasSubscriptions = true;
                    for (int i = 0; i < json1.length(); i++) {
                        json2 = json1.optJSONObject(i);
                        Content content = null;
                        if (json2 != null) {
                            content = new Content(json2, result.apps, claimedCampaigns,
                                    PromotionType.INAPP_OFFER, null, result.serverTime,
                                    result.contentOrder);
                        }
                        if (content != null && content.getFirstContentApp() != null) {
                            if (content.hasSponsor()) {
                                content.matchSponsor(sponsorInfos);
                            }
                            contentsEmpty = false;
                            result.contents.add(content);
                        }
                        if (content != null && content.isWebOffer()) {
                            webOffers++;
                        }
                    }
                }
                // As with campaigns, web subscriptions are counted and every other slot, including
                // null and dropped entries, counts as an app subscription.
                counter.subscriptionWebAvailable = webOffers;
                counter.subscriptionAppsAvailable = json1.length() - webOffers;
            }
        }

        /** Subscriptions ends */

        int operatorTypesFound = 0, campaignsFound = 0;

        if (result.contents.size() > 0) {
            for (Content content : result.contents) {
                // Exhausted items (isStopped) are left out; of the rest, those listing the
                // operator id from preferences also count as available for the operator.
                if (!content.isStopped()) {
                    campaignsFound++;
                    if (isOperatorAvailable(content.getOperatorIds())) {
                        operatorTypesFound++;
                    }
                }
            }
        }
        // Both flags are rewritten on every parse, so a response without running campaigns sets
        // them to false.
        settings.putBoolean(PreferenceKey.IS_CAMPIGN_AVAILABLE_AFTER_NOT_CONSIDER_OPERATOR,
                campaignsFound > 0, true);
        settings.putBoolean(PreferenceKey.IS_CAMPIGN_AVAILABLE_FOR_OPERATOR,
                operatorTypesFound > 0, true);

        // Cleared so campaign and subscription entries can't merge into rewards with the same id.
        claimedCampaigns.clear();

        /** Rewards begin */

        if (json.has("completedRewards") && !json.isNull("completedRewards")) {
            JSONArray json1 = json.optJSONArray("completedRewards");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        claimedCampaigns.add(new CampaignEntry(json2, "completedRewards", PromotionType.REWARDS));
                    }
                }
            }
        }

        // A pending id goes to this instance's pendingRewardIds as well as into the scratch list;
        // the PARTIAL status and per-target usage are read by the CampaignEntry constructor.
        if (json.has("pendingRewards") && !json.isNull("pendingRewards")) {
            JSONArray json1 = json.optJSONArray("pendingRewards");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        pendingRewardIds.add(json2.optInt("id"));
                        claimedCampaigns.add(new CampaignEntry(json2, "pendingRewards", PromotionType.REWARDS));
                    }
                }
            }
        }

        if (json.has("featuredRewards") && !json.isNull("featuredRewards")) {
            JSONArray json1 = json.optJSONArray("featuredRewards");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    int id = json1.optInt(i);
                    CampaignEntry campaign = new CampaignEntry(id, PromotionType.REWARDS);
                    claimedCampaigns.add(campaign);
                }
            }
        }

        // Rewards get the currency symbol, and each kept one is marked eligible when the operator
        // is sponsored. Partial external rewards have their ids collected for
        // getRewardedContentIds.
        if (json.has("rewards") && !json.isNull("rewards")) {
            JSONArray json1 = json.optJSONArray("rewards");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        Content content = new Content(json2, result.apps, claimedCampaigns, PromotionType.REWARDS,
                                result.currencySymbol, result.serverTime, result.contentOrder);
                        if (content != null && content.getFirstContentApp() != null) {
                            content.setEligible(isOperatorSponsored);
                            contentsEmpty = false;
                            result.contents.add(content);
                            if (content.isPartial() && content.isExternalReward()) {
                                result.rewardedContentIds.add(content.getId());
                            }
                        }
                    }
                }
            }
            // Counts every slot of the array, including entries that were dropped.
            counter.dataRewardsAvailable = json1.length();
        }

        claimedCampaigns.clear();

        // With no kept offer, subscription or reward, apps and categories are emptied; top-ups are
        // parsed after this check and don't count.
        if (contentsEmpty) {
            result.categories.clear();
            result.apps.clear();
        }

        /** Rewards ends */

        /** Top-ups begin */

        if (json.has("pendingTopups") && !json.isNull("pendingTopups")) {
            JSONArray json1 = json.optJSONArray("pendingTopups");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        pendingTopupIds.add(json2.optInt("id"));
                        claimedCampaigns.add(new CampaignEntry(json2, "pendingTopups", PromotionType.TOPUPS));
                    }
                }
            }
        }

        if (json.has("completedTopups") && !json.isNull("completedTopups")) {
            JSONArray json1 = json.optJSONArray("completedTopups");
            if (json1 != null && json1.length() > 0) {
                for (int i = 0; i < json1.length(); i++) {
                    json2 = json1.optJSONObject(i);
                    if (json2 != null) {
                        claimedCampaigns.add(new CampaignEntry(json2, "completedTopups", PromotionType.TOPUPS));
                    }
                }
            }
        }
        // At this point the scratch list holds only top-up entries, and each becomes a top-up
        // Content without any JSON.
        int size = claimedCampaigns.size();
        for (int i = 0; i < size; i++) {
            Content event = new Content(claimedCampaigns.get(i));
            result.contents.add(event);
        }

        // Only in production and only when the value changed, the new frequency is stored and the
        // refresh is rescheduled. Example: stored 43200 and a response with 3600 stores 3600 and
        // calls scheduleRefresh(3600); the same value again does nothing.
        if (EnvironmentMode.isProduction()
                && updateFrequency != settings.getInt(PreferenceKey.CONTENT_UPDATE_FREQUENCY, true)) {
            settings.putInt(PreferenceKey.CONTENT_UPDATE_FREQUENCY, updateFrequency, true);
            Injector.get(CatalogManager.class).scheduleRefresh(updateFrequency);
        }

        // Hands the counters gathered above to CatalogStats.
        CatalogStats.getInstance().recordAvailable(counter);

        // CAMPAIGNS ENDS

        // Start tracking rewards if required
        trackPendingRewards();

        return result;
    }

    /**
     * Registers with the reward tracker every reward that is pending, not partial, not exhausted
     * and has a first content app and id. The threshold goes into the time field for CPA_TIME and
     * the data field for CPA_DATA; plain CPA sets neither. Example: a CPA_TIME reward with
     * threshold 300 in the response arrives here as 300000 ms, since the constructor already
     * converted it.
     */
    private void trackPendingRewards() {
        Content content;
        int size = result.contents.size();

        for (int i = 0; i < size; i++) {
            content = result.contents.get(i);

            if (content.isReward() && content.pending && !content.partial
                    && content.getFirstContentApp() != null && content.getFirstContentId() != null
                    && !content.exhausted) {
                final RewardInfo task = new RewardInfo();
                task.contentId = content.getFirstContentId();
                task.conversionUrl = content.getConversionUrl();
                task.packageName = content.getFirstContentApp().getPackageName();
                task.rewardId = content.getId();
                task.allowStoreSignedOnly = content.getFirstContentApp().isAllowStoreSignedOnly();
                task.serverSignature = content.getFirstContentApp().getSignature();
                task.rewardType = content.getRewardType();
                // eligible was set from the sponsored-operator check while rewards were parsed.
                task.sponsoredReward = content.eligible;

                if (task.rewardType == RewardType.CPA_TIME) {
                    task.totalTimeToElapse = content.getThreshold();
                } else if (task.rewardType == RewardType.CPA_DATA) {
                    task.totalDataToConsume = content.getThreshold();
                }

                cpaReporter.addReward(task);
            }
        }
    }

    /**
     * Uses the operator id of the instance parse was called on.
     */
    private boolean isOperatorAvailable(List<Integer> operatorIds) {
        return operatorIds.contains(operatorId);
    }

    /**
     * true gives pending reward ids, false pending top-up ids; both are the live lists.
     */
    public List<Integer> getPendingIds(boolean rewards) {
        return rewards ? pendingRewardIds : pendingTopupIds;
    }

    /**
     * Returns the shared empty array when there are no categories, otherwise a new array in list
     * order with the all-apps category first when it was added.
     */
    public Category[] getCategories() {
        return categories != null && !categories.isEmpty() ? categories
                .toArray(NO_CATEGORIES) : EMPTY_CATEGORIES;
    }

    public List<Content> getContents() {
        return contents;
    }

    /**
     * Builds ProductInfo items from an object whose keys are sort positions; returns null for a
     * null argument and an empty list for an empty object. Each entry must hold a duration object
     * and a numeric price, or this throws. More than one product is sorted by ascending position.
     */
    public static List<ProductInfo> parseProducts(JSONObject json) {
        List<ProductInfo> products = null;
        if (json != null) {
            products = new ArrayList<ProductInfo>();
            Iterator<String> iterator = json.keys();
            String key = null; int index=0;
            while (iterator.hasNext()) {
                key = iterator.next();
                index = 0;
                try {
                    // A key that is not a number is logged and sorts as position 0.
                    index = Integer.parseInt(key);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                JSONObject pObject = json.optJSONObject(key);
                ProductInfo item = new ProductInfo();
                String productId = pObject.optString("appStoreProductId");
                JSONObject durationObject = pObject.optJSONObject("duration");
                int duration = durationObject.optInt("unit");
                String scale = durationObject.optString("scale");
                boolean isRecurring = durationObject.optBoolean("recurring");
                String promotional = pObject.optString("promo");
                String price = pObject.optString("price");
                // Formatted copy of the price used only in the price text; the raw string is kept
                // in item.price.
                String parsedPrice = AppUtils.formatDecimal(Double.valueOf(price).doubleValue());
                String seasonalPromo = pObject.optString("seasonalPromo");
                item.productId = productId;
                item.unit = BillingPeriod.NONE;
                // scale is matched case-insensitively against the BillingPeriod names; NONE and
                // any unknown scale leave unit NONE with no duration label or price text.
                if (scale.equalsIgnoreCase(BillingPeriod.NONE.toString())) {
                    item.unit = BillingPeriod.NONE;
                } else if (scale.equalsIgnoreCase(BillingPeriod.HOUR.toString())) {
                    item.unit = BillingPeriod.HOUR;
                    item.durationLabel = duration+ " "+ (duration>1?AppUtils.getStringResource(R.string.hours):AppUtils.getStringResource(R.string.hour));
                    item.priceDetail = (AppUtils.concatCurrency(lastCurrencySymbol, parsedPrice) +" "+ AppUtils.getStringResource(R.string.local_tax_txt) +" "
                        + (isRecurring?(duration>1? AppUtils.getStringResource(R.string.every) +" "+duration+" "+AppUtils.getStringResource(R.string.hours):AppUtils.getStringResource(R.string.hour)):AppUtils.getStringResource(R.string.oneTimeCharge)));
                } else if (scale.equalsIgnoreCase(BillingPeriod.DAY.toString())) {
                    item.unit = BillingPeriod.DAY;
                    item.durationLabel = duration+ " "+ (duration>1?AppUtils.getStringResource(R.string.days):AppUtils.getStringResource(R.string.day));
                    item.priceDetail = (AppUtils.concatCurrency(lastCurrencySymbol, parsedPrice) +" "+ AppUtils.getStringResource(R.string.local_tax_txt) +" "
                        + (isRecurring?(duration>1? AppUtils.getStringResource(R.string.every) +" "+duration+" "+AppUtils.getStringResource(R.string.days):AppUtils.getStringResource(R.string.daily)):AppUtils.getStringResource(R.string.oneTimeCharge)));

                } else if (scale.equalsIgnoreCase(BillingPeriod.WEEK.toString())) {
                    item.unit = BillingPeriod.WEEK;
                    item.durationLabel = duration+ " "+ (duration>1?AppUtils.getStringResource(R.string.weeks):AppUtils.getStringResource(R.string.week));
                    item.priceDetail = (AppUtils.concatCurrency(lastCurrencySymbol, parsedPrice) +" "+ AppUtils.getStringResource(R.string.local_tax_txt) +" "
                        + (isRecurring?(duration>1? AppUtils.getStringResource(R.string.every) +" "+ duration +" "+AppUtils.getStringResource(R.string.weeks):AppUtils.getStringResource(R.string.weekly)):AppUtils.getStringResource(R.string.oneTimeCharge)));
                } else if (scale.equalsIgnoreCase(BillingPeriod.MONTH.toString())) {
                    item.unit = BillingPeriod.MONTH;
                    item.durationLabel = duration+ " "+ (duration>1?AppUtils.getStringResource(R.string.months):AppUtils.getStringResource(R.string.month));
                    item.priceDetail = (AppUtils.concatCurrency(lastCurrencySymbol, parsedPrice) +" "+ AppUtils.getStringResource(R.string.local_tax_txt) +" "
                        + (isRecurring?(duration>1? AppUtils.getStringResource(R.string.every) +" "+duration+" "+AppUtils.getStringResource(R.string.months):AppUtils.getStringResource(R.string.monthly)):AppUtils.getStringResource(R.string.oneTimeCharge)));

                } else if (scale.equalsIgnoreCase(BillingPeriod.YEAR.toString())) {
                    item.unit = BillingPeriod.YEAR;
                    item.durationLabel = duration+ " "+ (duration>1?AppUtils.getStringResource(R.string.years):AppUtils.getStringResource(R.string.year));
                    item.priceDetail = (AppUtils.concatCurrency(lastCurrencySymbol, parsedPrice) +" "+ AppUtils.getStringResource(R.string.local_tax_txt) +" "
                        + (isRecurring?(duration>1? AppUtils.getStringResource(R.string.every) +" "+duration+" "+AppUtils.getStringResource(R.string.years):AppUtils.getStringResource(R.string.yearly)):AppUtils.getStringResource(R.string.oneTimeCharge)));
                }
                item.sortOrder = index;
                item.promo = promotional;
                item.recurring = isRecurring;
                item.duration = duration;
                item.price = price;
                item.seasonalPromo = seasonalPromo;
                products.add(item);
            }
        }
        // Sorted only when there are at least two products; a null list is returned as is.
        if(products != null && products.size() > 1){
            Collections.sort(products, new ProductComparator());
        }
        return products;
    }

    /**
     * Appends one line to USAGE_DATA_INFO.csv at the root of external storage. When the file
     * doesn't exist yet it is created and the CSV header plus a blank line are written before the
     * value. I/O errors are printed and logged, not thrown.
     */
    private static void writeUsageFile(String value) {
        try {
            String FILENAME = "USAGE_DATA_INFO.csv";
            File f = new File(Environment.getExternalStorageDirectory() + "/" + FILENAME);
            if (!f.isFile()) {
                f.createNewFile();
                value = TextUtils.join("\n\n", new String[] { getUsageCsvHeader(), value });
            }
            FileOutputStream out = new FileOutputStream(f, true);

            PrintWriter pw = new PrintWriter(out);
            pw.println(value);
            pw.flush();
            pw.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FileLogger.logInfo(TAG, "******* File not found. Did you"
                    + " add a WRITE_EXTERNAL_STORAGE permission to the " +
                    "  manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column order here must match the value order in buildUsageLine: 11 columns, timestamp first.
     */
    private static String getUsageCsvHeader() {
        List<String> headers = new ArrayList<String>();
        headers.add("Timestamp");
        headers.add("Status");
        headers.add("Campaign_ID");
        headers.add("App_ID");
        headers.add("InBytes");
        headers.add("OutBytes");
        headers.add("TotalBytes");
        headers.add("Last_Total_From_Server");
        headers.add("Current_Total_As_Per_Client");
        headers.add("EndTime");
        headers.add("HttpStatusCode");
        return TextUtils.join(",", headers);
    }

    /**
     * Joins the 11 values in header order with commas; empty strings leave empty columns. Example:
     * status EXPIRED, campaign 7, app 3, empty byte columns, 100 and 120, end time t and no status
     * code give <timestamp>,EXPIRED,7,3,,,,100,120,t, with a trailing empty column.
     */
    private static String buildUsageLine(String status,
        int campaignId, int appId, String inBytes, String outBytes, String totalBytes,
        long serverBytes, long clientBytes, String endTime, String httpStatusCode) {
        List<String> values = new ArrayList<String>();
        values.add(AppUtils.currentTimestamp());
        values.add(status);
        values.add(String.valueOf(campaignId));
        values.add(String.valueOf(appId));
        values.add(String.valueOf(inBytes));
        values.add(String.valueOf(outBytes));
        values.add(String.valueOf(totalBytes));
        values.add(String.valueOf(serverBytes));
        values.add(String.valueOf(clientBytes));
        values.add(endTime);
        values.add(httpStatusCode);
        return TextUtils.join(",", values);
    }

    /**
     * Inner (non-static) class, so each record needs an enclosing CatalogData; parse creates them
     * on the instance it runs on. A null argument leaves every field at its default.
     */
    public class SubscriptionRecord {

        private int id;
        private String productId;
        private int purchaseId;
        private String purchasedOn;
        private String completedOn;

        public SubscriptionRecord(JSONObject json) {
            if (json != null) {
                id = json.optInt("id");
                productId = json.optString("appStoreProductId");
                purchaseId = json.optInt("purchaseId");
                purchasedOn = json.optString("purchasedOn");
                completedOn = json.optString("completedOn");
            }
        }

        public int getPurchaseId() {
            return purchaseId;
        }

        public String getPurchasedOn() {
            return purchasedOn;
        }

        public String getCompletedOn() {
            return completedOn;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Claim-side state for one id, read by the merge loop of the Content constructor, while top-up
     * entries are turned into Contents directly. Which fields are filled depends on the promotion
     * kind and the campaignState name passed in.
     */
    public static class CampaignEntry implements Serializable, Comparable {

        /**
         * -1 means the server gave no expiry; otherwise milliseconds.
         */
        private long expiresAfterMs = -1;

        PromotionType offerKind;

        private int id;

        private boolean featured;

        private String claimedOn;

        private String completedOn;

        private int claimId;

        private boolean claimed;

        /**
         * Bytes used; for pending rewards and subscriptions it is the sum of the per-target
         * values.
         */
        private long usage;

        private boolean completed;

        private String rewardedOn;

        private boolean pending;

        private boolean partial;

        /**
         * Content id to bytes; null unless the entry had per-target usage.
         */
        private Map<Integer, Long> targetUsage;

        private String conversionUrl;

        private double amount;

        private String status;

        private String redeemedOn;

        private int type;

        private boolean purchased;

        private String productId;

        private int purchaseId;

        private String purchasedOn;

        private String expiringOn;

        @Override
        public int compareTo(Object obj) {
            return compareRank(null);
        }

        public double getAmount() {
            return amount;
        }

        public String getConversionUrl() {
            return conversionUrl;
        }

        /**
         * campaignState is one of the response key names and is compared case-insensitively. id
         * and claimedOn are read for every kind, completedOn only when the key isn't null, so it
         * stays null otherwise.
         */
        public CampaignEntry(JSONObject json, String campaignState, PromotionType offerKind2) {
            id = json.optInt("id");
            claimedOn = json.optString("claimedOn");
            if (!json.isNull("completedOn")) {
                completedOn = json.optString("completedOn");
            }
            claimId = json.optInt("claimId");
            offerKind = offerKind2;
            switch (offerKind2) {
                case WEB_OFFER:
                case OFFERS:
                    if (campaignState.equalsIgnoreCase("claimedCampaigns")) {
                        claimed = true;
                        claimId = json.optInt("claimId");
                        usage = json.optLong("usage");
                    } else if (campaignState.equalsIgnoreCase("featuredCampaigns")) {
                        featured = true;
                    }

                    // Example: expiresAfter 3600 becomes 3,600,000 ms; a missing key or a negative
                    // value keeps -1.
                    if(json.has("expiresAfter") && json.optLong("expiresAfter") > -1) {
                        expiresAfterMs = json.optLong("expiresAfter") * 1000; // server sends seconds
                    }
                    break;
                case REWARDS:
                    if (campaignState.equalsIgnoreCase("completedRewards")) {
                        completed = true;
                        rewardedOn = json.optString("rewardedOn");
                    } else if (campaignState.equalsIgnoreCase("pendingRewards")) {
                        pending = true;

                        if(!json.isNull("rewardedOn")) {
                            rewardedOn = json.optString("rewardedOn", null);
                        }

                        // Only the word PARTIAL, in any letter case, marks the reward partial.
                        if(!json.isNull("status") && "PARTIAL".equalsIgnoreCase(json.optString("status"))) {
                            partial = true;
                        }

                        if(json.has("expiresAfter") && json.optLong("expiresAfter") > -1) {
                            expiresAfterMs = json.optLong("expiresAfter") * 1000; // server sends seconds
                        }

                        // Each key must be an integer content id, or Integer.parseInt throws out
                        // of the constructor. Example: {"12": 500, "14": 300} gives two map
                        // entries and a usage of 800.
                        if (!json.isNull("targetUsage")) {
                            if (targetUsage == null) {
                                targetUsage = new HashMap<Integer, Long>();
                            }
                            JSONObject targetsJson = json.optJSONObject("targetUsage");
                            if (targetsJson != null) {
                                Iterator<String> keys = targetsJson.keys();
                                if(keys != null){
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        Integer prop = Integer.parseInt(key);
                                        Long val = targetsJson.optLong(key);
                                        targetUsage.put(prop, val);
                                        this.usage += val;
                                    }
                                }
                            }
                        }
                        conversionUrl = json.optString("conversionUrl");
                    } else if (campaignState.equalsIgnoreCase("featuredRewards")) {
                        featured = true;
                    }
                    break;
                // Featured subscriptions only set the flag; purchased ones become claimed and
                // purchased; completed ones become completed and not purchased.
                case INAPP_OFFER:
                    if (campaignState.equalsIgnoreCase("featuredSubscriptions")) {
                        featured = true;
                    } else if (campaignState.equalsIgnoreCase("purchasedSubscriptions")) {
                        claimed = true;
                        purchased = true;
                        productId = json.optString("appStoreProductId");
                        purchaseId = json.optInt("purchaseId");
                        purchasedOn = json.optString("purchasedOn");
                        expiringOn = json.optString("expiringOn");
                        // Per-app usage is uplink plus downlink bytes, 0 for a key whose value
                        // isn't an object, and the total is summed into usage. Example: {"12":
                        // {"uplinkBytes": 100, "downlinkBytes": 400}} stores 12 -> 500. Keys must
                        // be integers.
                        JSONObject props = json.optJSONObject("usage");
                        if (props != null) {
                            Iterator<String> keys = props.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if(targetUsage == null){
                                    targetUsage = new HashMap<Integer, Long>();
                                }
                                JSONObject targetJson = props.optJSONObject(key);
                                long targetBytes;
                                if(targetJson == null){
                                    targetBytes = 0;
                                } else {
                                    long downlink = targetJson.optLong("downlinkBytes");
                                    targetBytes = targetJson.optLong("uplinkBytes") + downlink;
                                }
                                targetUsage.put(Integer.parseInt(key), targetBytes);
                                usage = targetBytes + usage;
                            }
                        }
                    } else if (campaignState.equalsIgnoreCase("completedSubscriptions")) {
                        purchased = false;
                        completed = true;
                        productId = json.optString("appStoreProductId");
                        purchaseId = json.optInt("purchaseId");
                        purchasedOn = json.optString("purchasedOn");
                        completedOn = json.optString("completedOn");
                        // Same per-app summing as for purchased subscriptions.
                        JSONObject props = json.optJSONObject("usage");
                        if (props != null) {
                            Iterator<String> keys = props.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if(targetUsage == null){
                                    targetUsage = new HashMap<Integer, Long>();
                                }
                                JSONObject targetJson = props.optJSONObject(key);
                                long targetBytes;
                                if(targetJson == null){
                                    targetBytes = 0;
                                } else {
                                    long downlink = targetJson.optLong("downlinkBytes");
                                    targetBytes = targetJson.optLong("uplinkBytes") + downlink;
                                }
                                targetUsage.put(Integer.parseInt(key), targetBytes);
                                usage = targetBytes + usage;
                            }
                        }
                    }
                    break;
                // Top-ups read amount, status, redeemedOn and type whatever their state.
                case TOPUPS:
                    amount = json.optDouble("amount");
                    status = json.optString("status");
                    redeemedOn = json.optString("redeemedOn");
                    type = json.optInt("type", 0);
                    if (campaignState.equalsIgnoreCase("pendingTopups")){
                        pending = true;
                    } else if (campaignState.equalsIgnoreCase("completedTopups")){
                        completed = true;
                        // This local shadows the completedOn field, so the field keeps what was
                        // read at the top; a non-empty value replaces redeemedOn, which
                        // Content(CampaignEntry) uses as the top-up timestamp.
                        String completedOn = json.optString("completedOn");
                        if (!TextUtils.isEmpty(completedOn)) {
                            redeemedOn = completedOn;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Featured entry built from a bare id; no other claim state is set.
         */
        public CampaignEntry(int id, PromotionType offers) {
            offerKind = offers;
            this.id = id;
            featured = true;
        }

        public int getId() {
            return id;
        }

        public boolean isPurchased() {
            return purchased;
        }

        public String getProductId() {
            return productId;
        }

        public int getPurchaseId() {
            return purchaseId;
        }

        public long getExpiresAfterMs() {
            return expiresAfterMs;
        }

        public String getPurchasedOn() {
            return purchasedOn;
        }

        public String getExpiringOn() {
            return expiringOn;
        }

        public String getCompletedOn() {
            return completedOn;
        }

        public String getRewardedOn() {
            return rewardedOn;
        }

        public int getType() {
            return type;
        }

        public String getRedeemedOn() {
            return redeemedOn;
        }

        public Map<Integer, Long> getTargetUsage() {
            return targetUsage;
        }

        public int getClaimId() {
            return claimId;
        }

        public String getClaimedOn() {
            return claimedOn;
        }

        public long getUsage() {
            return usage;
        }

        public boolean isClaimed() {
            return claimed;
        }

        public boolean isFeatured() {
            return featured;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isCompleted() {
            return completed;
        }

        public boolean isPartial() {
            return partial;
        }

        public int compareRank(AppInfo other) {
            return 0;
        }
    }

    /**
     * Sponsor details from the sponsors array, matched to contents by id in matchSponsor; the URL
     * is read from the sponsorURL key.
     */
    public static class SponsorInfo {
        private int id;

        private String iconUrl;

        private String display;

        private String name;

        private String sponsorUrl;

        public SponsorInfo(JSONObject json) {
            this.id = json.optInt("id");
            this.iconUrl = json.optString("iconUrl");
            this.display = json.optString("display");
            this.name = json.optString("name");
            this.sponsorUrl = json.optString("sponsorURL");
        }

        public int getId() {
            return id;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getDisplay() {
            return display;
        }

        public String getName() {
            return name;
        }

        public String getSponsorUrl() {
            return sponsorUrl;
        }
    }

    public static class RequestedContent implements Serializable, Comparable {

        private String name;

        @Override
        public int compareTo(Object another) {
            return compareRank(null);
        }

        /**
         * Only the name is read from the response.
         */
        public RequestedContent(JSONObject json) {
            this.name = json.optString("name");
        }

        public int compareRank(AppInfo other) {
            return 0;
        }
    }

    /**
     * One catalog item of any kind, told apart by contentType: offer, web offer, in-app offer,
     * reward or top-up. It holds the server values, the claim or purchase state merged from
     * CampaignEntry, usage figures from VpnFacade and ready-made display labels. Serializable with
     * a fixed serialVersionUID, so changing fields affects reading stored objects.
     */
    public static class Content implements Serializable, Comparable, Cloneable {

        // The value computed before Cloneable was added, so campaign.dat written before still reads.
        private static final long serialVersionUID = 7293794303450301660L;

        private boolean hidden;
        private boolean usageTracked;
        private boolean usageSyncInProgress;
        private OfferManager.ClaimStatus offerStatus;
        private boolean usageSyncReady;
        private boolean valid;
        private String sponsorUrl;
        private String sponsorLogoUrl;
        private String sponsorName;
        private DisplayMode sponsorDisplayMode;
        private long claimedAt;
        /**
         * Set by parse for rewards from the sponsored-operator check, and set true for purchased
         * subscriptions in the merge loop.
         */
        private boolean eligible;
        private String trackingUrl;
        /**
         * Reward target apps; null until a target id is read or addApp runs.
         */
        private List<AppInfo> targetApps;
        private List<String> targetIconUrls;
        /**
         * Set when a target id of 11111 matched an app.
         */
        private boolean bonus;
        private List<Content> subContents;
        /**
         * Display position from contentOrder, -1 when the id isn't listed.
         */
        private int order = -1;
        /**
         * Campaign duration in ms, -1 when the server sent -1.
         */
        private long durationMs = -1L;
        private int sequence = 0;
        /**
         * Claim expiry in ms copied from the matching CampaignEntry, -1 for none.
         */
        private long expiresAfterMs = -1L;
        private boolean featured = false;
        private boolean pending = false;
        private boolean partial = false;
        private boolean completed = false;
        /**
         * Turned on for claimed items in the merge loop and off when the item runs out of data or
         * time.
         */
        private boolean trackingUsage = false;
        private boolean communicating = false;
        private boolean claimed = false;
        private boolean ignored = false;
        /**
         * Every content id named by the item, including ids that matched no app.
         */
        private List<Integer> contentIds = new ArrayList<Integer>();
        private List<String> inclusionUrls = new ArrayList<String>();
        private List<String> exclusionUrls = new ArrayList<String>();
        /**
         * Apps matched to contentIds; the first one decides whether the item is kept and whether
         * it is a web offer.
         */
        private List<AppInfo> contentApps = new ArrayList<CatalogData.AppInfo>();
        private List<String> contentIconUrls = new ArrayList<String>();
        /**
         * Bytes per app id; getTotalUsageBytes sums these values.
         */
        private Map<Integer, Long> usageByTarget = new HashMap<Integer, Long>();
        private List<Integer> operatorIds = new ArrayList<Integer>();
        private int id;
        private String timestamp;
        private int type;
        private long timestampMs;
        private double rate;
        private PromotionType contentType;
        private int claimId;
        private boolean purchased;
        public int purchaseId;
        public String productId;
        public String purchasedOn;
        public String completedOn;
        public String expiringOn;
        private String claimedOn;
        private long claimedTime;
        private String conversionUrl;
        private String rewardedOn;
        private long rewardedTime;
        /**
         * End of validity in ms; -1 means unlimited.
         */
        private long endTime;
        private String endTimeText;
        /**
         * Starts as the local VPN total for the matched apps and may be replaced by server usage
         * during the claim merge.
         */
        private long usedBytes;
        private boolean exhausted;
        private UsageLimit.ExhaustReason exhaustReason;
        private long lastUsageBytes;
        private String productName;
        private String startTimeText;
        private long startTime;
        /**
         * -1 means unlimited; the usage labels are built from this value.
         */
        private long usageLimitBytes;
        private String usageLabel;
        private String usageShortLabel;
        private String usageAltLabel;
        private LocationInfo locationInfo;
        private boolean hasSponsor;
        private int sponsorId;
        private String promoCurrency;
        private String promoAmount;
        private String promoText;
        private String action;
        /**
         * How long a pending reward stays valid after its claim, in ms.
         */
        private long rewardExpiryMs;
        private boolean externalReward;
        private RewardType rewardType;
        private double rewardAmount;
        private long rewardBytes;
        private String rewardLabel;
        private String rewardValue;
        /**
         * Bytes for CPA_DATA rewards, milliseconds for CPA_TIME.
         */
        private long threshold;
        private String thresholdText;
        private long rewardMs;
        private UsageType usageType;
        private List<ProductInfo> products;
        private String seasonalPromo;
        private String title;
        /**
         * purchasedOn parsed to ms; 0 when there is no purchase date.
         */
        public long purchasedOnMs;
        /**
         * transient, so it is not written when the object is serialized and comes back null.
         */
        private transient OfferManager.OfferClaimEvent purchaseState;

        /**
         * Orders by end time through compareEndTime; the argument must be a Content.
         */
        @Override
        public int compareTo(Object obj) {
            return compareEndTime((Content) obj);
        }

        public List<ProductInfo> getProducts() {
            return products;
        }

        public Content() {
        }

        /**
         * Top-up item built from a scratch entry: the timestamp is redeemedOn, which for completed
         * top-ups is completedOn when that was non-empty, and rate holds the amount.
         */
        public Content(CampaignEntry entry) {
            pending = entry.isPending();
            completed = entry.isCompleted();
            id = entry.getId();
            timestamp = entry.getRedeemedOn();
            type = entry.getType();
            timestampMs = DateTimeUtils.parseTimeToMillis(
                    timestamp, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
            rate = entry.getAmount();
            contentType = PromotionType.TOPUPS;
        }

        /**
         * Builds an offer, web offer, subscription or reward item. id is read first because the
         * contentOrder lookup and the VPN stats in addContentById and addTargetApp all use it.
         * Then the apps are matched, the kind-specific fields are read, and finally claim state is
         * merged from claimedCampaigns.
         */
        public Content(JSONObject json, List<AppInfo> appzList,
                List<CampaignEntry> claimedCampaigns, PromotionType type,
                String currencySymbol, long serverTime,
                Map<Integer, Integer> contentOrder) {

            id = json.optInt("id");

            if (contentOrder != null && contentOrder.containsKey(id)) {
                order = contentOrder.get(id);
            }

            JSONObject json2;
            JSONArray array;
            // An in-app offer lists its content ids in an object keyed 0, 1, 2 and so on, read by
            // index up to its size. Example: {"0": 12, "1": 14} adds 12 then 14; a gap in the keys
            // reads 0 for the missing index. Unlike the other kinds it doesn't return early when
            // nothing matches.
            if (type == PromotionType.INAPP_OFFER) {
                json2 = json.optJSONObject("contents");
                if (json2 != null) {
                    int length = json2.length();
                    for (int i = 0; i < length; i++) {
                        addContentById(json2.optInt(String.valueOf(i)), appzList);
                    }
                }
            } else {
                // Other kinds name a single content id; with no matching app the constructor
                // returns before contentType is set, and parse drops the item.
                int contentId = json.optInt("contentId");
                addContentById(contentId, appzList);
                if (contentApps.isEmpty()) {
                    return;
                }
                AppInfo appInfo = contentApps.get(0);
                // Decided from the first matched app only: an empty package name together with a
                // non-empty base URL.
                if (appInfo != null && TextUtils.isEmpty(appInfo.getPackageName()) && !TextUtils.isEmpty(appInfo.getBaseUrl())) {
                    // It's WebOffer.
                    type = PromotionType.WEB_OFFER;
                }
            }

            contentType = type;

            switch (contentType) {
                case WEB_OFFER:

                    // Empty URL strings are skipped; a missing or null array leaves the list
                    // empty.
                    if (!json.isNull("inclusionUrls")) {
                        array = json.optJSONArray("inclusionUrls");
                        if (array != null && array.length() > 0) {
                            String url = null;
                            for (int i = 0; i < array.length(); i++) {
                                url = array.optString(i);
                                if (!TextUtils.isEmpty(url)) {
                                    inclusionUrls.add(url);
                                }
                            }
                        }
                    }

                    if (!json.isNull("exclusionUrls")) {
                        array = json.optJSONArray("exclusionUrls");
                        if (array != null && array.length() > 0) {
                            String url = null;
                            for (int i = 0; i < array.length(); i++) {
                                url = array.optString(i);
                                if (!TextUtils.isEmpty(url)) {
                                    exclusionUrls.add(url);
                                }
                            }
                        }
                    }
                    // web offers share the remaining fields with offers
                case OFFERS:

                    productName = json.optString("name");
                    startTimeText = json.optString("startTime");
                    endTimeText = json.optString("endTime");

                    // A value of -1 leaves durationMs at -1; anything else, including 0 for a
                    // missing key, is seconds turned into ms. Example: 86400 becomes 86,400,000.
                    if (json.optLong("duration") != -1) {
                        durationMs = json.optLong("duration") * 1000L; // in MS
                    }

                    startTime = DateTimeUtils.parseTimeToMillis(startTimeText, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            true);
                    endTime = -1; // by default it's unlimited

                    // An empty end time or the literal text null means no end: endTimeText becomes
                    // null and endTime stays -1.
                    if (TextUtils.isEmpty(endTimeText) || endTimeText.equalsIgnoreCase("null")) {
                        endTimeText = null;
                    } else {
                        endTime = DateTimeUtils.parseTimeToMillis(endTimeText, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                               true);
                    }

                    // A missing usage reads as 0 and is labelled from 0 bytes, not as unlimited;
                    // only -1 gives the unlimited labels.
                    usageLimitBytes = json.optLong("usage");

                    if (usageLimitBytes == -1) {
                        usageLabel = appContext.getResources().getString(R.string.unlimited);
                        usageShortLabel = appContext.getResources().getString(R.string.unlimited);
                        usageAltLabel = CaseFormatter.format(appContext.getResources().getString(
                            R.string.unlimited), CaseFormatter.CaseMode.LOWER_CASE);
                    } else {
                        // The full and short labels are the same text, the get word, a space and
                        // the readable size; the alternate label is the size alone.
                        DataUnitConverter.FormattedSize bytes = DataUnitConverter
                                .toReadableSize(usageLimitBytes, null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                        usageLabel = appContext.getResources().getString(R.string.get)
                                + appContext.getResources().getString(R.string.space)
                                + bytes.getValue();
                        usageShortLabel = appContext.getResources().getString(R.string.get)
                                + appContext.getResources().getString(R.string.space)
                                + bytes.getValue();
                        usageAltLabel = bytes.getValue();
                    }

                    if (json.has("location")&& !json.isNull("location")) {
                        json2 = json.optJSONObject("location");
                        if (json2 != null) {
                            locationInfo = new LocationInfo(json2);
                        }
                    }

                    // Entries that aren't integers return the fallback -11 and are skipped, so
                    // operatorIds holds only numeric ids.
                    if (json.has("operators")) {
                        JSONArray jsonArray = json.optJSONArray("operators");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int val = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                val = jsonArray.optInt(i, -11);
                                if (val != -11) {
                                    operatorIds.add(val);
                                }
                            }
                        }
                    }

                    if (json.has("sponsorId") && !json.isNull("sponsorId")) {
                        hasSponsor = true;
                        sponsorId = json.optInt("sponsorId");
                    }

                    // The promotional object supplies currency, amount and text; without it, only
                    // web offers fall back to a plain promotionalText.
                    if (json.has("promotional") && !json.isNull("promotional")) {
                        JSONObject json3 = json.optJSONObject("promotional");
                        promoCurrency = json3.optString("currency_symbol");
                        promoAmount = json3.optString("amount");
                        promoText = json3.optString("text");
                    } else if (type == PromotionType.WEB_OFFER && json.has("promotionalText") && !json.isNull("promotionalText")) {
                        promoText = json.optString("promotionalText");
                    }

                    action = json.optString("action");

                    break;
                // Rewards read their own end time, expiry, external flag, conversion model,
                // amount, targets and time or data grants; usageLimitBytes is never read from
                // usage here, so the labels are built from 0 unless rewardInBytes is applied
                // below.
                case REWARDS:

                    // The reward's own end time, until a claim counts it from the claim time.
                    endTimeText = json.optString("endTime");
                    endTime = -1; // by default it's unlimited
                    if (TextUtils.isEmpty(endTimeText) || endTimeText.equalsIgnoreCase("null")) {
                        endTimeText = null;
                    } else {
                        endTime = DateTimeUtils.parseTimeToMillis(endTimeText, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                    }

                    // Example: rewardExpiryTime 604800 gives 604,800,000 ms; a null, missing or
                    // negative value uses the default.
                    if (!json.isNull("rewardExpiryTime")
                            && json.optLong("rewardExpiryTime") > -1) {
                        rewardExpiryMs = json.optLong("rewardExpiryTime") * 1000L; // server sends seconds
                    } else {
                        rewardExpiryMs = 2592000000L; // 30 days by default
                    }

                    if (!json.isNull("isExternalReward")) {
                        externalReward = json.optBoolean("isExternalReward");
                    }

                    if (json.has("location")&& !json.isNull("location")) {
                        json2 = json.optJSONObject("location");
                        if (json2 != null) {
                            locationInfo = new LocationInfo(json2);
                        }
                    }

                    // conversionModel defaults to CPA. A value matching none of the three types
                    // leaves rewardType null and threshold 0, so trackPendingRewards passes
                    // neither a time nor a data target.
                    String clientType = json.optString("conversionModel", "CPA");

                    if (clientType.equalsIgnoreCase(RewardType.CPA.toString())) {
                        rewardType = RewardType.CPA;
                    } else if (clientType.equalsIgnoreCase(RewardType.CPA_DATA
                            .toString())) {
                        rewardType = RewardType.CPA_DATA;
                        threshold = json.optLong("threshold", 0);
                        thresholdText = DataUnitConverter
                                .toReadableSize(threshold, null, true, false,
                                        CaseFormatter.CaseMode.NO_FORMATTING).getValue();
                    } else if (clientType.equalsIgnoreCase(RewardType.CPA_TIME
                            .toString())) {
                        rewardType = RewardType.CPA_TIME;
                        // Example: threshold 300 becomes 300000 ms, and thresholdText is that
                        // duration formatted.
                        threshold = json.optLong("threshold", 0);
                        threshold *= 1000; // into ms
                        thresholdText = DateTimeUtils.formatDuration(threshold,
                                " ", " ", appContext);
                    }

                    // The reward amount is turned into bytes with the static dataRate from this
                    // response, with the precise conversion for sponsored operators. rewardLabel
                    // is the get word, a space and the readable size; rewardValue is the size
                    // alone.
                    rewardAmount = json.optDouble("reward");
                    if (AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.SPONSORED.name())) {
                        rewardBytes = AppUtils.convertUnitToBytesPrecise(dataRate, rewardAmount);
                    } else {
                        rewardBytes = AppUtils.convertUnitToBytes(dataRate, rewardAmount);
                    }
                    DataUnitConverter.FormattedSize bytes = DataUnitConverter
                            .toReadableSize(rewardBytes, null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                    rewardLabel = appContext.getResources().getString(R.string.get)
                            + appContext.getResources().getString(R.string.space)
                            + bytes.getValue();
                    rewardValue = bytes.getValue();

                    action = json.optString("action");

                    // Target ids that match a parsed app go to targetApps with their local VPN
                    // stats; any target id creates the lists, even one that matches nothing.
                    if (json.has("targets") && !json.isNull("targets")) {
                        array = json.optJSONArray("targets");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                addTargetApp(array.optInt(i), appzList);
                            }
                        }
                    }

                    boolean hasTimeReward = false, hasDataReward = false;
                    // Only for sponsored operators with at least one matched target and a present,
                    // non-null rewardInBytes does the reward get a usage limit; otherwise
                    // usageLimitBytes keeps its default of 0.
                    if (AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.SPONSORED.name()) && targetApps != null && !targetApps.isEmpty() && !json.isNull("rewardInBytes")) {
                        usageLimitBytes = json.optLong("rewardInBytes");
                        hasDataReward = true;
                    }

                    // Labels follow the same rule as offers: -1 is unlimited, anything else the
                    // readable size.
                    if (usageLimitBytes == -1) {
                        if (!TextUtils.isEmpty(productName)) {
                            productName += (AppUtils.getStringResource(R.string.space) + AppUtils.getStringResource(R.string.overpass_text));
                        }
                        usageLabel = appContext.getResources().getString(R.string.unlimited);
                        usageShortLabel = appContext.getResources().getString(R.string.unlimited);
                        usageAltLabel = CaseFormatter.format(appContext.getResources().getString(
                                R.string.unlimited), CaseFormatter.CaseMode.LOWER_CASE);
                    } else {
                        DataUnitConverter.FormattedSize usageBytes = DataUnitConverter
                                .toReadableSize(usageLimitBytes, null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                        usageLabel = appContext.getResources().getString(R.string.get)
                                + appContext.getResources().getString(R.string.space)
                                + usageBytes.getValue();
                        usageShortLabel = appContext.getResources().getString(R.string.get)
                                + appContext.getResources().getString(R.string.space)
                                + usageBytes.getValue();
                        usageAltLabel = usageBytes.getValue();
                    }

                    if (!json.isNull("rewardInMs")) {
                        rewardMs = json.optLong("rewardInMs");
                        hasTimeReward = true;
                    }

                    // Data is the default; rewardInMs alone gives time, and together with the
                    // rewardInBytes applied above gives time and data. Example: sponsored
                    // operator, matched targets, rewardInBytes and rewardInMs all present give
                    // USAGE_TIME_AND_DATA.
                    usageType = UsageType.USAGE_DATA;
                    if (hasDataReward && hasTimeReward) {
                        usageType = UsageType.USAGE_TIME_AND_DATA;
                    } else if (hasTimeReward) {
                        usageType = UsageType.USAGE_TIME;
                    }

                    break;
                // In-app offers parse their products with the static parseProducts, which uses the
                // last stored currency symbol, and take both title and productName from name.
                case INAPP_OFFER:

                    JSONObject productsJson = json.optJSONObject("products");
                    products = CatalogData.parseProducts(productsJson);

                    seasonalPromo = json.optString("seasonalPromo");

                    title = json.optString("name");
                    productName = json.optString("name");
                    startTimeText = json.optString("startTime");
                    endTimeText = json.optString("endTime");
                    startTime = DateTimeUtils.parseTimeToMillis(startTimeText, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                    endTime = -1; // by default it's unlimited

                    if (TextUtils.isEmpty(endTimeText) || endTimeText.equalsIgnoreCase("null")) {
                        endTimeText = null;
                    } else {
                        endTime = DateTimeUtils.parseTimeToMillis(endTimeText, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                true);
                    }

                    usageLimitBytes = json.optLong("usage");

                    // Unlimited usage appends a space and the overpass text to a non-empty product
                    // name before the unlimited labels are set.
                    if (usageLimitBytes == -1) {
                        if (!TextUtils.isEmpty(productName)) {
                            productName += (AppUtils.getStringResource(R.string.space) + AppUtils.getStringResource(R.string.overpass_text));
                        }
                        usageLabel = appContext.getResources().getString(R.string.unlimited);
                        usageShortLabel = appContext.getResources().getString(R.string.unlimited);
                        usageAltLabel = CaseFormatter.format(appContext.getResources().getString(
                                R.string.unlimited), CaseFormatter.CaseMode.LOWER_CASE);
                    } else {
                        DataUnitConverter.FormattedSize usageBytes = DataUnitConverter
                                .toReadableSize(usageLimitBytes, null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                        usageLabel = appContext.getResources().getString(R.string.get)
                                + appContext.getResources().getString(R.string.space)
                                + usageBytes.getValue();
                        usageShortLabel = appContext.getResources().getString(R.string.get)
                                + appContext.getResources().getString(R.string.space)
                                + usageBytes.getValue();

                        usageAltLabel = usageBytes.getValue();
                    }

                    if (json.has("location")&& !json.isNull("location")) {
                        json2 = json.optJSONObject("location");
                        if (json2 != null) {
                            locationInfo = new LocationInfo(json2);
                        }
                    }

                    // Operator and sponsor ids are read the same way as for offers.
                    if (json.has("operators")) {
                        JSONArray jsonArray = json.optJSONArray("operators");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int val = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                val = jsonArray.optInt(i, -11);
                                if (val != -11) {
                                    operatorIds.add(val);
                                }
                            }
                        }
                    }

                    if (json.has("sponsorId") && !json.isNull("sponsorId")) {
                        hasSponsor = true;
                        sponsorId = json.optInt("sponsorId");
                    }

                    action = json.optString("action");

                    break;
                default:
                    break;
            }

            // Every matching entry overwrites the state copied so far, since the loop doesn't stop
            // at the first match. A featured entry only sets featured, and because featured
            // entries come after claimed ones in each round, an id that is both keeps the claim
            // fields but ends up featured. A claimed entry turns on trackingUsage.
            for (CampaignEntry entry : claimedCampaigns) {
                if (entry.getId() == id) {
                    featured = entry.isFeatured();
                    if (!featured) {
                        pending = entry.isPending();
                        partial = entry.isPartial();
                        claimId = entry.getClaimId();
                        completed = entry.isCompleted();
                        claimed = entry.isClaimed();
                        trackingUsage = entry.isClaimed();
                        purchased = entry.isPurchased();
                        purchaseId = entry.getPurchaseId();
                        productId = entry.getProductId();
                        purchasedOn = entry.getPurchasedOn();
                        completedOn = entry.getCompletedOn();
                        expiringOn = entry.getExpiringOn();
                        claimedOn = entry.getClaimedOn();
                        // Claim and reward times are parsed to ms with the same pattern as the
                        // server time.
                        claimedTime = DateTimeUtils.parseTimeToMillis(claimedOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                        conversionUrl = entry.getConversionUrl();
                        rewardedOn = entry.getRewardedOn();
                        rewardedTime = DateTimeUtils.parseTimeToMillis(rewardedOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                        expiresAfterMs = entry.getExpiresAfterMs();
                        // For purchases the end time comes from expiringOn. The literal text
                        // "null" or an empty value means no end time. A purchased subscription is
                        // eligible, as after an in-session purchase check.
                        if (purchased) {
                            eligible = true;
                            if (!TextUtils.isEmpty(purchasedOn) && !purchasedOn.equalsIgnoreCase("null")) {
                                purchasedOnMs = DateTimeUtils.parseTimeToMillis(purchasedOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                            } else {
                                purchasedOn = null;
                            }
                            endTime = -1;
                            endTimeText = expiringOn;
                            if (!TextUtils.isEmpty(expiringOn) && !expiringOn.equalsIgnoreCase("null")) {
                                endTime = DateTimeUtils.parseTimeToMillis(expiringOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                            } else {
                                expiringOn = null;
                            }
                        } else if (contentType == PromotionType.OFFERS
                                || contentType == PromotionType.WEB_OFFER) {
                            // the shorter of campaign duration and claim expiry, counted from the claim time
                            long validityMs = -1;
                            // Example: duration 86,400,000 and expiry 3,600,000 give a validity of
                            // 3,600,000, so a claim at T ends at T + 3,600,000. With neither set,
                            // the end time becomes unlimited even if the campaign had its own end
                            // time.
                            if (durationMs > -1 && expiresAfterMs > -1) {
                                if (durationMs < expiresAfterMs) {
                                    validityMs = durationMs;
                                } else {
                                    validityMs = expiresAfterMs;
                                }
                            } else if (durationMs > -1) {
                                validityMs = durationMs;
                            } else if (expiresAfterMs > -1) {
                                validityMs = expiresAfterMs;
                            }

                            if (validityMs > -1) {
                                endTime = validityMs + claimedTime;
                                endTimeText = DateTimeUtils.formatTimeFromMillis(endTime,
                                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true);
                            } else {
                                endTime = -1;
                                endTimeText = null;
                            }
                        }
                        // Usage is merged for claimed items and partial rewards. Server usage and
                        // per-target values are taken only when the local VPN stats summed while
                        // matching apps came to 0.
                        if (trackingUsage || partial) {
                            if (usedBytes == 0) {
                                usedBytes = entry.getUsage();
                                if (entry.getTargetUsage() != null) {
                                    usageByTarget.putAll(entry.getTargetUsage());
                                }
                            }
                            if (trackingUsage) {
                                // Example: limit 1,000 and usage 1,200 cap usedBytes at 1,000,
                                // mark the item exhausted for data and stop tracking. A limit of
                                // -1 never exhausts by data.
                                if (usedBytes >= usageLimitBytes && usageLimitBytes != -1) {
                                    usedBytes = usedBytes > usageLimitBytes ? usageLimitBytes : usedBytes;
                                    exhausted = true;
                                    exhaustReason = UsageLimit.ExhaustReason.DATA;
                                    trackingUsage = false;
                                } else if (endTime != -1 && serverTime > endTime) {
                                    exhausted = true;
                                    exhaustReason = UsageLimit.ExhaustReason.TIME;
                                    if (getPurchasedProduct() != null) {
                                        getPurchasedProduct().expired = true;
                                    }
                                    // recurring in-app subscriptions keep being tracked
                                    if (!isInAppOffer() || getPurchasedProduct() != null && !getPurchasedProduct().recurring) {
                                        trackingUsage = false;
                                    }
                                }
                            }
                            // A partial reward's end is counted from its reward time. Example:
                            // rewarded at R with expiresAfter 3600 s ends at R + 3,600,000;
                            // without an expiry it becomes unlimited.
                            if (partial) {
                                if (expiresAfterMs > -1) {
                                    endTime = getRewardedTime() + expiresAfterMs;
                                    endTimeText = DateTimeUtils.formatTimeFromMillis(endTime,
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, false);
                                } else {
                                    endTime = -1;
                                    endTimeText = null;
                                }
                            }

                            // With the debug stats preference on, a RECEIVED row records the
                            // server usage for this entry and the VPN's current value for this
                            // item.
                            PreferenceStore testSettings = Injector.get(PreferenceStore.class);
                            if (getFirstContentApp() != null
                                    && testSettings.getBoolean(PreferenceKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE, true)) {
                                String line = CatalogData.buildUsageLine("RECEIVED", entry.getId(),
                                        getFirstContentApp().getId(), "", "", "", entry.getUsage(),
                                        VpnFacade.getServerValue(ContextApplication.getContext(), this.id), "", "");
                                CatalogData.writeUsageFile(line);
                                FileLogger.logInfo(TAG, "Stats " + line);
                            }
                            // Server usage for this id is handed to VpnFacade and kept as
                            // lastUsageBytes before the local totals are recomputed.
                            VpnFacade.setIndexedLong(entry.getId(), entry.getUsage());
                            lastUsageBytes = entry.getUsage();
                            // When the item isn't exhausted, or is partial, and the server reports
                            // usage, usedBytes is rebuilt from VpnFacade per app. Each app's
                            // server value is the bound for its call, cut so the running total
                            // can't pass the usage limit; a cut bound is passed with withLimit
                            // false.
                            if ((!exhausted || partial) && entry != null && entry.getUsage() > 0) {
                                if (entry.getTargetUsage() != null) {
                                    List<AppInfo> apps;
                                    // Sponsored operators with target apps count the targets;
                                    // otherwise the matched content apps are counted.
                                    if (AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.SPONSORED.name()) && targetApps != null && !targetApps.isEmpty()) {
                                        apps = targetApps;
                                    } else {
                                        apps = getContentApps();
                                    }
                                    long usg;
                                    if (apps != null) {
                                        usg = 0;
                                        for (AppInfo app : apps) {
                                            if (entry.getTargetUsage().get(app.getId()) != null) {
                                                long boundedVal = entry.getTargetUsage().get(app.getId());
                                                boolean withLimit = true;
                                                // Example: limit 1,000, app A reports 700 and its
                                                // call returns 700; app B reports 500, so its bound
                                                // is cut to 300 and withLimit is false.
                                                if (usageLimitBytes != -1 && usg + boundedVal > usageLimitBytes) {
                                                    boundedVal = usageLimitBytes - usg;
                                                    withLimit = false;
                                                }
                                                long usgByPackage = VpnFacade.getStatsByTime(
                                                    ContextApplication.getContext(), this.id,
                                                    boundedVal, app.getId(),
                                                    withLimit);
                                                usg += usgByPackage;
                                                usageByTarget.put(app.getId(), usgByPackage);
                                            }
                                        }
                                    } else {
                                        usg = 0;
                                    }
                                    usedBytes = usg;
                                } else {
                                    // Without per-target usage, the whole server usage is bounded
                                    // against the first content app.
                                    long usgByDownlink = VpnFacade.getStatsByTime(
                                            ContextApplication.getContext(), this.id,
                                            entry.getUsage(),
                                            getFirstContentApp().getId(), true);
                                    usageByTarget.put(getFirstContentApp().getId(), usgByDownlink);
                                    usedBytes = usgByDownlink;
                                }
                            }
                        }
                        // A pending reward that isn't partial expires rewardExpiryMs after its
                        // claim, replacing its own end time. Example: claimed at C with the
                        // default expiry it ends at C + 2,592,000,000.
                        if (contentType == PromotionType.REWARDS
                                && pending && !partial) {
                            endTime = claimedTime + rewardExpiryMs; // client expiry time counted from the claim time
                            endTimeText = DateTimeUtils.formatTimeFromMillis(endTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, false);
                        }
                    }
                }
            }
        }

        public long getDurationMs() {
            return durationMs;
        }

        public long getClaimedAt() {
            return claimedAt;
        }

        public void setClaimedAt(long claimedAt) {
            this.claimedAt = claimedAt;
        }

        public String getThresholdText() {
            return thresholdText;
        }

        public void setThresholdText(String thresholdText) {
            this.thresholdText = thresholdText;
        }

        public String getConversionUrl() {
            return conversionUrl;
        }

        public long getThreshold() {
            return threshold;
        }

        public void setThreshold(long threshold) {
            this.threshold = threshold;
        }

        /**
         * True for an eligible item with at least one target app.
         */
        public boolean hasClaimableApps() {
            return eligible && targetApps != null && !targetApps.isEmpty();
        }

        public List<AppInfo> getApps() {
            return targetApps;
        }

        /**
         * Creates targetApps on first use.
         */
        public void addApp(AppInfo appToBeClaimed) {
            if (targetApps == null) {
                targetApps = new ArrayList<CatalogData.AppInfo>();
            }
            targetApps.add(appToBeClaimed);
        }

        public boolean isBonus() {
            return bonus;
        }

        public void setBonus(boolean bonus) {
            this.bonus = bonus;
        }

        public void setTrackingUrl(String trackingUrl) {
            this.trackingUrl = trackingUrl;
        }

        public String getTrackingUrl() {
            return trackingUrl;
        }

        public void setRewardMs(long rewardMs) {
            this.rewardMs = rewardMs;
        }

        public long getRewardMs() {
            return rewardMs;
        }

        public List<Content> getSubContents() {
            return subContents;
        }

        public void setSubContents(List<Content> subContents) {
            this.subContents = subContents;
        }

        public void setEligible(boolean eligible) {
            this.eligible = eligible;
        }

        public RewardType getRewardType() {
            return rewardType;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String redeemedOn) {
            this.timestamp = redeemedOn;
        }

        public double getRewardAmount() {
            return rewardAmount;
        }

        public String getAction() {
            return action;
        }

        public boolean isPurchased() {
            return purchased;
        }

        public int getPurchaseId() {
            return purchaseId;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        /** the product whose store id matches the purchased product id */
        public ProductInfo getPurchasedProduct() {
            if (products != null) {
                for (int i = 0; i < products.size(); i++) {
                    ProductInfo product = products.get(i);
                    // The match ignores letter case; null is returned when products is null or
                    // nothing matches.
                    if (product != null && product.productId.equalsIgnoreCase(productId)) {
                        return product;
                    }
                }
            }
            return null;
        }

        public void setPurchased(boolean purchased) {
            this.purchased = purchased;
        }

        public String getPurchasedOn() {
            return purchasedOn;
        }

        public void setPurchaseId(int purchaseId) {
            this.purchaseId = purchaseId;
        }

        public String getCompletedOn() {
            return completedOn;
        }

        public void setPurchasedOn(String purchasedOn) {
            this.purchasedOn = purchasedOn;
        }

        public void setExpiringOn(String expiringOn) {
            this.expiringOn = expiringOn;
        }

        public long getPurchasedOnMs() {
            return purchasedOnMs;
        }

        public PromotionType getContentType() {
            return contentType;
        }

        public void setContentType(PromotionType promotionTypes) {
            this.contentType = promotionTypes;
        }

        public boolean isReward() {
            return contentType == PromotionType.REWARDS;
        }

        public long getRewardExpiryMs() {
            return rewardExpiryMs;
        }

        public boolean isExternalReward() {
            return externalReward;
        }

        public long getRewardBytes() {
            return rewardBytes;
        }

        public String getRewardValue() {
            return rewardValue;
        }

        public void setRewardValue(String rewardValue) {
            this.rewardValue = rewardValue;
        }

        public String getRewardLabel() {
            return rewardLabel;
        }

        public void setRewardLabel(String rewardLabel) {
            this.rewardLabel = rewardLabel;
        }

        public String getSeasonalPromo() {
            return seasonalPromo;
        }

        public String getPromoAmount() {
            return promoAmount;
        }

        public String getPromoCurrency() {
            return promoCurrency;
        }

        public String getPromoText() {
            return promoText;
        }

        public boolean isTopup() {
            return contentType == PromotionType.TOPUPS;
        }

        public boolean isInAppOffer() {
            return contentType == PromotionType.INAPP_OFFER;
        }

        public boolean isOffer() {
            return contentType == PromotionType.OFFERS;
        }

        public boolean isWebOffer() {
            return contentType == PromotionType.WEB_OFFER;
        }

        public void assignContentType(PromotionType promotionTypes) {
            this.contentType = promotionTypes;
        }

        public double getRate() {
            return rate;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        public String getClaimedOn() {
            return claimedOn;
        }

        public void setClaimedOn(String claimedOn) {
            this.claimedOn = claimedOn;
        }

        public String getRewardedOn() {
            return rewardedOn;
        }

        public void setRewardedOn(String rewardedOn) {
            this.rewardedOn = rewardedOn;
        }

        public boolean isUsageTracked() {
            return usageTracked;
        }

        public void setUsageTracked(boolean tracked) {
            usageTracked = tracked;
        }

        public boolean isUsageSyncInProgress() {
            return usageSyncInProgress;
        }

        public void setUsageSyncInProgress(boolean inProgress) {
            usageSyncInProgress = inProgress;
        }

        public boolean isUsageSyncReady() {
            return usageSyncReady;
        }

        public void setUsageSyncReady(boolean ready) {
            usageSyncReady = ready;
        }

        public LocationInfo getLocationInfo() {
            return locationInfo;
        }

        public void setExpiresAfterMs(long expiresAfterMs) {
            this.expiresAfterMs = expiresAfterMs;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }

        /**
         * Records the id even when no app matches, then takes the first app with that id, adds its
         * icon and adds the VPN total for this item and that app to usedBytes and usageByTarget.
         * The lookup uses the item id, so id must be set before this runs.
         */
        private void addContentById(int contentId, List<AppInfo> appzList) {
            contentIds.add(contentId);
            for (AppInfo app : appzList) {
                if (app.getId() == contentId) {
                    contentApps.add(app);
                    long bytes = VpnFacade.getStatsByRange(
                            ContextApplication.getContext(), id, contentId);
                    usedBytes += bytes;
                    usageByTarget.put(contentId, bytes);
                    contentIconUrls.add(app.getIconUrl());
                    break;
                }
            }
        }

        /**
         * Works like addContentById for reward targets, except that unmatched ids are not
         * recorded; a matching id of 11111 also sets bonus.
         */
        private void addTargetApp(int contentId, List<AppInfo> appList) {
            if (targetApps == null) {
                targetApps = new ArrayList<CatalogData.AppInfo>();
            }
            if (targetIconUrls == null) {
                targetIconUrls = new ArrayList<String>();
            }
            for (AppInfo app : appList) {
                if (app.getId() == contentId) {
                    if (contentId == 11111) {
                        bonus = true;
                    }
                    targetApps.add(app);
                    targetIconUrls.add(app.getIconUrl());
                    long bytes = VpnFacade.getStatsByRange(
                            ContextApplication.getContext(), id, contentId);
                    usedBytes += bytes;
                    usageByTarget.put(contentId, bytes);
                    break;
                }
            }
        }

        public void setCompletedOn(String completedOn) {
            this.completedOn = completedOn;
        }

        public int getOrder() {
            return order;
        }

        public boolean isClaimed() {
            return claimed;
        }

        public void setClaimed(boolean claimed) {
            this.claimed = claimed;
        }

        public String getSponsorLogoUrl() {
            return sponsorLogoUrl;
        }

        public void setSponsorLogoUrl(String sponsorLogoUrl) {
            this.sponsorLogoUrl = sponsorLogoUrl;
        }

        /**
         * Copies logo, name and URL from the first sponsor with this item's sponsorId. An empty
         * display value means NAME, and a value other than NAME, LOGO or BOTH leaves the display
         * mode unchanged. With no match, all sponsor fields stay as they were.
         */
        public void matchSponsor(List<SponsorInfo> sponsors) {
            for (SponsorInfo sponsor : sponsors) {
                if (sponsor.getId() != sponsorId) {
                    continue;
                }
                setSponsorLogoUrl(sponsor.getIconUrl());
                setSponsorName(sponsor.getName());
                setSponsorUrl(sponsor.getSponsorUrl());
                if (!TextUtils.isEmpty(sponsor.getDisplay())) {
                    if (sponsor.getDisplay().equalsIgnoreCase("NAME")) {
                        setSponsorDisplayMode(DisplayMode.NAME);
                    } else if (sponsor.getDisplay().equalsIgnoreCase("LOGO")) {
                        setSponsorDisplayMode(DisplayMode.LOGO);
                    } else if (sponsor.getDisplay().equalsIgnoreCase("BOTH")) {
                        setSponsorDisplayMode(DisplayMode.BOTH);
                    }
                } else {
                    setSponsorDisplayMode(DisplayMode.NAME);
                }
                break;
            }
        }

        public String getSponsorName() {
            return sponsorName;
        }

        public void setSponsorName(String sponsorName) {
            this.sponsorName = sponsorName;
        }

        public DisplayMode getSponsorDisplayMode() {
            return sponsorDisplayMode;
        }

        public void setSponsorDisplayMode(DisplayMode sponsorDisplayMode) {
            this.sponsorDisplayMode = sponsorDisplayMode;
        }

        public boolean hasSponsor() {
            return hasSponsor;
        }

        /**
         * Same as isExhausted; parse uses it to leave exhausted items out of the availability
         * counts.
         */
        public boolean isStopped() {
            return exhausted;
        }

        public int getClaimId() {
            return claimId;
        }

        public void setClaimId(int claimId) {
            this.claimId = claimId;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * null when the item named no content id.
         */
        public Integer getFirstContentId() {
            return contentIds.size() > 0 ? contentIds.get(0) : null;
        }

        public List<Integer> getContentIds() {
            return contentIds;
        }

        public void addContentId(Integer contentId) {
            contentIds.add(contentId);
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getStartTimeText() {
            return startTimeText;
        }

        public String getEndTimeText() {
            return endTimeText;
        }

        public void setEndTimeText(String endTimeText) {
            this.endTimeText = endTimeText;
        }

        public long getUsageLimitBytes() {
            return usageLimitBytes;
        }

        public void setUsageLimitBytes(long usageLimitBytes) {
            this.usageLimitBytes = usageLimitBytes;
        }

        public String getLocationName() {
            return locationInfo != null ? locationInfo.getName() : null;
        }

        public List<Integer> getOperatorIds() {
            return operatorIds;
        }

        public List<AppInfo> getContentApps() {
            return contentApps;
        }

        public AppInfo getFirstContentApp() {
            return contentApps.size() > 0 ? contentApps.get(0) : null;
        }

        public void addContentApp(AppInfo app) {
            contentApps.add(app);
        }

        public boolean isFeatured() {
            return featured;
        }

        public boolean isTrackingUsage() {
            return trackingUsage;
        }

        public void setTrackingUsage(boolean trackingUsage) {
            this.trackingUsage = trackingUsage;
        }

        public void setOfferStatus(OfferManager.ClaimStatus offerStatus) {
            this.offerStatus = offerStatus;
        }

        public OfferManager.ClaimStatus getOfferStatus() {
            return offerStatus;
        }

        /**
         * Sets the flag and the reason together.
         */
        public void setExhausted(UsageLimit.ExhaustReason reason, boolean exhausted) {
            this.exhausted = exhausted;
            this.exhaustReason = reason;
        }

        public boolean isExhausted() {
            return exhausted;
        }

        public UsageLimit.ExhaustReason getExhaustReason() {
            return exhaustReason;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isPartial() {
            return partial;
        }

        public void setPartial(boolean partial) {
            this.partial = partial;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public boolean isCommunicating() {
            return communicating;
        }

        public void setCommunicating(boolean communicating) {
            this.communicating = communicating;
        }

        public void setIgnored(boolean ignored) {
            this.ignored = ignored;
        }

        public List<String> getInclusionUrls() {
            return inclusionUrls;
        }

        public List<String> getExclusionUrls() {
            return exclusionUrls;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getContentIconUrls() {
            return contentIconUrls;
        }

        public void addContentIconUrl(String iconUrl) {
            contentIconUrls.add(iconUrl);
        }

        public void setTimestampMs(long timestampMs) {
            this.timestampMs = timestampMs;
        }

        public long getTimestampMs() {
            return timestampMs;
        }

        public long getRewardedTime() {
            return rewardedTime;
        }

        public long getClaimedTime() {
            return claimedTime;
        }

        public void setClaimedTime(long claimedTime) {
            this.claimedTime = claimedTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long setEndTime(long endTime) {
            this.endTime = endTime;
            return endTime;
        }

        public String getUsageAltLabel() {
            return usageAltLabel;
        }

        public void setUsageAltLabel(String usageAltLabel) {
            this.usageAltLabel = usageAltLabel;
        }

        public String getUsageShortLabel() {
            return usageShortLabel;
        }

        public void setUsageShortLabel(String usageShortLabel) {
            this.usageShortLabel = usageShortLabel;
        }

        public String getUsageLabel() {
            return usageLabel;
        }

        public void setUsageLabel(String usageLabel) {
            this.usageLabel = usageLabel;
        }

        public long getLastUsageBytes() {
            return lastUsageBytes;
        }

        /**
         * Sum of the per-app values in usageByTarget, 0 when the map is empty.
         */
        public long getTotalUsageBytes() {
            long usg = 0;
            for (Map.Entry<Integer, Long> usage : usageByTarget.entrySet()) {
                usg = usage.getValue().longValue() + usg;
            }
            return usg;
        }

        /**
         * The id must have an entry; unboxing a missing one throws.
         */
        public long getUsageForTarget(int id) {
            return usageByTarget.get(id).longValue();
        }

        public void putUsageForTarget(long totalUsage, int id) {
            usageByTarget.put(id, totalUsage);
        }

        public void setUsedBytes(long usedBytes) {
            this.usedBytes = usedBytes;
        }

        public long getUsedBytes() {
            return usedBytes;
        }

        @Override
        public Object clone() {
            Object o;
            try {
                o = super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                o = null;
            }
            return o;
        }

        /**
         * Items with an end time come before unlimited ones (-1), and earlier ends come first.
         * Example: ends 100 and 200 give -1, 100 against -1 gives -1, and two unlimited items give
         * 0.
         */
        public int compareEndTime(Content other) {
            int value = 0;
            long otherEndTime = other.getEndTime();
            long ownEndTime = this.getEndTime();
            if (ownEndTime == -1 && otherEndTime != -1) {
                value = 1;
            } else if (ownEndTime != -1 && otherEndTime == -1) {
                value = -1;
            } else if (ownEndTime != -1 && otherEndTime != -1) {
                value = ownEndTime < otherEndTime ? -1 : (ownEndTime > otherEndTime ? 1 : 0);
            }
            return value;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public String getSponsorUrl() {
            return sponsorUrl;
        }

        public void setSponsorUrl(String sponsorUrl) {
            this.sponsorUrl = sponsorUrl;
        }

        public boolean isEligible() {
            return eligible;
        }

        /**
         * A reward that the operator sponsors: its own apps (getApps) must be installed and used
         * before it pays out.
         */
        public boolean isSponsoredReward() {
            return isReward() && eligible;
        }

        /**
         * A sponsored reward that is not completed yet stays locked behind its apps.
         */
        public boolean isLocked() {
            return isSponsoredReward() && !completed;
        }

        public boolean isEarned() {
            return isReward() && completed;
        }

        /** Past its end time; -1 (unlimited) and 0 (no end time given) never expire. */
        public boolean isExpired() {
            // Uses the device clock, unlike the exhaustion check in the constructor, which uses
            // the server time.
            return endTime > 0 && System.currentTimeMillis() > endTime;
        }

        public boolean isProgressHidden() {
            // Progress is hidden until something marks usage as tracked with setUsageTracked.
            return !usageTracked;
        }

        public boolean isNonClickable() {
            return exhausted;
        }

        /**
         * An in-app offer with no product to buy.
         */
        public boolean isFreeOffer() {
            return products == null || products.isEmpty();
        }

        public boolean needsClaim() {
            return !claimed;
        }

        public boolean hasMultipleApps() {
            return targetApps != null && !targetApps.isEmpty();
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public String getExpiringOn() {
            return expiringOn;
        }

        public long getExpiringTime() {
            // Parses expiringOn on each call; a null expiringOn is passed to DateTimeUtils as is.
            return DateTimeUtils.parseTimeToMillis(expiringOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
        }

        public OfferManager.OfferClaimEvent getPurchaseState() {
            return purchaseState;
        }

        public void setPurchaseState(OfferManager.OfferClaimEvent purchaseState) {
            this.purchaseState = purchaseState;
        }
    }

    /**
     * Sorts by ascending sortOrder; equal positions compare as 0, and Collections.sort keeps their
     * input order.
     */
    static class ProductComparator implements Comparator {

        @Override
        public int compare(Object first, Object second) {
            return compareOrder((ProductInfo)first, (ProductInfo)second);
        }

        public int compareOrder(ProductInfo first,ProductInfo second) {
            int i = 0;
            if(second.sortOrder < first.sortOrder){
                i = 1;
            }else if(second.sortOrder > first.sortOrder){
                i = -1;
            }
            return i;
        }
    }

    /**
     * Plain holder filled by parseProducts; durationLabel and priceDetail stay null for NONE or an
     * unknown scale.
     */
    public static class ProductInfo implements Serializable {
        public String productId;
        public BillingPeriod unit;
        public String price;
        public String seasonalPromo;
        public int duration;
        public boolean recurring;
        public String promo;
        public String durationLabel;
        public String priceDetail;
        public int sortOrder;
        /**
         * Set when the purchased product's period has ended.
         */
        public boolean expired;
    }

    /**
     * One app or web content item from the contents array, shared by reference between
     * CatalogData.apps, categories and contents. compareTo orders by remaining, largest first.
     */
    public static class AppInfo implements Serializable, Comparable {

        /**
         * Shared empty arrays, so the String[] fields start empty rather than null.
         */
        private static final String[] NO_STRINGS = new String[0];

        private static final List<Integer> NO_INTEGERS = new ArrayList<Integer>();

        private String sponsorLabel;

        private String sponsorCode;

        private boolean installed;

        private String categoryName;

        private boolean sponsored = false;

        private boolean locked = false;

        private String[] tags = NO_STRINGS;

        private String[] packageNames = NO_STRINGS;

        private String[] signatures = NO_STRINGS;

        private String[] alternateNames = NO_STRINGS;

        private String name, iconUrl;

        private long remaining;

        private String baseUrl;

        private String backgroundUrl;

        private int id;

        private long duration;

        private String bannerUrl;

        private int channelId;

        private boolean allowStoreSignedOnly;

        private long remainingUsage;

        private String packageName;

        private boolean sponsoredInstall;

        private String installPath;

        private String signature;

        private String tagLine;

        private int categoryId;

        private boolean subscribed;

        @Override
        public int compareTo(Object obj) {
            return compareRemaining((AppInfo) obj);
        }

        /**
         * Minimal app with only name, icon and remaining set; everything else stays at its
         * default.
         */
        public AppInfo(String name, String iconUrl, long remaining) {
            this.name = name;
            this.iconUrl = iconUrl;
            this.remaining = remaining;
        }

        /**
         * contentId wins over id when both keys are present. A missing baseUrl leaves it null,
         * which the web offer check in Content treats as empty.
         */
        public AppInfo(JSONObject json, List<Integer> favoriteContentIds) {

            if (json.has("baseUrl")) {
                baseUrl = json.optString("baseUrl");
            }

            backgroundUrl = json.optString("backgroundUrl");
            if (json.has("id")) {
                id = json.optInt("id");
            }
            if (json.has("contentId")) {
                id = json.optInt("contentId");
            }
            duration = json.optLong("duration");
            bannerUrl = json.optString("bannerUrl");
            channelId = json.optInt("channelId");
            iconUrl = json.optString("iconUrl");
            name = json.optString("name");
            allowStoreSignedOnly = json.optBoolean("allowStoreSignedOnly", false);
            remainingUsage = json.optLong("remainingUsage", 0);
            packageName = json.optString("packageName");
            sponsoredInstall = json.optBoolean("sponsoredInstall", false);
            // The install path joins the URL prefix stored in AppSettings.pendingMessage, a slash,
            // the package name and .apk; parse stores that prefix before apps are built.
            if (sponsoredInstall) {
                installPath = AppSettings.pendingMessage + "/" + packageName + ".apk";
            }

            // datapass custom app specific
            if (id == 11111) {
                packageName = "com.freeway.datapass.offer";
                name = AppUtils.getStringResource(R.string.app_name_datapass);
            }
            signature = json.optString("signature");
            // tagLine stays null when the key is null or missing.
            if (!json.isNull("tagLine")) {
                tagLine = json.optString("tagLine");
            }
            if (json.has("categoryId")) {
                categoryId = json.optInt("categoryId");
            }

            // Marked subscribed when its id is in the favorites list parsed before the apps.
            for (Integer fvItemId : favoriteContentIds) {
                if (fvItemId.intValue() == id) {
                    subscribed = true;
                    break;
                }
            }
        }

        public String getInstallPath() {
            return installPath;
        }

        public String getSponsorLabel() {
            return sponsorLabel;
        }

        public String getSignature() {
            return signature;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setSponsorCode(String sponsorCode) {
            this.sponsorCode = sponsorCode;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public void setSubscribed(boolean subscribed) {
            this.subscribed = subscribed;
        }

        public boolean isSubscribed() {
            return subscribed;
        }

        public boolean isAllowStoreSignedOnly() {
            return allowStoreSignedOnly;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public boolean isSponsoredInstall() {
            return sponsoredInstall;
        }

        /**
         * Larger remaining sorts first: 10 against 5 gives -1.
         */
        public int compareRemaining(AppInfo other) {
            int i = 0;

            if (remaining > other.remaining) {
                i = -1;
            } else if (remaining < other.remaining) {
                i = 1;
            }
            return i;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static class LocationInfo implements Serializable {

        private String name;

        private int radius;

        private GeoPoint[] points;

        /**
         * Reads name and radius, and a single GeoPoint from the lat and long keys of the same
         * object.
         */
        public LocationInfo(JSONObject json) {
            name = json.optString("name");
            radius = json.optInt("radius");
            points = new GeoPoint[1];
            points[0] = new GeoPoint(json);
        }

        public int getRadius() {
            return radius;
        }

        public String getName() {
            return name;
        }

        public GeoPoint[] getPoints() {
            return points;
        }
    }

    public static class GeoPoint implements Serializable {

        private float latitude, longitude;

        /**
         * Coordinates are read as strings; an empty value leaves the coordinate at 0, and an
         * unparseable one is logged and also leaves 0.
         */
        public GeoPoint(JSONObject json) {
            String lat = json.optString("lat");
            String lng = json.optString("long");

            if (!TextUtils.isEmpty(lat)) {
                try {
                    latitude = Float.parseFloat(lat);
                } catch (NumberFormatException e) {
                    FileLogger.logError(TAG , "Invalid latitude: " + lat);
                }
            }

            if (!TextUtils.isEmpty(lng)) {
                try {
                    longitude = Float.parseFloat(lng);
                } catch (NumberFormatException e) {
                    FileLogger.logError(TAG , "Invalid longitude: " + lng);
                }
            }
        }

        public float getLatitude() {
            return latitude;
        }

        public float getLongitude() {
            return longitude;
        }
    }

    /**
     * Group of apps shown under one name. The apps are shared with CatalogData.apps, and
     * requestedContents is the one list shared by every category.
     */
    public static class Category implements Serializable, Cloneable {

        private List<AppInfo> apps = new ArrayList<AppInfo>();

        private List<RequestedContent> requestedContents;

        private String name;

        private boolean allCategory;

        private int id;

        private String iconUrl;

        private String bannerUrl;

        private String backgroundUrl;

        /**
         * All-apps category: copies every app into its own list, takes its name from resources and
         * keeps id 0.
         */
        public Category(List<AppInfo> appzList, long serverTime,
                List<RequestedContent> requestedContents) {
            this.requestedContents = requestedContents;
            apps.addAll(appzList);
            name = AppUtils.getStringResource(R.string.all_text);
        }

        /**
         * Takes every app whose categoryId equals this id and writes this category's name and
         * iconUrl (as sponsor code) onto that shared AppInfo. With two categories of the same id,
         * the later one's name ends up on the app.
         */
        public Category(JSONObject json, boolean all, List<AppInfo> appzList,
                List<RequestedContent> requestedContents) {
            this.requestedContents = requestedContents;
            this.allCategory = all;
            if (json.has("id")) {
                id = json.optInt("id");
            }
            name = json.optString("name", "");
            if (json.has("iconUrl")) {
                iconUrl = json.optString("iconUrl");
            }
            if (json.has("bannerUrl")) {
                bannerUrl = json.optString("bannerUrl");
            }
            if (json.has("backgroundUrl")) {
                backgroundUrl = json.optString("backgroundUrl");
            }
            for (AppInfo appInfo : appzList) {
                if (appInfo.categoryId == id) {
                    appInfo.setCategoryName(name);
                    appInfo.setSponsorCode(iconUrl);
                    apps.add(appInfo);
                }
            }
        }

        @Override
        public Object clone() {
            Object o;
            try {
                o = super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                o = null;
            }
            return o;
        }

        public String getName() {
            return name;
        }

        public List<AppInfo> getApps() {
            return apps;
        }

        public AppInfo[] getAppArray() {
            // A new array on each call, in list order.
            return apps.toArray(new AppInfo[apps.size()]);
        }
    }
}
