package com.meltario.freeway.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.vpn.usage.UsageRecord;
import com.meltario.vpn.usage.limit.UsageLimit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The catalogue store of the app: it owns the provider (CatalogProvider, which fetches, parses and
 * saves the catalogue), sorts the campaigns into the offer lists, publishes the catalogue state on
 * stateHolder and schedules the periodic refresh (message 900 on its handler).
 */
public class CatalogManager implements Injector.Component {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "CatalogManager");
    private static final int REFRESH_MESSAGE = 900;
    /** The content id that marks the data-pass entry. */
    private static final int DATA_PASS_ID = 11111;

    public final Observables.Value<CatalogState> stateHolder = Observables.create(Observables.Policy.NEVER);
    CatalogProvider campaignStore;
    volatile long lastSyncTime = 0;
    volatile List<Content> listedCampaigns = Collections.emptyList();
    CampaignListener eventListener;

    private final Context context;
    private PreferenceStore settings;
    private ScheduledMessenger scheduler;
    private Handler refreshHandler;
    private ScheduledFuture<?> scheduledRefresh;

    private final List<CatalogListener> catalogListeners = new CopyOnWriteArrayList<>();
    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private final List<ConfigListener> statusListeners = new CopyOnWriteArrayList<>();

    private volatile Map<OfferCategory, List<Content>> campaignLists = new EnumMap<>(OfferCategory.class);
    private volatile boolean alternateSort = false;
    private volatile boolean forceRefresh = false;
    private volatile List<CatalogData.SubscriptionRecord> operatorOffers = Collections.emptyList();
    private volatile List<Integer> blockedOperators = Collections.emptyList();

    public CatalogManager(Context context) {
        this.context = context;
    }

    /**
     * The provider is made here, not in the constructor: it looks up components that are
     * registered only once every binding of the module is in.
     */
    @Override
    public void start3() {
        settings = Injector.get(PreferenceStore.class);
        scheduler = Injector.get(ScheduledMessenger.class);
        refreshHandler = new Handler(Looper.getMainLooper(), new MessageHandlerCallback(this));
        campaignStore = new CatalogProvider(context, stateHolder, this);
        campaignStore.initialize();
    }

    // ------------------------------------------------------------ refresh

    /** Fetches the catalogue now (on the main thread, through message 900). */
    public void refreshNow() {
        refreshHandler.removeMessages(REFRESH_MESSAGE);
        refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
    }

    /** Fetches the catalogue every seconds seconds from now on. */
    public void scheduleRefresh(int seconds) {
        cancelScheduled();
        if (seconds > 0) {
            scheduledRefresh = scheduler.schedulePeriodic(refreshHandler, seconds, seconds, TimeUnit.SECONDS);
        }
    }

    public void cancelRefresh() {
        cancelScheduled();
        refreshHandler.removeMessages(REFRESH_MESSAGE);
    }

    private void cancelScheduled() {
        if (scheduledRefresh != null) {
            scheduledRefresh.cancel(false);
            scheduledRefresh = null;
        }
    }

    /**
     * A catalogue is in: the offer lists are rebuilt on the provider's executor, then the state
     * AVAILABLE is published on the provider's handler. The periodic refresh follows the stored
     * update frequency.
     */
    public void onRefreshComplete(Handler handler) {
        if (scheduledRefresh == null) {
            scheduleRefresh(settings.getInt(PreferenceKey.CONTENT_UPDATE_FREQUENCY, true));
        }
        campaignStore.executor.execute(new AdsLoadRunnable(this, null, null, null, CatalogState.AVAILABLE));
    }

    /** Rebuilds the lists from the stored campaigns and tells the screens. */
    private void rebuild(CatalogState state) {
        campaignStore.executor.execute(new AdsLoadRunnable(this, null, null, null, state));
    }

    /** Logout: stops the refresh, deletes the saved catalogue and empties the lists. */
    public void releaseCatalog() {
        cancelRefresh();
        campaignStore.clearCache();
        campaignStore.setLoaded(false);
        campaignLists = new EnumMap<>(OfferCategory.class);
        listedCampaigns = Collections.emptyList();
        lastSyncTime = 0;
    }

    /** The next fetch asks for the whole catalogue again (no If-Modified-Since). */
    public void resetCatalog() {
        settings.putString(PreferenceKey.LAST_CATALOG_UPDATE_TIME, null, true);
        campaignStore.setLoaded(false);
    }

    public void notifyNoChange() {
        stateHolder.setValue(CatalogState.NO_CHANGE);
    }

    public void notifyAvailable() {
        stateHolder.setValue(CatalogState.AVAILABLE);
    }

    public void notifyCatalogChanged() {
        rebuild(CatalogState.UI_UPDATE);
    }

    public void onSponsorshipChanged() {
        refreshCampaignStatus();
        rebuild(CatalogState.UI_UPDATE);
    }

    public void onEligibilityChanged(boolean enabled) {
        notifyStatusListeners(enabled);
        rebuild(CatalogState.UI_UPDATE);
    }

    public void reloadOffers() {
        resetCatalog();
        refreshNow();
    }

    public void refreshEligibility() {
        FreewaySdkManager sdk = Injector.get(FreewaySdkManager.class);
        sdk.refreshEligibilityStatus();
    }

    public void refreshDisplaySettings() {
        rebuild(CatalogState.UI_UPDATE);
    }

    /** Tells the status listeners whether sponsorship is on now. */
    public void refreshCampaignStatus() {
        FreewaySdkManager sdk = Injector.get(FreewaySdkManager.class);
        notifyStatusListeners(sdk.isEligibleForSponsorship());
    }

    private void notifyStatusListeners(boolean on) {
        for (ConfigListener listener : statusListeners) {
            listener.onFlag(on);
        }
    }

    public void updateOperatorFilter() {
        rebuild(CatalogState.UI_UPDATE);
    }

    /**
     * Applies getRewardStatus: each entry of "rewards" (id, status PENDING/PARTIAL/COMPLETED,
     * completedOn, rewardedOn) updates the matching reward.
     */
    public void updateRewardStatus(JSONObject data) {
        JSONArray rewards = data != null ? data.optJSONArray("rewards") : null;
        if (rewards == null) {
            return;
        }
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject item = rewards.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Content reward = findCampaign(item.optInt("id"), true, true, false);
            if (reward == null) {
                continue;
            }
            String status = item.optString("status");
            reward.setPending("PENDING".equalsIgnoreCase(status));
            reward.setPartial("PARTIAL".equalsIgnoreCase(status));
            reward.setCompleted("COMPLETED".equalsIgnoreCase(status));
            if (item.has("completedOn")) {
                reward.setCompletedOn(item.optString("completedOn"));
            }
            if (item.has("rewardedOn")) {
                reward.setRewardedOn(item.optString("rewardedOn"));
            }
        }
        rebuild(CatalogState.UI_UPDATE);
    }

    /** A claim went through: the campaign counts as purchased from claimDate on. */
    public void updateCampaignPurchase(int campaignId, int purchaseId, String claimDate) {
        Content content = findCampaign(campaignId, false, true, true);
        if (content != null) {
            content.setPurchased(true);
            content.setClaimed(true);
            content.setPurchaseId(purchaseId);
            content.setPurchasedOn(claimDate);
            content.setClaimedOn(claimDate);
            content.setClaimedTime(DateTimeUtils.parseTimeToMillis(claimDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true));
        }
        rebuild(CatalogState.UI_UPDATE);
    }

    /** A campaign made on this device (a submitted top-up) joins the catalogue until the next fetch. */
    public void addCampaign(Content content) {
        campaignStore.getCampaigns().add(content);
        rebuild(CatalogState.UI_UPDATE);
    }

    /**
     * A top-up reached a final state (COMPLETED or ERROR) or its status request failed (status
     * ""). A final state ends its pending claim and marks the top-up; the screens are told.
     */
    public void onTopupStatusChanged(int topupId, String status, String error, String timeStamp) {
        boolean completed = TopUpStatusManager.TopUpStatus.COMPLETED.name().equalsIgnoreCase(status);
        boolean failed = TopUpStatusManager.TopUpStatus.ERROR.name().equalsIgnoreCase(status);
        if (completed || failed) {
            Injector.get(PendingClaimTracker.class).removePending(false, topupId);
        }
        Content topup = findCampaign(topupId, false, true, true);
        if (topup != null && completed) {
            topup.setCompleted(true);
            topup.setCompletedOn(timeStamp);
        }
        FileLogger.logInfo(TAG, "Top-up " + topupId + " status " + status + " " + error);
        rebuild(CatalogState.UI_UPDATE);
    }

    /** The ids of the rewards that are claimed and not yet rewarded, comma separated. */
    public String getActiveSponsoredIds() {
        StringBuilder ids = new StringBuilder();
        for (Content c : getAllCampaigns()) {
            if (c.isReward() && !c.isCompleted() && (c.isClaimed() || c.isPending() || c.isPartial())) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(c.getId());
            }
        }
        return ids.toString();
    }

    /** The server time runs on between catalogue fetches: the poll timer adds its interval. */
    public void advanceServerTime(int millis) {
        long serverTime = settings.getLong(PreferenceKey.CURRENT_SERVER_TIME, true);
        if (serverTime > 0) {
            settings.putLong(PreferenceKey.CURRENT_SERVER_TIME, serverTime + millis, true);
        }
    }

    /** The title of the running campaign of the app, for the sponsored toast; else the app name. */
    public String getCampaignDescription(String packageName) {
        Content content = buildCampaignIndex().byPackage.get(packageName);
        if (content != null && content.getTitle() != null && !content.getTitle().isEmpty()) {
            return content.getTitle();
        }
        AppInfo app = findAppByName(packageName);
        return app != null ? app.getName() : packageName;
    }

    // ------------------------------------------------------------ called by the provider

    void setAlternateSort(boolean alternateSort) {
        this.alternateSort = alternateSort;
    }

    void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    void setOperatorOffers(List<CatalogData.SubscriptionRecord> offers) {
        this.operatorOffers = offers != null ? offers : Collections.<CatalogData.SubscriptionRecord>emptyList();
    }

    void setBlockedOperators(List<Integer> operators) {
        this.blockedOperators = operators != null ? operators : Collections.<Integer>emptyList();
    }

    /** After each fetch: fromNetwork is false when the fetch failed. */
    void refreshListeners(boolean fromNetwork) {
        for (CatalogListener listener : catalogListeners) {
            listener.onCatalogChanged(fromNetwork);
        }
    }

    // ------------------------------------------------------------ listeners

    public void addCatalogListener(CatalogListener listener) {
        if (!catalogListeners.contains(listener)) {
            catalogListeners.add(listener);
        }
    }

    public void removeCatalogListener(CatalogListener listener) {
        catalogListeners.remove(listener);
    }

    public void addProgressListener(ProgressListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public void addStatusListener(ConfigListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void removeStatusListener(ConfigListener listener) {
        statusListeners.remove(listener);
    }

    public void setCampaignListener(CampaignListener listener) {
        this.eventListener = listener;
    }

    // ------------------------------------------------------------ the offer lists

    private long now() {
        long serverTime = 0;
        try {
            serverTime = campaignStore.getServerTime();
        } catch (NumberFormatException e) {
            serverTime = 0;
        }
        return serverTime > 0 ? serverTime : System.currentTimeMillis();
    }

    private static boolean isEnded(Content c, long now) {
        return c.getEndTime() > 0 && c.getEndTime() <= now;
    }

    private static boolean isActive(Content c, long now) {
        return (c.isClaimed() || c.isPurchased() || (c.isReward() && (c.isPending() || c.isPartial())))
                && !c.isCompleted() && !c.isExhausted() && !isEnded(c, now);
    }

    private static boolean isHistory(Content c, long now) {
        return c.isCompleted() || ((c.isClaimed() || c.isPurchased()) && (c.isExhausted() || isEnded(c, now)));
    }

    /**
     * Sorts every stored campaign into the offer lists. placement, when given, keeps only the
     * campaigns whose title or location name contains it. The progress listeners hear the usage
     * percentage of every active campaign with a data limit, and of each one whose data ran out.
     */
    void buildCampaignLists(String requestUrl, String placement, OfferCategory only) {
        long now = now();
        Map<OfferCategory, List<Content>> lists = new EnumMap<>(OfferCategory.class);
        for (OfferCategory category : OfferCategory.values()) {
            lists.put(category, new ArrayList<Content>());
        }
        List<Content> listed = new ArrayList<>();
        List<Content> all = new ArrayList<>(campaignStore.getCampaigns());
        for (Content c : all) {
            // A top-up is no offer: its screen finds it in the store; the offer lists leave it out.
            if (c.isTopup() || placement != null && !matchesPlacement(c, placement)) {
                continue;
            }
            if (isHistory(c, now)) {
                lists.get(OfferCategory.HISTORY).add(c);
                continue;
            }
            if (!isCampaignVisible(c) || isEnded(c, now)) {
                continue;
            }
            listed.add(c);
            if (c.getStartTime() > now) {
                lists.get(OfferCategory.UPCOMMING).add(c);
                continue;
            }
            if (isActive(c, now)) {
                lists.get(OfferCategory.ACTIVE).add(c);
            } else {
                lists.get(OfferCategory.CURRENT).add(c);
            }
            if (c.isFeatured()) {
                lists.get(OfferCategory.FEATURED).add(c);
            }
            if (hasFavourite(c)) {
                lists.get(OfferCategory.MYFAV).add(c);
            }
            if (c.getLocationInfo() != null) {
                lists.get(OfferCategory.NEAR_ME).add(c);
            }
            if (c.isInAppOffer()) {
                lists.get(OfferCategory.DATA_PACKS).add(c);
            }
            if (c.isWebOffer()) {
                lists.get(OfferCategory.EXPLORE).add(c);
            }
        }
        if (alternateSort) {
            for (List<Content> list : lists.values()) {
                Collections.sort(list);
            }
        }
        campaignLists = lists;
        listedCampaigns = listed;
        lastSyncTime = System.currentTimeMillis();
        List<Content> running = new ArrayList<>(lists.get(OfferCategory.ACTIVE));
        // A campaign whose data ran out is told too (at 100 %), for the used-up notices.
        for (Content c : lists.get(OfferCategory.HISTORY)) {
            if (c.isExhausted() && c.getExhaustReason() == UsageLimit.ExhaustReason.DATA) {
                running.add(c);
            }
        }
        for (Content c : running) {
            long limit = c.getUsageLimitBytes();
            if (limit > 0) {
                int percent = (int) Math.min(100L, c.getUsedBytes() * 100L / limit);
                for (ProgressListener listener : progressListeners) {
                    listener.onProgress(c, percent);
                }
            }
        }
        FileLogger.logInfo(TAG, "Campaign lists built: " + listed.size() + " listed of " + all.size());
    }

    private static boolean matchesPlacement(Content c, String placement) {
        String p = placement.toLowerCase();
        if ((c.getTitle() != null && c.getTitle().toLowerCase().contains(p))
                || (c.getProductName() != null && c.getProductName().toLowerCase().contains(p))
                || (c.getLocationName() != null && c.getLocationName().toLowerCase().contains(p))) {
            return true;
        }
        // An offer is also found by the name of an app it is for.
        for (AppInfo app : c.getContentApps()) {
            if (app.getName() != null && app.getName().toLowerCase().contains(p)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasFavourite(Content c) {
        for (AppInfo app : c.getContentApps()) {
            if (app.isSubscribed()) {
                return true;
            }
        }
        return false;
    }

    public List<Content> getCampaignsByIndex(OfferCategory category) {
        List<Content> list = campaignLists.get(category);
        return list != null ? new ArrayList<>(list) : new ArrayList<Content>();
    }

    public List<Content> getReadyCampaigns() {
        return getCampaignsByIndex(OfferCategory.CURRENT);
    }

    public List<Content> getAllCampaigns() {
        return new ArrayList<>(campaignStore.getCampaigns());
    }

    /** The listed campaigns whose usage is tracked. */
    public List<Content> getUsageCampaigns() {
        List<Content> result = new ArrayList<>();
        for (Content c : getCampaignsByIndex(OfferCategory.ACTIVE)) {
            if (c.isTrackingUsage() || c.isUsageTracked()) {
                result.add(c);
            }
        }
        return result;
    }

    /** The active data pass, or null. */
    public Content getCurrentCampaign() {
        for (Content c : getCampaignsByIndex(OfferCategory.ACTIVE)) {
            if (c.getApps() != null && !c.getApps().isEmpty() && c.getApps().get(0).getId() == DATA_PASS_ID) {
                return c;
            }
        }
        return null;
    }

    public List<Integer> getCampaignIds() {
        List<Integer> ids = new ArrayList<>();
        for (Content c : listedCampaigns) {
            ids.add(c.getId());
        }
        return ids;
    }

    /** The content ids of the campaigns that have used data. */
    public List<Integer> getCampaignIdsWithData() {
        List<Integer> ids = new ArrayList<>();
        for (Content c : getAllCampaigns()) {
            if (c.getUsedBytes() > 0 || c.getTotalUsageBytes() > 0) {
                ids.addAll(c.getContentIds());
            }
        }
        return ids;
    }

    /** The package names of the active campaigns. */
    public Set<String> getCampaignKeys() {
        Set<String> keys = new HashSet<>();
        for (Content c : getCampaignsByIndex(OfferCategory.ACTIVE)) {
            for (AppInfo app : c.getContentApps()) {
                if (app.getPackageName() != null) {
                    keys.add(app.getPackageName());
                }
            }
        }
        return keys;
    }

    public boolean hasCampaignWithKey(String packageName) {
        return packageName != null && getCampaignKeys().contains(packageName);
    }

    /** The in-app offers by campaign id. */
    public Map<Integer, Content> getInAppCampaignsByKey() {
        Map<Integer, Content> map = new HashMap<>();
        for (Content c : getAllCampaigns()) {
            if (c.isInAppOffer()) {
                map.put(c.getId(), c);
            }
        }
        return map;
    }

    /** The same app in every campaign that holds it, each app once (campaigns share one app's entry). */
    public List<AppInfo> getAlternateApps(AppInfo app) {
        List<AppInfo> apps = new ArrayList<>();
        if (app == null) {
            return apps;
        }
        for (Content c : getAllCampaigns()) {
            for (AppInfo other : c.getContentApps()) {
                if (other.getPackageName() != null && other.getPackageName().equals(app.getPackageName()) && !apps.contains(other)) {
                    apps.add(other);
                }
            }
        }
        if (apps.isEmpty()) {
            apps.add(app);
        }
        return apps;
    }

    public List<Integer> getBlockedOperators() {
        return new ArrayList<>(blockedOperators);
    }

    /** The current catalogue operator is among the blocked ones. */
    public boolean isBlockedByOperator() {
        int operatorId = settings.getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true);
        return blockedOperators.contains(operatorId);
    }

    public Content findCampaign(int id, boolean isReward, boolean includeHistory, boolean anyType) {
        long now = now();
        for (Content c : getAllCampaigns()) {
            if (c.getId() == id && (anyType || c.isReward() == isReward)
                    && (includeHistory || anyType || !isHistory(c, now))) {
                return c;
            }
        }
        return null;
    }

    public Content findCampaignById(int id, boolean isReward, boolean includeHistory) {
        return findCampaign(id, isReward, true, false);
    }

    public Content findCampaignByIdAny(int id) {
        return findCampaign(id, false, true, true);
    }

    public AppInfo findAppByName(String packageName) {
        for (Content c : getAllCampaigns()) {
            for (AppInfo app : c.getContentApps()) {
                if (packageName != null && packageName.equals(app.getPackageName())) {
                    return app;
                }
            }
        }
        return null;
    }

    public int getCompletedCount() {
        int count = 0;
        for (Content c : getCampaignsByIndex(OfferCategory.HISTORY)) {
            if (c.isReward() && c.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    public int getStillAvailableCount() {
        int count = 0;
        for (Content c : getReadyCampaigns()) {
            if (c.isReward()) {
                count++;
            }
        }
        return count;
    }

    /** Bytes used by the active campaigns. */
    public long getElapsedUsage() {
        long total = 0;
        for (Content c : getCampaignsByIndex(OfferCategory.ACTIVE)) {
            total += c.getUsedBytes();
        }
        return total;
    }

    public boolean hasActiveCampaigns() {
        return !getCampaignsByIndex(OfferCategory.ACTIVE).isEmpty();
    }

    public boolean hasActiveOffer() {
        return hasActiveCampaigns();
    }

    public boolean hasPendingCampaigns() {
        for (Content c : getAllCampaigns()) {
            if (c.isPending()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUpcomingCampaigns() {
        return !getCampaignsByIndex(OfferCategory.UPCOMMING).isEmpty();
    }

    /** Hidden campaigns are never listed; locked ones only when locked campaigns are shown. */
    public boolean isCampaignVisible(Content content) {
        return content != null && !content.isHidden() && (!content.isLocked() || isLockedCampaignsShown());
    }

    public boolean isNotYetStarted(Content content) {
        return content != null && content.getStartTime() > now();
    }

    public boolean isUpcoming(Content content) {
        return getCampaignsByIndex(OfferCategory.UPCOMMING).contains(content);
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    /** An in-app offer is bought and running. */
    public boolean isInAppAvailable() {
        for (Content c : getCampaignsByIndex(OfferCategory.ACTIVE)) {
            if (c.isInAppOffer()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSubscriptionActive() {
        return isInAppAvailable();
    }

    public boolean isLockedCampaignsShown() {
        return settings.getBoolean(PreferenceKey.SHOW_ALL_REWARDS, true);
    }

    /** A sponsored (non-reward) app offer is running. */
    public boolean isSponsoredAppsVisible() {
        for (Content c : getCampaignsByIndex(OfferCategory.ACTIVE)) {
            if (!c.isReward() && !c.getContentApps().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSponsoredDatapassActive() {
        return settings.getBoolean(PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, true) && getCurrentCampaign() != null;
    }

    /** Without the eligibility-logic types from the server, the old eligibility rules apply. */
    public boolean shouldUseLegacyEligibility() {
        return !settings.getBoolean(PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true);
    }

    public boolean isCatalogReady() {
        return stateHolder.getValue() == CatalogState.AVAILABLE;
    }

    public boolean hasCampaignStoreData() {
        return campaignStore.hasCampaigns();
    }

    /** The VPN and usage maps of the running campaigns. */
    public CampaignIndex buildCampaignIndex() {
        CampaignIndex index = new CampaignIndex();
        for (Content c : getCampaignsByIndex(OfferCategory.ACTIVE)) {
            index.inAppByCampaign.put(c.getId(), c.isInAppOffer());
            index.campaignIdByCampaign.put(c.getId(), c.getPurchaseId());
            for (AppInfo app : c.getContentApps()) {
                String pkg = app.getPackageName();
                index.campaignIdByRef.put(app.getId(), c.getId());
                index.packageByRef.put(app.getId(), app);
                index.campaignApps.put(app.getId(), app);
                if (pkg == null) {
                    continue;
                }
                index.keyByRef.put(app.getId(), pkg);
                index.byPackage.put(pkg, c);
                index.usageByKey.put(pkg, new UsageRecord(app.getId(), c.getId(), c.getStartTime(),
                        c.getEndTime(), c.getUsageLimitBytes()));
                index.rewardInfoByKey.put(pkg, new RewardInfo(c.getId(), app.getId(), c.isInAppOffer(), c.getPurchaseId()));
            }
        }
        return index;
    }

    /** The finished campaigns by package, leaving out the packages of usages (the running ones). */
    public Map<String, RewardInfo> buildUsageMap(Map<String, ?> usages) {
        Map<String, RewardInfo> result = new HashMap<>();
        for (Content c : getCampaignsByIndex(OfferCategory.HISTORY)) {
            for (AppInfo app : c.getContentApps()) {
                String pkg = app.getPackageName();
                if (pkg != null && (usages == null || !usages.containsKey(pkg))) {
                    result.put(pkg, new RewardInfo(c.getId(), app.getId(), c.isInAppOffer(), c.getPurchaseId()));
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------ types

    public enum CatalogState {
        AVAILABLE, NOT_AVAILABLE, NO_CHANGE, UI_UPDATE;

        private CatalogError error;

        public void setError(CatalogError error) {
            this.error = error;
        }

        public CatalogError getError() {
            return error;
        }
    }

    public enum CatalogError {
        FILE_LOAD_FAILED, NETWORK_FETCH_FAILED, NOT_INITIATED, NO_LOCATION
    }

    /** Told after every fetch; fromNetwork is false when it failed. */
    public interface CatalogListener {
        void onCatalogChanged(boolean fromNetwork);
    }

    /** Told the usage percentage of each running campaign with a data limit. */
    public interface ProgressListener {
        void onProgress(Content content, int percentUsed);
    }

    /** Told when the offer lists of a placement are ready. */
    public interface CampaignListener {
        void onCampaignsLoaded(String placement);
    }

    /** The running campaigns keyed the ways the VPN and the usage trackers need them. */
    public static class CampaignIndex {
        public final Map<String, UsageRecord> usageByKey = new HashMap<>();
        public final Map<Integer, Integer> campaignIdByRef = new HashMap<>();
        public final Map<Integer, Boolean> inAppByCampaign = new HashMap<>();
        public final Map<Integer, Integer> campaignIdByCampaign = new HashMap<>();
        public final Map<Integer, String> keyByRef = new HashMap<>();
        public final Map<Integer, AppInfo> packageByRef = new HashMap<>();
        public final Map<Integer, AppInfo> campaignApps = new HashMap<>();
        public final Map<String, RewardInfo> rewardInfoByKey = new HashMap<>();
        public final Map<String, Content> byPackage = new HashMap<>();
    }

    /** One campaign of an app, as the usage statistics record it. */
    public static class RewardInfo {
        public final int campaignId;
        public final int appId;
        public final boolean inApp;
        /** The purchase id of an in-app offer. */
        public final int sortOrder;

        public RewardInfo(int campaignId, int appId, boolean inApp, int sortOrder) {
            this.campaignId = campaignId;
            this.appId = appId;
            this.inApp = inApp;
            this.sortOrder = sortOrder;
        }
    }
}
