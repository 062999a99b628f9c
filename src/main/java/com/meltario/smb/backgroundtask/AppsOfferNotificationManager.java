/*
 * Watches sponsored offers and data use and posts Android notifications about them. Offers from
 * CatalogManager are reduced to OfferInfo records and compared with the last stored set. Offers
 * missing from that set are queued in newOffers, and checkOffers, called directly or through
 * runInBackground, posts at most one queued offer per run and only when six hours have passed
 * since the last one. Separately, CatalogManager calls onProgress with usage percentages, and a
 * data-limit notification is posted when the selected threshold is reached, unless a
 * HandledCampaign record shows one was already posted for that campaign at that threshold or
 * higher. Every list is persisted as JSON text in PreferenceStore, so start3 must run first to
 * fetch the injected services and reload the lists.
 */
package com.meltario.smb.backgroundtask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.NotificationThreshold;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Injector.Component supplies the start3 hook and CatalogManager.ProgressListener the onProgress
 * usage callback; both paths share settings, offerService and the persisted lists.
 */
public class AppsOfferNotificationManager implements Injector.Component, CatalogManager.ProgressListener {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "AppsOfferNotificationManager");
    /**
     * Injected in start3 and null until then, so every method that reads or writes preferences
     * needs start3 to have run.
     */
    private PreferenceStore settings;
    private CatalogManager offerService;
    /**
     * Data-limit notifications already shown, reloaded in start3 and appended to by
     * showDataLimitNotification; wasNotificationShown searches it.
     */
    private List<HandledCampaign> handledCampaigns;

    /**
     * JSON field names used by loadHandledCampaigns and saveHandledCampaigns for each
     * HandledCampaign record.
     */
    private final String campaignIdKey = "campaignId";
    private final String notificationPercentageKey = "notificationPercentage";

    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd, ''yy");

    private final int oneHourMillis = 60 * 60 * 1000;
    private final int oneDayMillis = 864210;
    /**
     * Minimum gap between offer notifications, applied as 6 times oneHourMillis, that is
     * 21,600,000 ms, in isNotificationDue.
     */
    private final long notificationIntervalHours = 6l;
    private List<OfferInfo> newOfferList = new ArrayList<>();
    private List<OfferInfo> currentOfferList = new ArrayList<>();

    /**
     * Offers found to be new but not yet announced; checkOffers takes one at a time from here, and
     * start3 assigns the persisted list to this field.
     */
    private List<OfferInfo> newOffers = Collections.synchronizedList(newOfferList);
    /**
     * Id-and-type records of every offer seen in the last evaluation, the baseline that
     * isOfferChanged and matchesCurrentOffers compare against.
     */
    private List<OfferInfo> currentOffers = Collections.synchronizedList(currentOfferList);

    /**
     * One worker thread, so OfferCheckTask runs submitted by runInBackground execute one after
     * another and never overlap each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    
    /**
     * Content ids that have had data use, merged in syncUsedContentIds and persisted as the list's
     * toString text; isContentUsed reads it to set OfferInfo.isAppUsed.
     */
    private List<Integer> usedContentIds = new ArrayList<Integer>();
    /**
     * Selects which offers findNotifiableOffer accepts; it starts as BOTH.
     */
    private NotificationMode notificationMode = NotificationMode.BOTH;
    /**
     * Fields persisted for each queued offer; they cover every value that findNotifiableOffer and
     * buildNotificationTexts read back.
     */
    private String[] newOfferKeys = { "offerId", "contentId", "offerAppName", "isCampaign", "dataBytes", "isAppUsed" };
    /**
     * Only id and type are persisted for the baseline, because the comparison probes fill every
     * other field with the same values the no-argument OfferInfo constructor gives.
     */
    private String[] currentOfferKeys = { "offerId", "isCampaign" };
    /**
     * Format strings taking the threshold percentage and an app name, read once from resources in
     * the constructor for buildDataLimitMessage.
     */
    private final String dataExhaustMessage;
    private final String dataThresholdMessage;
    private Context context;
	/**
     * Types of offers that are handled.
     */
    public enum NotificationMode
    {
        /** The campaign. */
        CAMPAIGN,
        /** The reward. */
        REWARD,
        /** The both. */
        BOTH
    }

    /**
     * Only stores the context and reads the two message formats; services and persisted lists are
     * loaded later in start3.
     */
    public AppsOfferNotificationManager(Context context) {
    	this.context = context;
    	
        dataExhaustMessage = this.context.getResources().getString(R.string.data_exhaust_message);
        dataThresholdMessage = this.context.getResources().getString(R.string.data_threshold_message);
    }

    /**
     * To store offers of each kind.
     */
    public static enum OfferListType {

        NEW_OFFER, CURRENT_OFFER;
    }

    /**
     * Maps a list type to the preference key that holds its JSON; the default branch returns null
     * and cannot be reached with the two enum values.
     */
    private PreferenceKey settingKeyFor(OfferListType type) {
        PreferenceKey key = null;
        switch (type) {
            case NEW_OFFER:
                key = PreferenceKey.NEW_OFFER_DATA_JSON;
                break;
            case CURRENT_OFFER:
                key = PreferenceKey.CURRENT_OFFER_DATA_JSON;
                break;

            default:
                break;
        }

        return key;
    }

    /**
     * Writes each offer as a JSON object with only the given keys, all values as strings, under
     * the preference for the list type. A null or empty list writes nothing and leaves the old
     * stored value, which is why clearNewOffers stores an empty string instead. A JSONException
     * drops only that one offer.
     */
    public void saveOffers(String[] keys, List<OfferInfo> offers, OfferListType type) {
        if (offers != null && offers.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = null;
            for (OfferInfo offerInfo : offers) {
                jsonObject = new JSONObject();
                try {
                    for (String key : keys) {
                        jsonObject.put(key, offerInfo.getValue(key));
                    }
                    jsonArray.put(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            settings.putString(settingKeyFor(type), jsonArray.toString(), true);
        }
    }

    /**
     * Rebuilds offers from the stored JSON array, starting each from the no-argument OfferInfo
     * defaults and overwriting only the listed keys. A key missing from an object becomes an empty
     * string through optString, entries that are not objects are skipped, and an empty preference
     * or unparsable JSON yields an empty list.
     */
    private List<OfferInfo> loadOffers(String[] keys, OfferListType type) {

        List<OfferInfo> offers = new ArrayList<>();
        OfferInfo offerInfo = null;

        String offerJsonString = settings.getString(settingKeyFor(type), true);

        if (!TextUtils.isEmpty(offerJsonString)) {

            try {
                JSONArray offerJsonArray = new JSONArray(offerJsonString);

                if (offerJsonArray.length() > 0) {
                    for (int i = 0; i < offerJsonArray.length(); i++)
                    {
                        JSONObject jsonObject = offerJsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            offerInfo = new OfferInfo();

                            for (String key : keys) {
                                offerInfo.setValue(key, jsonObject.optString(key));
                            }

                            offers.add(offerInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return offers;
    }

    /**
     * Fetches the injected services, registers for usage progress, then restores every persisted
     * list. It must run before checkOffers or onProgress, which read settings and offerService
     * without null checks.
     */
    @Override
	public void start3() {
    	settings = Injector.get(PreferenceStore.class);
    	offerService = Injector.get(CatalogManager.class);

        offerService.addProgressListener(this);
        // Must follow the settings assignment, since loadHandledCampaigns returns an empty list
        // while settings is null.
        handledCampaigns = loadHandledCampaigns();

        newOffers = loadOffers(newOfferKeys, OfferListType.NEW_OFFER);
        currentOffers = loadOffers(currentOfferKeys, OfferListType.CURRENT_OFFER);
        usedContentIds = AppUtils.parseIntegerList(settings.getString(PreferenceKey.USED_CONTENT_ID_LIST, true));
    }

    /**
     * Gets the offers provided by the offer service.
     * 
     * @return the service offers
     */
    private List<Content> getServiceOffers() {
        return offerService.getAllCampaigns();
    }

    /**
     * Gets the used content ids.
     * 
     * @return the used content ids
     */
    private List<Integer> getUsedContentIds()
    {
        return offerService.getCampaignIdsWithData();
    }

    /**
     * Adds each content id the catalog reports as having data that is not yet in usedContentIds,
     * and persists the list only when something was added; ids are never removed here and an id
     * already present is not added again.
     */
    private void syncUsedContentIds() {

        List<Integer> tempUsedContentIds = getUsedContentIds();
        boolean modified = false;

        if (tempUsedContentIds != null && tempUsedContentIds.size() > 0) {
            for (Integer tempContentId : tempUsedContentIds) {

                // if content id not currently available then store it
                if (!usedContentIds.contains(tempContentId)) {

                    usedContentIds.add(tempContentId);
                    modified = true;
                }
            }
        }

        if (modified) {
            if (usedContentIds != null && usedContentIds.size() > 0) {
                settings.putString(PreferenceKey.USED_CONTENT_ID_LIST, usedContentIds.toString(), true);
            }
        }
    }

    /**
     * Turns the service offers into baseline probes and queues those missing from the previous
     * baseline, filling in first content id, app name, data amount and whether that content was
     * used. The baseline is then replaced by probes for all service offers and saved, while
     * newOffers is saved only when something was queued. With an empty old baseline isOfferChanged
     * is false for all, so the first evaluation only records a baseline and queues nothing.
     */
    private void evaluateOffers(List<Content> offers) {
        if (offers != null && offers.size() > 0) {
            boolean newOfferFound = false;
            OfferInfo offerInfo = null;
            List<OfferInfo> tempOffersList = new ArrayList<>();

            int contentId = 0;
            String appName = "";
            long dataBytes = -1;
            boolean isAppUsed = false;

            for (Content content : offers) {
                if (content != null) {
                    int id = content.getId();
                    boolean isCampaign = !content.isReward();

                    // create empty info used to comparison
                    offerInfo = new OfferInfo(id, -1, "", isCampaign, -1L, false);
                    tempOffersList.add(offerInfo);

                    if (isOfferChanged(offerInfo)) {
                        contentId = content.getFirstContentId();
                        appName = content.getFirstContentApp().getName();

                        if (isCampaign) {
                            // A campaign limit of -1 is later shown as the unlimited string by
                            // buildNotificationTexts.
                            dataBytes = content.getUsageLimitBytes();
                        }
                        else {
                            // Rewards are converted from amount to bytes: amount divided by the
                            // stored DATA_RATE gives megabytes, then times bytesPerMegabyte,
                            // truncated to long. Example: reward 10 at rate 2 gives 5 times
                            // bytesPerMegabyte. DATA_RATE must hold a number, or
                            // Double.parseDouble throws.
                            dataBytes =
                                    ((long) (content.getRewardAmount() / Double.parseDouble(settings.getString(
                                            PreferenceKey.DATA_RATE, true)) * DataUnitConverter.bytesPerMegabyte()));
                        }

                        isAppUsed = isContentUsed(contentId);
                        offerInfo = new OfferInfo(id, contentId, appName, isCampaign, dataBytes, isAppUsed);
                        newOffers.add(offerInfo);

                        newOfferFound = true;
                    }
                }
            }

            // The old baseline list is emptied and the field then points to tempOffersList, which
            // holds a probe for every non-null service offer, not just the new ones.
            currentOffers.clear();
            currentOffers = tempOffersList;

            saveOffers(currentOfferKeys, currentOffers, OfferListType.CURRENT_OFFER);

            if (newOfferFound) {
                saveOffers(newOfferKeys, newOffers, OfferListType.NEW_OFFER);
            }
        }
    }

    /**
     * Checks whether the content id is in the list of used content ids.
     * 
     * @param contentId
     * @return
     */
    private boolean isContentUsed(Integer contentId) {
        return usedContentIds != null && usedContentIds.size() > 0 && usedContentIds.contains(contentId);
    }

    /**
     * Empties the queue in memory and stores an empty string, which loadOffers reads as no offers;
     * saveOffers cannot do this because it skips empty lists.
     */
    public void clearNewOffers() {
        if (newOffers != null) {
            newOffers.clear();
        }

        settings.putString(settingKeyFor(OfferListType.NEW_OFFER), "", true);
    }

    /**
     * Checks whether the offer is missing from the non-empty current offers.
     * 
     * @param offer
     *            the offer
     * @return true, if the offer is new
     */
    private boolean isOfferChanged(OfferInfo offer) {
        // Membership uses OfferInfo.equals across all six string fields, so the probe's fixed
        // defaults are what make id and type the only deciding values.
        return currentOffers != null && currentOffers.size() > 0 && !currentOffers.contains(offer);
    }

    /**
     * Compares the given offers with the current offers.
     * 
     * @param offers
     *            the offers
     * @return true, if the offers differ from the current offers
     */
    private boolean matchesCurrentOffers(List<Content> offers) {
        if (offers != null && offers.size() > 0) {
            if (offers.size() != currentOffers.size()) {
                return true;
            }
            else {
                int id = -1;
                boolean isCampaign = false;
                OfferInfo offer = null;
                for (Content campaign : offers) {
                    id = campaign.getId();
                    isCampaign = !campaign.isReward();

                    // create empty info used to comparison
                    offer = new OfferInfo(id, -1, "", isCampaign, -1L, false);
                    if (!currentOffers.contains(offer)) {
                        return true;
                    }
                }
            }
        }
        else {
            return false;
        }

        return false;
    }

    /**
     * Scans newOffers in order and returns the index of the first one the current notificationMode
     * allows, or -1. Campaign offers need SHOW_NOTIFICATION_FOR_NEW_OFFER on or their content to
     * have been used; reward offers always pass in REWARD and BOTH. Example: mode BOTH, flag off,
     * queue of an unused campaign then a reward gives 1.
     */
    private int findNotifiableOffer() {
        int campaignIndex = -1;

        OfferInfo offer = null;

        if (newOffers != null && newOffers.size() > 0)
        {
            boolean isForceEnabled = settings.getBoolean(PreferenceKey.SHOW_NOTIFICATION_FOR_NEW_OFFER, true);
            boolean shouldNotify = false;
            for (int i = 0; i < newOffers.size(); i++) {
                offer = newOffers.get(i);

                if (offer != null) {

                    switch (notificationMode) {
                        case CAMPAIGN:
                            if (offer.isCampaign()) {
                                if (isForceEnabled) {
                                    shouldNotify = true;
                                } else {
                                    shouldNotify = offer.isAppUsed();
                                }
                            }
                            break;
                        case REWARD:
                            if (!offer.isCampaign()) {
                                shouldNotify = true;
                            }
                            break;
                        case BOTH:
                            if (offer.isCampaign()) {
                                if (isForceEnabled) {
                                    shouldNotify = true;
                                } else {
                                    shouldNotify = offer.isAppUsed();
                                }
                            } else {
                                shouldNotify = true;
                            }
                            break;
                    }
                }

                // shouldNotify is not reset per offer, but the loop stops at the first true, so a
                // true never carries over to a later index.
                if (shouldNotify) {
                    campaignIndex = i;
                    break;
                }
            }
        }

        return campaignIndex;
    }

    /**
     * Run in background.
     */
    public void runInBackground() {
        // Queues one checkOffers run on the single worker thread and returns at once.
        executor.submit(new OfferCheckTask(this));
    }

    /**
     * Check offers.
     */
    public void checkOffers()
    {
        // Syncing used ids first lets offers evaluated in this run get a current isAppUsed flag.
        syncUsedContentIds();
        List<Content> offers = null;

        offers = getServiceOffers();

        // re-evaluate when the service offers differ from the current offers
        if (matchesCurrentOffers(offers)) {
            evaluateOffers(offers);
        }

        /* Notification Logic starts here */
        if (isNotificationDue()) {
            // Find NOTIFIABLE OFFER, if any
            int offerIndex = findNotifiableOffer();

            if (offerIndex > -1 && offerIndex < newOffers.size()) {
                OfferInfo offerInfo = newOffers.get(offerIndex);

                // if found, remove it from the new offers
                newOffers.remove(offerIndex);
                // The texts hold header, message, offer id and campaign flag at indexes 0 to 3;
                // the last two become the campaignId extra and, negated, the isReward extra.
                List<String> notificationText = buildNotificationTexts(offerInfo);

                Notification notification = buildNotification(
                    context,
                    "com.meltario.sponsered.open.launcher.activity_freeway_2.0.roamfree",
                    notificationText.get(0),
                    notificationText.get(1),
                    notificationText.get(2),
                    notificationText.get(3),
                    AppUtils.getAppIconResId());

                // Offer notifications use offer id plus 1000 and data-limit ones content id plus
                // 100; posting again with an id in use replaces the earlier notification.
                showNotification(notification, offerInfo.getOfferId() + 1000);
                settings.putLong(PreferenceKey.LAST_NOTIFICATION_SHOWN_TIME, System.currentTimeMillis(), true);
                // An emptied queue must be cleared explicitly, because saveOffers skips empty
                // lists and would leave the removed offer stored.
                if (newOffers.isEmpty()) {
                    clearNewOffers();
                } else {
                    saveOffers(newOfferKeys, newOffers, OfferListType.NEW_OFFER);
                }

                // Log event
                MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(offerInfo.getOfferId()));
                metricsTracker.trackEventWithProperties(MetricsTracker.EventType.CAMPAIGN_AVAILABLE_NOTIFICATION, properties);
            }
        }
    }

    /**
     * Checks if is notification due.
     * 
     * @return true, if is notification due
     */
    private boolean isNotificationDue()
    {

        boolean result = false;
        long lastNotificationShownTime = settings.getLong(PreferenceKey.LAST_NOTIFICATION_SHOWN_TIME, true);

        long currentTime = System.currentTimeMillis();

        // no notification has been shown yet
        if (lastNotificationShownTime == 0)
        {
            lastNotificationShownTime = currentTime;
            result = true;
        }
        else
        {
            // Example: last shown at time T, the next is due at T + 6 × 3,600,000 = T + 21,600,000
            // ms; the product is computed as a long because notificationIntervalHours is a long.
            long dueTime = lastNotificationShownTime + (notificationIntervalHours * oneHourMillis);
            if (currentTime >= dueTime)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds the header, message, offer id and campaign flag of the notification.
     * 
     * @param offerInfo
     *            the offer info
     * @return the texts
     */
    private List<String> buildNotificationTexts(OfferInfo offerInfo) {
        // A null offer yields an empty list, while checkOffers reads entries 0 to 3, so it must
        // receive a non-null offer.
        List<String> messages = new ArrayList<>();

        if (offerInfo != null)
        {
            String header = "";
            String message = "";

            String dataAmount = "";
            // -1 bytes, the default and the value for an unlimited campaign, is shown as the
            // unlimited string rather than as a size.
            if (offerInfo.getDataBytes() == -1) {
                dataAmount = AppUtils.getStringResource(R.string.unlimited);
            }
            else {
                dataAmount =
                    DataUnitConverter.toReadableSize(offerInfo.getDataBytes(), null, true, false, CaseFormatter.CaseMode.NO_FORMATTING).getValue();
            }
            
            // The header format receives the readable data amount and the message format the
            // offer's app name.
            header = String.format(context.getResources().getString(R.string.offer_notification_header_text), dataAmount);
            message = String.format(context.getResources().getString(R.string.offer_notification_message_text), offerInfo.getOfferAppName());

            String id = String.valueOf(offerInfo.getOfferId());
            String rewardOrCampaign = String.valueOf(offerInfo.isCampaign());

            messages.add(header);
            messages.add(message);
            messages.add(id);
            messages.add(rewardOrCampaign);
         }

        return messages;
    }

    /**
     * Restores HandledCampaign records from JSON; a missing campaignId reads as 0 through optInt.
     * getJSONObject and getInt throw on a malformed entry, which ends the loop, but records read
     * before it are still returned.
     */
    private List<HandledCampaign> loadHandledCampaigns()
    {
        List<HandledCampaign> campaigns = new ArrayList<>();

        if (settings != null)
        {
            String handledCampaignsJson = settings.getString(PreferenceKey.DATA_NOTIFICATION_HANDLED_CAMPAIGN_IDS_JSON, true);

            if (!TextUtils.isEmpty(handledCampaignsJson))
            {
                try {
                    JSONArray jsonArray = new JSONArray(handledCampaignsJson);

                    if (jsonArray.length() > 0)
                    {
                        JSONObject jsonObject = null;
                        int campaignId = 0;
                        HandledCampaign campaignObj = null;

                        for (int arr = 0; arr < jsonArray.length(); arr++) {
                            jsonObject = jsonArray.getJSONObject(arr);

                            campaignId = jsonObject.optInt(campaignIdKey);
                            campaignObj = new HandledCampaign(campaignId);
                            campaignObj.setNotificationPercentage(jsonObject.getInt(notificationPercentageKey));

                            campaigns.add(campaignObj);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return campaigns;
    }

    /**
     * Writes each record as an object with campaignIdKey and notificationPercentageKey; a null or
     * empty list writes nothing, so the stored JSON is never emptied here.
     */
    private void saveHandledCampaigns(List<HandledCampaign> handledCampaigns)
    {
        if (handledCampaigns != null && handledCampaigns.size() > 0)
        {
            int campaignId = 0;
            int notificationPercentage = 0;
            // Temporary Objects
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = null;

            for (HandledCampaign handledCampaign : handledCampaigns)
            {
                campaignId = handledCampaign.getCampaignId();
                notificationPercentage = handledCampaign.getNotificationPercentage();

                jsonObject = new JSONObject();

                try
                {
                    jsonObject.put(campaignIdKey, campaignId);
                    jsonObject.put(notificationPercentageKey, notificationPercentage);
                    jsonArray.put(jsonObject);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            settings.putString(PreferenceKey.DATA_NOTIFICATION_HANDLED_CAMPAIGN_IDS_JSON, jsonArray.toString(), true);
        }
    }

    /**
     * Posts only when buildDataLimitMessage returns text, that is when usage has reached the
     * selected threshold. The campaign and threshold are recorded and the whole list persisted
     * before posting, so wasNotificationShown suppresses repeats even after a restart. The message
     * serves as both title and body, and the five-argument buildNotification supplies campaign id
     * 0 and an isReward extra of true.
     */
    private void showDataLimitNotification(Content content, NotificationThreshold notificationLimit, int percentageUsed) {
        String message = buildDataLimitMessage(content, notificationLimit, percentageUsed);
        if (!TextUtils.isEmpty(message)) {
            HandledCampaign campaign = new HandledCampaign(content.getId());
            campaign.setNotificationPercentage(notificationLimit.getPercentage());

            if (handledCampaigns != null) {
                handledCampaigns.add(campaign);
            }

            saveHandledCampaigns(handledCampaigns);
            FileLogger.logInfo(TAG, "showDataLimitNotifications:: Showing notifications");
            Notification notification = buildNotification(
                context,
                "com.meltario.sponsered.open.launcher.activity_freeway_2.0.roamfree",
                message,
                message,
                AppUtils.getAppIconResId());

            showNotification(notification, content.getId() + 100);
        }
    }

    /**
     * DATA_LIMIT_SELECTION is used as an index into AppSettings.notificationTypes, so it must be
     * in range or the array access throws. A notification is attempted only when data-limit
     * notifications are enabled and no record for this campaign is at or above the selected
     * threshold.
     */
    @Override
	public void onProgress(Content offer, int percentageUsed)
    {
        boolean shouldNotify = settings.getBoolean(PreferenceKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true);
        NotificationThreshold notificationLimit = AppSettings.notificationTypes[settings
                .getInt(PreferenceKey.DATA_LIMIT_SELECTION, true)];
        boolean isNotificationShown = wasNotificationShown(offer.getId(), notificationLimit);

        FileLogger.logInfo(TAG, "onDataConsumed::isDataNotificationEnabled = " + shouldNotify);
        FileLogger.logInfo(TAG, "onDataConsumed::isNotificationShown = " + isNotificationShown);

        if (shouldNotify && !isNotificationShown) {
            showDataLimitNotification(offer, notificationLimit, percentageUsed);
        }
    }

    /**
     * True when a record for this campaign has a percentage at least the threshold's. Example: a
     * record at 80 with threshold 50 gives true, while a record at 50 with threshold 80 gives
     * false, so a higher threshold allows one more notification.
     */
    private boolean wasNotificationShown(int campaignId, NotificationThreshold notificationLimit) {
        boolean shown = false;
        if (handledCampaigns != null && handledCampaigns.size() > 0) {
            for (HandledCampaign campaign : handledCampaigns) {
                if (campaign.getCampaignId() == campaignId && campaign.getNotificationPercentage() >= notificationLimit
                        .getPercentage()) {
                    shown = true;
                    break;
                }
            }
        }

        return shown;
    }

    /**
     * Builds the data limit message to be displayed.
     * 
     * @param content
     *            the offer content
     * @param notificationLimit
     *            the selected notification threshold
     * @param percentageUsed
     *            the percentage of data used
     * @return the message, or an empty string if the threshold is not reached
     */
    private String buildDataLimitMessage(Content content, NotificationThreshold notificationLimit, int percentageUsed) {
        String message = "";
        FileLogger.logInfo(TAG, "getNotificationMessage::Data Percentage used = " + percentageUsed);
        FileLogger.logInfo(TAG, "getNotificationMessage::NotificationType = " + notificationLimit);

        boolean isNotificationAllowedForGivenPercentage = false;
        // Example: threshold 80 with 85 used passes, and 70 used leaves the message empty. The
        // text shows the threshold percentage, not the measured one.
        if (percentageUsed >= notificationLimit.getPercentage()) {
            isNotificationAllowedForGivenPercentage = true;
        }

        FileLogger.logInfo(TAG, "getNotificationMessage::isNotificationAllowedForGivenPercent = " + isNotificationAllowedForGivenPercentage);

        if (isNotificationAllowedForGivenPercentage) {
            // check if its a critical condition(100%)
            boolean isHundredPercent = (notificationLimit == NotificationThreshold.HUNDRED_PERCENT) ? true : false;

            if (isHundredPercent) {
                message = String.format(dataExhaustMessage, notificationLimit.getPercentage(), content.getFirstContentApp().getName());
            }
            else {
                message = String.format(dataThresholdMessage, notificationLimit.getPercentage(), content.getFirstContentApp().getName());
            }
        }

        return message;
    }

    /**
     * Shows the notification.
     * 
     * @param notification
     *            the notification
     * @param notificationId
     *            the notification id
     */
    protected void showNotification(Notification notification, int notificationId) {
        // Posting with an id already in use replaces that notification instead of adding another.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * For notifications not tied to an offer: campaign id "0" and flag "false", which the full
     * overload turns into an isReward extra of true.
     */
    protected Notification buildNotification(Context context, String action, String title, String message, int iconResource)
    {
        return buildNotification(context, action, title, message, "0", "false", iconResource);
    }

    /**
     * Builds the notification.
     * 
     * @param context
     *            the context
     * @param action
     *            the intent action
     * @param title
     *            the title
     * @param message
     *            the message
     * @param campaignId
     *            the campaign id
     * @param isRewardStr
     *            the campaign flag, inverted into the isReward extra
     * @param iconResource
     *            the small icon
     * @return the notification
     */
    protected Notification buildNotification(Context context, String action, String title, String message, String campaignId, String isRewardStr, int iconResource)
    {
        // The intent carries the fixed action, the numeric campaign id, the notification source
        // category and the isReward flag.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(action);
        // campaignId must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        notificationIntent.putExtra("campaignId", Integer.valueOf(campaignId));
        notificationIntent.putExtra("from", AppUtils.OfferCategory.NOTIFICATION.toString());

        boolean isReward = Boolean.parseBoolean(isRewardStr);
        // The string passed in is the campaign flag, so isReward is its negation: "true" for a
        // campaign gives isReward false.
        notificationIntent.putExtra("isReward", !isReward);

        // With an activity in the foreground, its manifest parent chain is put on the back stack
        // of the pending intent; otherwise the stack holds only the intent.
        BaseActivity activity = BaseFreewayApplicationLib.currentActivity;
        PendingIntent notificationPendingIntent;
        NotificationCompat.Builder notificationBuilder;
        if(activity != null){
        	// The campaign id is the request code; with FLAG_UPDATE_CURRENT a later pending intent
        	// with the same code and a matching intent updates the existing one's extras, so the
        	// data-limit notifications, all using code 0, share one.
        	notificationPendingIntent = createPendingIntent(context, Integer.valueOf(campaignId).intValue(), activity.getClass(), notificationIntent);
        } else {
        	notificationPendingIntent = createPendingIntent(context, Integer.valueOf(campaignId).intValue(), null, notificationIntent);
        }
        Notification notification = null;
        notificationBuilder = createNotificationBuilder(context, notificationPendingIntent, title, message, iconResource);

        // createNotificationBuilder always returns a builder, so this check always passes.
        if (notificationBuilder != null)
        {
            notification = notificationBuilder.build();
        }

        return notification;
    }
    
    /**
     * getPendingIntent wraps the whole stack, so tapping opens the target on top of any parent
     * activities that were added.
     */
    private PendingIntent createPendingIntent(Context context, int requestCode, Class<?> cls, Intent notificationIntent){
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    	if(cls != null) stackBuilder.addParentStack(cls);
    	stackBuilder.addNextIntent(notificationIntent);
    	return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Creates the notification builder.
     * 
     * @param context
     *            the context
     * @param notificationPendingIntent
     *            the notification pending intent
     * @param title
     *            the title
     * @param message
     *            the message
     * @param iconResource
     *            the small icon
     * @return the notification compat. builder
     */
    private NotificationCompat.Builder createNotificationBuilder(Context context, PendingIntent notificationPendingIntent, String title, String message, int iconResource) {
        // BigTextStyle shows the full message when expanded, while content title and text give the
        // collapsed view; auto-cancel removes the notification once tapped. The second Builder
        // argument is the notification channel id.
        NotificationCompat.Builder builder = null;
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        builder = new NotificationCompat.Builder(
        		this.context, AppSettings.notificationPrefix);
        builder.setSmallIcon(iconResource)
        		.setContentIntent(notificationPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(bigTextStyle);
        
        return builder;
    }

    /**
     * The Class HandledCampaign.
     */
    private static class HandledCampaign
    {
        
        /** The campaign id. */
        private final int campaignId;
        
        /** The notification percentage. */
        private int notificationPercentage;

        /**
         * Instantiates a new handled campaign.
         * 
         * @param id
         *            the id
         */
        public HandledCampaign(int id) {
            campaignId = id;
        }

        /**
         * Gets the campaign id.
         * 
         * @return the campaign id
         */
        public int getCampaignId() {
            return campaignId;
        }

        /**
         * Sets the notification percentage.
         * 
         * @param percentage
         *            the percentage
         */
        private void setNotificationPercentage(int percentage) {
            this.notificationPercentage = percentage;
        }

        /**
         * Gets the notification percentage.
         * 
         * @return the notification percentage
         */
        private int getNotificationPercentage() {
            return notificationPercentage;
        }

    }

    /**
     * The Class OfferInfo.
     */
    private static class OfferInfo
    {
        /**
         * Every field is kept as a string so getValue and setValue can copy them to and from JSON
         * by key; the typed getters parse them on each call.
         */
        private String offerId;
        private String contentId;
        private String offerAppName;
        private String isCampaign;
        private String dataBytes;
        private String isAppUsed;

        /**
         * String.valueOf turns a null app name into the text "null".
         */
        public OfferInfo(int offerId, int contentId, String offerAppName, boolean isCampaign, long dataBytes, boolean isAppUsed) {
            this.offerId = String.valueOf(offerId);
            this.contentId = String.valueOf(contentId);
            this.offerAppName = String.valueOf(offerAppName);
            this.isCampaign = String.valueOf(isCampaign);
            this.dataBytes = String.valueOf(dataBytes);
            this.isAppUsed = String.valueOf(isAppUsed);
        }

        /**
         * These defaults equal the strings the comparison probes hold for every field but id and
         * type, which lets a restored baseline record equal a probe.
         */
        public OfferInfo() {
            this.offerId = "-1";
            this.contentId = "-1";
            this.offerAppName = "";
            this.isCampaign = "false";
            this.dataBytes = "-1";
            this.isAppUsed = "false";
        }

        /**
         * Keys match ignoring case; an unknown key returns an empty string.
         */
        public String getValue(String key) {

            String value = "";
            if (key.equalsIgnoreCase("offerId")) {
                value = this.offerId;
            }

            else if (key.equalsIgnoreCase("contentId")) {
                value = this.contentId;
            }

            else if (key.equalsIgnoreCase("offerAppName")) {
                value = this.offerAppName;
            }

            else if (key.equalsIgnoreCase("isCampaign")) {
                value = this.isCampaign;
            }

            else if (key.equalsIgnoreCase("dataBytes")) {
                value = this.dataBytes;
            }

            else if (key.equalsIgnoreCase("isAppUsed")) {
                value = this.isAppUsed;
            }

            return value;

        }

        /**
         * Unknown keys are ignored and leave every field unchanged.
         */
        public void setValue(String key, String value) {

            if (key.equalsIgnoreCase("offerId")) {
                this.offerId = value;
            }

            else if (key.equalsIgnoreCase("contentId")) {
                this.contentId = value;
            }

            else if (key.equalsIgnoreCase("offerAppName")) {
                this.offerAppName = value;
            }

            else if (key.equalsIgnoreCase("isCampaign")) {
                this.isCampaign = value;
            }

            else if (key.equalsIgnoreCase("dataBytes")) {
                this.dataBytes = value;
            }

            else if (key.equalsIgnoreCase("isAppUsed")) {
                this.isAppUsed = value;
            }

        }

        /**
         * Equal only when all six string fields match, so two records for one offer differ if, for
         * example, their app names or data amounts differ.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;

            if (obj == null || !(obj instanceof OfferInfo)) return false;

            OfferInfo other = (OfferInfo) obj;

            if (!equalsNullable(contentId, other.contentId)) return false;
            if (!equalsNullable(offerId, other.offerId)) return false;
            if (!equalsNullable(dataBytes, other.dataBytes)) return false;
            if (!equalsNullable(isAppUsed, other.isAppUsed)) return false;
            if (!equalsNullable(isCampaign, other.isCampaign)) return false;
            if (!equalsNullable(offerAppName, other.offerAppName)) return false;
            return true;
        }

        /**
         * Null matches only null; null against a non-null string, in either order, is unequal.
         */
        private boolean equalsNullable(String string1, String string2)
        {
            boolean result = false;
            if (string1 == null && string2 == null) {
                result = true;
            }
            else if (string1 != null) {
                result = string1.equals(string2);
            }
            return result;
        }

        /**
         * The stored id must be a decimal integer string, or Integer.valueOf throws
         * NumberFormatException.
         */
        public int getOfferId() {
            return Integer.valueOf(offerId);
        }

        public String getOfferAppName() {
            return offerAppName;
        }

        /**
         * Boolean.valueOf gives true only for "true" ignoring case, so any other text, including
         * an empty one, reads as false.
         */
        public boolean isCampaign() {
            return Boolean.valueOf(isCampaign);
        }

        /**
         * dataBytes must be a decimal long string, or Long.valueOf throws NumberFormatException.
         */
        public long getDataBytes() {
            return Long.valueOf(dataBytes);
        }

        public boolean isAppUsed() {
            return Boolean.valueOf(isAppUsed);
        }
    }

}
