/*
 * Builds analytics events from an EventType plus caller-supplied properties and routes each one to
 * a batching dispatcher for the Freeway backend. Depending on config and opt-in, the same event
 * also goes to Appsee and CleverTap recorders. trackEventInternal is the hub: populateEventData
 * stamps standard keys and picks a SendPolicy, toJson snapshots the map for the Freeway batch, and
 * stripped maps go to the other providers. CleverTap events are queued until a CleverTap ID
 * exists. A persisted JSON map records which event names have already gone out, so the first
 * occurrence of a name forces a flush of its batch, and onStart drives periodic flushes from two
 * timestamps. start3 must run before any tracking call, and this class starts no flush until
 * setCanUploadEvents(true) has been called.
 */
package com.meltario.freeway.android.events;

import android.content.Context;
import android.text.TextUtils;

import com.d.a.a.DeviceId;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.TrackingOptions.SendPolicy;
import com.meltario.freeway.android.util.DateTimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is shared by every tracking call without one common lock. Only the at-least-once
 * map and the pending CleverTap queue are guarded, each by synchronizing on the object itself; the
 * timers, includeConnection and canUploadEvents are plain fields.
 */
public class MetricsTracker implements Injector.Component {

    public enum NetworkKind {
        WWAN_SPON, WWAN_NONSPON, WLAN_SPON, WLAN_NONSPON
    }

    /**
     * Built once from the SPON_LIB module and a fixed name; every FileLogger call in this class
     * tags its lines with it.
     */
    protected static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "FreewayMetricsTracker");
    /**
     * Source of the stored user ID, phone number, auth token and the at-least-once JSON; null
     * until start3 sets it.
     */
    private PreferenceStore storage;
    /**
     * Receives every Freeway batch entry and every Appsee and CleverTap record. It is null until
     * start3, so init fails before then, while sendCustomData and sendJsonData simply skip the
     * call.
     */
    private EventBatcher dispatcher;
    /**
     * Wall-clock millis of the last immediate-and-timer flush attempt in onStart. A value of 0
     * means none yet, which makes the next onStart flush at once.
     */
    private long lastUploadTime = 0;
    /**
     * A value of 0 means the accumulate window has not started. The first onStart only stamps the
     * time, so AccumulateBasedEvents are flushed no earlier than 30 minutes after that call.
     */
    private long lastAccumulateTime = 0;

    /**
     * 5 × 60 × 1000 = 300,000 ms, the minimum gap between ImmediateEvents and TimerBasedEvents
     * flushes in onStart unless the stamp was cleared.
     */
    private final long uploadIntervalMs = 5 * 60 * 1000L; //5 minutes
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the minimum gap between AccumulateBasedEvents flushes in
     * onStart.
     */
    private final long accumulateIntervalMs = 30 * 60 * 1000L; //30 minutes

    private Context context;
    private ConfigParams config;
    /**
     * A per-event flag that populateEventData sets true at its start and the session-time cases
     * clear. It is read at the end to decide whether the connection key is added; being a field,
     * it only ever holds the last call's choice.
     */
    private boolean includeConnection = true;
    /**
     * The gate checked by uploadEventsToServer. While false, events still reach the dispatcher's
     * batches, but no flush is started from this class.
     */
    private boolean canUploadEvents = false;
    /**
     * Holds CleverTap events recorded while no CleverTap ID exists, keyed by event name with one
     * properties map per occurrence. It is guarded by synchronizing on the map itself, emptied by
     * flushPendingEvents, and never reassigned.
     */
    private Map<String, List<Map<String, Object>>> pendingEvents = new HashMap<String, List<Map<String, Object>>>();
    /**
     * Persisted under ATLEAST_ONCE_SENT_EVENT_NAME. A stored value of All marks a name as no
     * longer first-time. Keys are enum constant names, so renaming a constant resets its history.
     */
    private JSONObject atLeastOnceSentEvents;    // event name -> provider it was already sent with

    /**
     * The code, not the ordinal, goes into the event key of every payload. Declaration order does
     * not follow code order, and no two constants share a code. The constant name itself is sent
     * as eventName and used as the at-least-once key, so renaming a constant changes both.
     */
    public enum EventType {
        FREEWAY_INSTALL(0), FREEWAY_REGISTER(1), FREEWAY_LAUNCH(2), FREEWAY_SESSION_TIME(9),
        CAMPAIGN_CLAIM(17), CAMPAIGN_AVAILABLE_NOTIFICATION(18),
        APP_USAGE(19), APP_SESSION_TIME(20), APP_LAUNCH_FROM_WITHIN_APP(21), APP_LAUNCH_FROM_EXTERNAL(22),
        APP_INSTALL(23), APP_DELETED(25), SHOW_HOME_SCREEN_FIRST_TIME(33), REWARD_INSTALL_BUTTON_CLICK(36),
        TOPUP_SUCCESS(39), REWARD_USE_COMPLETION_SENT(42), USE_DETECTED_PHONE_NUMBER(43), RATING_PROMPT(44),
        NO_OFFERS_AT_THIS_TIME_MSG(45),
        TURN_OFF_WIFI_TO_DETECT_OPERATOR(46), SUPPORTED_OPERATOR_DETECTION(47),
        FREEWAY_TUNNEL(48), FREEWAY_TUNNEL_SWITCH(49),
        CAMPAIGN_DETAIL(50), ENTERED_PIN(51), TOPUP_ATTEMPT(52), PREREGISTER_SCREEN(53), CREDITS_EARNED(54),
        SHARE_REFERAL_LINK(55), REGISTER_REFERAL_PROGRAM(56), APP_DELETED_POST_COMPLETION(57), APP_SESSION_TIME_POST_COMPLETION(58), FREEWAY_REGISTER_FAIL(59),
        BUY_NOW_OFFERS(60), BUY_NOW_OFFERS_DETAIL(61), PURCHASE_NEW(62), PURCHASE_TRANSFER(63), UNSUBSCRIBE(64), Charged(65), INAPP_PURCHASE_FAIL(66),
        CAMPAIGN_SESSION_TIME_2(67), APP_SESSION_TIME_2(68),
        PURCHASE_FAIL(69), SEARCH(70),
        DEVICE_NETWORK_CHANGE(71),
        FREEWAY_REGISTER_2(72),
        PURCHASE_NEW_2(73),
        APP_SESSION_TIME_DETAILED(74),
        APP_SESSION_TIME_SUMMARY(75),
        APP_SESSION_TIME_DETAILED_PC(76),
        APP_SESSION_TIME_SUMMARY_PC(77),
        USAGE_ACCESS_PERMISSION(78),
        FREEWAY_REGISTER_2_EXTRA(79),
        APP_VERSION(80),
        APP_CRASH(81),
        OFFER_LINK(82),
        SUBSCRIPTION_INTRODUCTION_DONE(88),
        SET_NETWORK_INFO(89),
        CATALOG(93),
        ERROR(94),
        API(95),
        WEB_SESSION_DETAIL(90),
        FREEWAY_ROAMING(91),
        WIDGET_TAP(92),
        WEB_SESSION_SUMMERY(96),
        APP_INSTALL_START(97),
        APP_INSTALL_INSTALLING(98),
        APP_INSTALL_COMPLETE(99),
        REWARD_EARNED(100),
        PERMISSION(101),
        MPCC(102),
        SPONSORED_WEB(104),
        WEB_BLOCKED(103),
        FREEWAY_TUNNEL_AUTO_TURN_ON_ENABLED(7), FREEWAY_TUNNEL_AUTO_TURN_ON_DISABLED(8),
        INSTALLED_APP_LIST(24), ALL_APP_USAGE(26), FREEWAY_APP_UNINSTALL(34),
        FREEWAY_TUNNEL_ON(3), FREEWAY_TUNNEL_OFF(4), FREEWAY_TUNNEL_MANUAL_TURN_ON(5), FREEWAY_TUNNEL_MANUAL_TURN_OFF(6),
        CAMPAIGN_EXPIRED(10), CAMPAIGN_DETAIL_FROM_HISTORY(11), CAMPAIGN_DETAIL_FROM_FEATURED(12),
        CAMPAIGN_DETAIL_FROM_CURRENT(13), CAMPAIGN_DETAIL_FROM_ACTIVE(14), CAMPAIGN_DETAIL_FROM_MYFAV(15),
        CAMPAIGN_DETAIL_FROM_UPCOMMING(16),
        PERMISSION_SCREEN(27), TUTORIAL_FIRST_PAGE(28), ENTER_PHONE_NUMBER_PAGE(29),
        ENTERED_THE_PHONE_NUMBER(30), ENTERED_PIN_MANUALLY(31), ENTERED_PIN_AUTOMATICALLY(32),
        WELCOME_SCREEN_LANDING(35), TOPUP_ATTEMPTED_SUCCESS(37), TOPUP_ATTEMPTED_FAILED(38),
        CONFIRM_PHONE_NUMBER_YES(40), CONFIRM_PHONE_NUMBER_NO(41);

        private final int code;

        EventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum OnboardingStep {
        PERMISSION, TUTORIAL, ENTER_PHONE_NO, ENTERED_PHONE_NO, WELCOME
    }


    /**
     * Each constant's name is used verbatim, through toString, as a map or JSON key. Mixed
     * spellings such as on_or_off, launch_count and VZErrorCode are therefore part of the payload
     * format and change the wire keys if renamed.
     */
    public enum EventParam {
        event, eventName, secretDeviceId, advertiserId, deviceInfo, referer, timestamp, token, userPhoneNumber, campaignId, appId, packageName, duration,
        wwanUsage, wifiUsage, appVersion, userId, totalBalance, amount,
        totalDurationInSecs, totalUsageInBytes, successful, screenName, automatic, installDuration,
        location, on_or_off, proceedYesOrNo, connection, mcc, mnc, operatorName, supported, isNewUser, via,
        type, totalAmount, isRunningInParallelSpace, imei, isRootDevice, isTrafficStatsApiWorking, sessionUsage,
        failureReason, detectedPhoneNumber, launch_count, sessionCount, buttonClickCount, pageVisitedCount,
        reason, transferredToUserId, productid, previousUserId, shareCount, originalPurchaseUserId, beforeActive, purchasestatus,
        price, statusCode, purchasedOn, purchasedId, country, operatorId, totalSponDur, totalSponUsage, totalDurInCurMode,
        totalUsageInCurMode, totalCost, usage, connectionType, totalNonSponDur, totalNonSponUsage, orderId, text, campaignIds, campaignClicked,
        totalDuration, totalUsage, VZErrorCode, isTestUser, granted, oldVersion, newVersion, errorMessage, isOfferFound, action, skippedAtScreen,
        /**
         * Network API parameter
         */
        hostName, api, responseCode, responseTimeStart, responseTimeEnd, responseLength, request, response,
        apiException,
        /*
       *location api parameter
         */
        latitude, longitude, city,
        widgetName,
        itemSelected,
        apps_sponsored_available,
        apps_sponsored_displayed,
        apps_subscription_available,
        apps_subscription_displayed,
        apps_datarewards_available,
        apps_datarewards_displayed,
        web_sponsored_available,
        web_sponsored_displayed,
        web_subscription_available,
        web_subscription_displayed,
        string_id,
        error_localized,
        error_english,

        cause,
        roaming, store,
        size, status, success, aborted,
        installerName,
        rewardType,
        rewardStatus, name, approved, httpStatus, mpccError,
        url,currentUrl,blockedUrl;


        EventParam() {
        }
    }

    /**
     * Carries one event from populateEventData to trackEventInternal. properties is the caller's
     * own map when one was passed, or a new HashMap when null. uploadType stays null until
     * populateEventData reaches its end without an exception.
     */
    class EventData {
        Map<String, Object> properties;
        SendPolicy uploadType;
    }


    /**
     * Does no work; the component is unusable until start3 has run.
     */
    public MetricsTracker() {
    }


    /**
     * Order matters here. storage must be set before loadAtLeastOnceSent reads from it, and the
     * dispatcher must exist before init hands it storage, context and Provider.All.
     */
    @Override
    public void start3() {
        this.context = ContextApplication.getContext();
        this.storage = Injector.get(PreferenceStore.class);
        this.config = Injector.get(ConfigParams.class);
        // Loaded before any event can be tracked, because isFirstTimeEvent and markAtLeastOnceSent
        // lock on this object and would fail on null.
        loadAtLeastOnceSent();
        this.dispatcher = new EventBatcher();
        init(TrackingOptions.Provider.All);
    }

    /**
     * Restores the sent-event map from storage. An empty stored string and one that fails to parse
     * as JSON both end with an empty JSONObject, so afterwards the field is never null and can
     * serve as a lock.
     */
    private void loadAtLeastOnceSent() {
        try {
            String retVal = storage.getString(PreferenceStore.PreferenceKey.ATLEAST_ONCE_SENT_EVENT_NAME, true);
            if (!TextUtils.isEmpty(retVal)) {
                atLeastOnceSentEvents = new JSONObject(retVal);
            }
        } catch (JSONException e) {
            // A corrupt stored string is only printed; the null check below then supplies an empty
            // map, and the stored text is replaced on the next mark.
            e.printStackTrace();
        }

        if (atLeastOnceSentEvents == null) {
            atLeastOnceSentEvents = new JSONObject();
        }
    }

    /**
     * Records that an event name has gone out with a provider, then writes the whole map back to
     * storage. A name seen before is upgraded to All whatever provider is passed. For example,
     * Freeway on the first call stores Freeway, and a second call stores All. Passing All on the
     * first call stores All straight away, which is what both public tracking methods do.
     */
    private void markAtLeastOnceSent(EventType eventName, TrackingOptions.Provider provider) {
        FileLogger.logInfo(logTag, "saving event: " + eventName + " in mAtleastOnceSentEventJSONObject object");
        try {
            synchronized (atLeastOnceSentEvents) {
                atLeastOnceSentEvents.put(eventName.toString(), atLeastOnceSentEvents.has(eventName.toString()) ? TrackingOptions.Provider.All.toString() : provider.toString());
                // Storage is written while the lock is held, so two callers persist their
                // snapshots one after the other rather than interleaved.
                storage.putString(PreferenceStore.PreferenceKey.ATLEAST_ONCE_SENT_EVENT_NAME, atLeastOnceSentEvents.toString(), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Checks if the event is being used First time(Assuming if event not present
    * in map for Freeway or Cleverap or both ) */
    private boolean isFirstTimeEvent(EventType eventName) {
        // optString yields an empty string for a missing name, which is not All, so unseen names
        // count as first-time. A name stored with a single provider also still counts as
        // first-time until it is upgraded to All. The comparison ignores case.
        synchronized (atLeastOnceSentEvents) {
            String value = atLeastOnceSentEvents.optString(eventName.toString());
            return !TrackingOptions.Provider.All.toString().equalsIgnoreCase(value) ? true : false;
        }
    }

    public void onStop() {
    }

    /**
     * Forwards stored preferences, context and the chosen provider to the dispatcher. It needs the
     * dispatcher built first; start3 calls it with All.
     */
    public void init(TrackingOptions.Provider provider) {
        dispatcher.init(storage, context, provider);
    }

    /**
     * Enabling clears lastUploadTime, so the very next onStart flushes ImmediateEvents and
     * TimerBasedEvents instead of waiting out the rest of the 5-minute window. Disabling leaves
     * both timers untouched.
     */
    public void setCanUploadEvents(boolean canUpload) {
        canUploadEvents = canUpload;
        if (canUploadEvents) {
            lastUploadTime = 0;
        }
    }

    /**
     * Flushes the dispatcher's batch for one policy only when uploads are enabled here and the
     * config turns Freeway events on. Otherwise the call only logs, and the batch is left for a
     * later flush.
     */
    public void uploadEventsToServer(SendPolicy sendPolicy) {
        FileLogger.logInfo(logTag, "uploadEventsToServer:: canUploadEventsToServer: " + canUploadEvents + ", EventType: " + sendPolicy);
        if (canUploadEvents && AppUtils.isFreewayEventEnabled(config)) {
            dispatcher.flushEvents(sendPolicy);
        }
    }


    /**
     * Public entry point that tracks with Provider.All, so one call may reach Appsee, CleverTap
     * and the Freeway batch. The passed map is changed in place: populateEventData adds keys, and
     * the CleverTap step removes some.
     */
    public void trackEventWithProperties(EventType eventName, Map<String, Object> properties) {
        trackEventInternal(eventName, properties, TrackingOptions.Provider.All);
    }

    /**
     * Same routing as trackEventWithProperties but with no caller properties. populateEventData
     * then creates the map and fills in only the standard keys for the type.
     */
    public void dispatchEvents(EventType eventName) {
        trackEventInternal(eventName, null, TrackingOptions.Provider.All);
    }

    /**
     * Pushes profile properties rather than an event. The call is dropped silently when CleverTap
     * is off in config or before start3 has built the dispatcher.
     */
    public void sendCustomData(Map<String, Object> properties) {
        if (AppUtils.isClevertapEnabledConfig(config)) {
            if (dispatcher != null) {
                dispatcher.pushProfile(properties);
            }
        }
    }

    /**
     * The JSON counterpart of sendCustomData, behind the same two gates.
     */
    public void sendJsonData(JSONObject msgJson) {
        if (AppUtils.isClevertapEnabledConfig(config)) {
            if (dispatcher != null) {
                dispatcher.pushProfileObject(msgJson);
            }
        }
    }

    /**
     * Only the AppsFlyer provider does anything; every other value falls out of the switch. The
     * event also needs a non-empty name and AppsFlyer enabled. Unlike trackEventInternal, nothing
     * here stamps standard keys, marks first-time use or touches the Freeway batch.
     */
    public void sendToAppsFlyer(String eventName, Map<String, Object> properties, TrackingOptions.Provider provider) {
        switch (provider) {
            case AppsFlyer:
                if (!TextUtils.isEmpty(eventName) && AppUtils.isAppsFlyerEnabled()) {
                    FileLogger.logInfo(logTag, "AppsFlyer event : " + eventName);
                    com.appsflyer.f.c().a(context, eventName, properties);
                }
        }
    }

    /**
     * Stamps and classifies the event, snapshots it as JSON, fans it out per provider, then
     * decides whether to flush now. The JSON is built before any stripping, so the Freeway batch
     * keeps the event, eventName and deviceInfo keys that the Appsee and CleverTap maps lose. Only
     * JSONException is caught here; any other exception reaches the caller.
     */
    public void trackEventInternal(EventType eventName, Map<String, Object> properties, TrackingOptions.Provider provider) {
        try {
            EventData data = new EventData();
            // Points at the caller's map, not a copy, so every change made below is visible to the
            // caller after this returns.
            data.properties = properties;
            // Mutates data.properties in place and sets data.uploadType. Caller values for
            // standard keys are overwritten: for example, a caller's userId of 42 becomes 0 when
            // no user ID is stored.
            populateEventData(eventName, data);

            JSONObject json = toJson(data.properties);
            // Checked before marking, so the result reflects state prior to this call. With
            // Provider.All the mark stores All at once, so the next call with the same name is no
            // longer first-time.
            boolean isFirstTime = isFirstTimeEvent(eventName);

            if (isFirstTime) {
                FileLogger.logInfo(logTag, eventName + " call is first time so uploading this event immediate");
                markAtLeastOnceSent(eventName, provider);
            }


            FileLogger.logInfo(logTag, "Event json: " + json.toString());

            // Differentiate processing events based on the provider
            switch (provider) {
                // Freeway alone only batches the JSON snapshot under the chosen policy; Appsee and
                // CleverTap are skipped entirely.
                case Freeway:
                    if (AppUtils.isFreewayEventEnabled(config)) {
                        dispatcher.addEvent(data.uploadType, json, TrackingOptions.Provider.Freeway);
                    }
                    break;

                case Appsee:
                    if (isAppseeApiLogging(eventName.toString())) {
                        // Here the caller's map itself is stripped, since nothing later in this
                        // branch reads the removed keys.
                        stripAllReservedKeys(data.properties);
                        // Appsee records are keyed by the constant name of the event type, and the
                        // numeric code is not passed.
                        dispatcher.recordFreewayEvent(data.properties, eventName.toString());
                    }
                    break;
                case CleverTap:
                    if (isAppseeApiLogging(eventName.toString())) {
                        // Gives the Appsee recorder a map of its own, separate from
                        // data.properties, which the CleverTap step goes on to strip and may hold
                        // in the pending queue.
                        Map<String, Object> appseeCopy = new HashMap<>();
                        appseeCopy.putAll(data.properties);
                        stripAllReservedKeys(appseeCopy);
                        dispatcher.recordFreewayEvent(appseeCopy, eventName.toString());
                    }
                    if (isCleverTapApiLogging(eventName.toString())) {
                        // Removes event, eventName and deviceInfo from data.properties, which is
                        // the caller's map when one was passed.
                        stripEventKeys(data.properties);
                        // Recording needs a CleverTap ID. Without one, the stripped map waits in
                        // pendingEvents. Once an ID exists, queued events are replayed first, so
                        // this event is recorded after them.
                        if (!TextUtils.isEmpty(AppUtils.getCleverTapId(context))) {
                            /*also push any previously pending events here */
                            flushPendingEvents();
                            dispatcher.recordCleverTapEvent(data.properties, eventName.toString());
                        } else {
                            queuePendingEvent(eventName.toString(), data.properties);
                        }
                    }
                    break;
                // All reaches every sink in turn, each behind its own enable check: an Appsee
                // copy, the CleverTap path with its pending queue, and the Freeway batch.
                case All:
                    if (isAppseeApiLogging(eventName.toString())) {
                        Map<String, Object> appseeCopy = new HashMap<>();
                        appseeCopy.putAll(data.properties);
                        stripAllReservedKeys(appseeCopy);
                        dispatcher.recordFreewayEvent(appseeCopy, eventName.toString());
                    }
                    if (isCleverTapApiLogging(eventName.toString())) {
                        stripEventKeys(data.properties);
                        if (!TextUtils.isEmpty(AppUtils.getCleverTapId(context))) {
                            /*also push any previously pending events here */
                            flushPendingEvents();
                            dispatcher.recordCleverTapEvent(data.properties, eventName.toString());
                        } else {
                            queuePendingEvent(eventName.toString(), data.properties);
                        }
                    }
                    if (AppUtils.isFreewayEventEnabled(config)) {
                        // Batched last, after the CleverTap stripping, yet still with full keys
                        // because it uses the JSON snapshot taken earlier.
                        dispatcher.addEvent(data.uploadType, json, TrackingOptions.Provider.Freeway);
                    }
                    break;
            }

            // A first-time event flushes its whole policy batch at once, subject to
            // uploadEventsToServer's gates, and returns before the auth-token check below.
            if (isFirstTime) {
                uploadEventsToServer(data.uploadType);
                return;
            }

            // Immediate events are uploaded right away while no auth token is stored
            if (data.uploadType == SendPolicy.ImmediateEvents && TextUtils.isEmpty(storage.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
                // Once an auth token is stored, ImmediateEvents that are not first-time are no
                // longer flushed here and wait for onStart's 5-minute flush.
                uploadEventsToServer(data.uploadType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always removes the event code and deviceInfo, and removes eventName only when removeEvent is
     * true. Absent keys are skipped, and the map is changed in place.
     */
    private void stripReservedKeys(Map<String, Object> properties, boolean removeEvent) {
        if (properties.containsKey(EventParam.event.toString()))
            properties.remove(EventParam.event.toString());
        if (removeEvent && properties.containsKey(EventParam.eventName.toString()))
            properties.remove(EventParam.eventName.toString());
        if (properties.containsKey(EventParam.deviceInfo.toString()))
            properties.remove(EventParam.deviceInfo.toString());
    }

    /**
     * Removes all three keys unconditionally, the same result as stripReservedKeys with
     * removeEvent true; used on the maps sent to Appsee.
     */
    private void stripAllReservedKeys(Map<String, Object> properties) {
        if (properties.containsKey(EventParam.event.toString()))
            properties.remove(EventParam.event.toString());
        if (properties.containsKey(EventParam.eventName.toString()))
            properties.remove(EventParam.eventName.toString());
        if (properties.containsKey(EventParam.deviceInfo.toString()))
            properties.remove(EventParam.deviceInfo.toString());
    }

    /**
     * Replays every queued CleverTap event and empties the queue, all under the map's lock. Within
     * one event name the original order holds, but names come out in HashMap order, not the order
     * they were first queued.
     */
    private void flushPendingEvents() {
        if (pendingEvents != null) {
            synchronized (pendingEvents) {
                if (pendingEvents.size() > 0) {
                    for (String event : pendingEvents.keySet()) {
                        for (Map<String, Object> property : pendingEvents.get(event)) {
                            dispatcher.recordCleverTapEvent(property, event);
                        }
                    }
                    // Cleared only after every record has been made. An exception from the
                    // recorder therefore skips the clear and leaves the whole queue in place,
                    // including entries already replayed.
                    pendingEvents.clear();
                }
            }
        }
    }


    /**
     * Appends to the list for this name, creating the list on first use. Duplicates are kept, so
     * two identical events are replayed twice. The stored map is the object passed in, not a copy.
     */
    private void queuePendingEvent(String eventName, Map<String, Object> properties) {
        if (pendingEvents != null) {
            synchronized (pendingEvents) {
                List<Map<String, Object>> eventList = null;
                if (pendingEvents.containsKey(eventName)) {
                    eventList = pendingEvents.get(eventName);
                }
                if (eventList == null) {
                    eventList = new ArrayList<>();
                }
                eventList.add(properties);
                pendingEvents.put(eventName, eventList);
            }
        }
    }

    /**
     * CleverTap's variant: removes eventName as well as event and deviceInfo.
     */
    private void stripEventKeys(Map<String, Object> properties) {
        stripReservedKeys(properties, true);
    }

    /**
     * Copies every entry into a new JSONObject; a null or empty map gives an empty object.
     */
    private JSONObject toJson(Map<String, Object> properties) throws JSONException {
        JSONObject json = new JSONObject();
        if (properties != null && properties.size() > 0) {
            Iterator<String> it = properties.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();
                Object value = properties.get(key);
                // JSONObject.put with a null value drops the key, so null is replaced with an
                // empty string to keep the key in the payload. For example, amount mapped to null
                // is sent as amount with an empty string.
                if (value == null) {
                    value = "";
                }
                // JSONObject.put throws JSONException for a NaN or infinite number, which aborts
                // the whole event in trackEventInternal.
                json.put(key, value);
            }
        }
        return json;
    }

    /**
     * Fills in the standard keys for the event type and picks its SendPolicy. Most cases write
     * event (the numeric code), eventName (the constant name), a UTC timestamp in
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form, and userId. Some also add device ID, device info, app
     * version or phone number. Types with no case, such as CAMPAIGN_EXPIRED or FREEWAY_TUNNEL_ON,
     * get none of these keys and keep the TimerBasedEvents default.
     */
    private void populateEventData(EventType eventType, EventData data) {
        SendPolicy defaultPolicy = SendPolicy.TimerBasedEvents;
        // Reset on every call because the field outlives the call; only the session-time cases set
        // it false.
        includeConnection = true;


        try {
            if (data.properties == null) {
                // dispatchEvents passes null, so a fresh map is made here and no caller ever holds
                // it.
                data.properties = new HashMap<String, Object>();
            }

            // Read once and shared by every case below. Each case that writes userId turns an
            // empty value into the string 0.
            String custId = storage.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true);
            switch (eventType) {
                // Install carries device ID, device info and app version but no userId, and is
                // sent with ImmediateEvents.
                case FREEWAY_INSTALL:
                    data.properties.put(EventParam.event.toString(), EventType.FREEWAY_INSTALL.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    data.properties.put(EventParam.deviceInfo.toString(), AppUtils.getDeviceInfoSummary());
                    data.properties.put(EventParam.appVersion.toString(), AppUtils.getVersionName(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case REGISTER_REFERAL_PROGRAM:
                    data.properties.put(EventParam.event.toString(), EventType.REGISTER_REFERAL_PROGRAM.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case FREEWAY_REGISTER_FAIL:
                    data.properties.put(EventParam.event.toString(), EventType.FREEWAY_REGISTER_FAIL.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    // The phone number is added only when storage has one, so the key may be
                    // absent from the payload.
                    String myPhoneNumberFail = AppUtils.getFormattedPhoneNumberSpaced(storage);
                    if (!TextUtils.isEmpty(myPhoneNumberFail)) {
                        data.properties.put(EventParam.userPhoneNumber.toString(), myPhoneNumberFail);
                    }
                    data.properties.put(EventParam.appVersion.toString(), AppUtils.getVersionName(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;

                case FREEWAY_LAUNCH:
                    data.properties.put(EventParam.event.toString(), EventType.FREEWAY_LAUNCH.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;

                case FREEWAY_REGISTER:
                case FREEWAY_REGISTER_2:
                    // Both registration types share one body; eventType.getCode() keeps their
                    // distinct codes, 1 and 72.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    String myPhoneNumber = AppUtils.getFormattedPhoneNumberSpaced(storage);
                    if (!TextUtils.isEmpty(myPhoneNumber)) {
                        data.properties.put(EventParam.userPhoneNumber.toString(), myPhoneNumber);
                    }

                    data.properties.put(EventParam.deviceInfo.toString(), AppUtils.getDeviceInfoSummary());
                    data.properties.put(EventParam.appVersion.toString(), AppUtils.getVersionName(context));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case FREEWAY_REGISTER_2_EXTRA:
                    // Differs from plain registration by carrying the device ID instead of device
                    // info and app version.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    String userphoneNo = AppUtils.getFormattedPhoneNumberSpaced(storage);
                    if (!TextUtils.isEmpty(userphoneNo)) {
                        data.properties.put(EventParam.userPhoneNumber.toString(), userphoneNo);
                    }
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case FREEWAY_TUNNEL:
                case FREEWAY_TUNNEL_SWITCH: {
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;
                }

                case FREEWAY_SESSION_TIME:
                    data.properties.put(EventParam.event.toString(), EventType.FREEWAY_SESSION_TIME.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    // Each event contributes a sessionCount of 1 and is held under
                    // AccumulateBasedEvents until the 30-minute flush in onStart.
                    data.properties.put(EventParam.sessionCount.toString(), 1);

                    defaultPolicy = SendPolicy.AccumulateBasedEvents;

                    break;
                case CAMPAIGN_DETAIL:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    // Each detail view counts as one page visit but goes out with ImmediateEvents.
                    data.properties.put(EventParam.pageVisitedCount.toString(), 1);

                    defaultPolicy = SendPolicy.ImmediateEvents;

                    break;
                case CAMPAIGN_CLAIM:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;

                case CAMPAIGN_AVAILABLE_NOTIFICATION:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;

                case APP_USAGE:
                    data.properties.put(EventParam.event.toString(), EventType.APP_USAGE.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;

                case APP_SESSION_TIME:
                    data.properties.put(EventParam.event.toString(), EventType.APP_SESSION_TIME.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    data.properties.put(EventParam.sessionCount.toString(), 1);


                    defaultPolicy = SendPolicy.AccumulateBasedEvents;
                    break;
                case APP_SESSION_TIME_2:
                    // Clearing the flag omits the connection key for this type only; the next call
                    // sets it true again.
                    includeConnection = false;
                    data.properties.put(EventParam.event.toString(), EventType.APP_SESSION_TIME_2.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId) ? "0" : custId));
                    data.properties.put(EventParam.sessionCount.toString(), 1);
                    defaultPolicy = SendPolicy.AccumulateBasedEvents;
                    break;
                case CAMPAIGN_SESSION_TIME_2:
                case APP_SESSION_TIME_DETAILED:
                case APP_SESSION_TIME_SUMMARY:
                case APP_SESSION_TIME_DETAILED_PC:
                case APP_SESSION_TIME_SUMMARY_PC:
                    // The same no-connection, count-of-one, accumulate treatment as
                    // APP_SESSION_TIME_2, shared by five types that keep their own codes.
                    includeConnection = false;
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId) ? "0" : custId));
                    data.properties.put(EventParam.sessionCount.toString(), 1);
                    defaultPolicy = SendPolicy.AccumulateBasedEvents;
                    break;

                case APP_SESSION_TIME_POST_COMPLETION:
                    data.properties.put(EventParam.event.toString(), EventType.APP_SESSION_TIME_POST_COMPLETION.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId) ? "0" : custId));
                    data.properties.put(EventParam.sessionCount.toString(), 1);
                    defaultPolicy = SendPolicy.AccumulateBasedEvents;
                    break;

                case WEB_SESSION_DETAIL:
                case WEB_SESSION_SUMMERY:
                    // Web session events are accumulated like app sessions but carry no
                    // sessionCount.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.AccumulateBasedEvents;
                    break;
                case APP_LAUNCH_FROM_WITHIN_APP:
                case APP_LAUNCH_FROM_EXTERNAL:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId) ? "0" : custId));
                    // Each launch contributes a launch_count of 1 under the accumulate policy.
                    data.properties.put(EventParam.launch_count.toString(), 1);
                    defaultPolicy = SendPolicy.AccumulateBasedEvents;
                    break;

                case APP_INSTALL:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId) ? "0" : custId));
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;

                case SUBSCRIPTION_INTRODUCTION_DONE:

                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);

                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case INSTALLED_APP_LIST:
                    data.properties.put(EventParam.event.toString(), EventType.INSTALLED_APP_LIST.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    // onStart does not flush WifiBasedEvents. From this class they go out only
                    // when uploadEventsToServer is called with that policy, as the first-time path
                    // does.
                    defaultPolicy = SendPolicy.WifiBasedEvents;
                    break;
                case APP_DELETED_POST_COMPLETION:
                case APP_DELETED:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId) ? "0" : custId));
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;
                case ALL_APP_USAGE:
                    data.properties.put(EventParam.event.toString(), EventType.ALL_APP_USAGE.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.WifiBasedEvents;
                    break;

                case FREEWAY_APP_UNINSTALL:
                case USE_DETECTED_PHONE_NUMBER:
                case ENTERED_PIN:
                case PREREGISTER_SCREEN:
                    // These four carry the fullest device profile: device ID, device info, app
                    // version, advertising ID and the device identifier from AppUtils.getDeviceId.
                    // They have no userId.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    data.properties.put(EventParam.deviceInfo.toString(), AppUtils.getDeviceInfoSummary());
                    data.properties.put(EventParam.appVersion.toString(), AppUtils.getVersionName(context));
                    String advertiserId = "";
                    // The cached advertising ID is used as is. When the cache holds null, the key
                    // is still sent, with an empty string.
                    data.properties.put(EventParam.advertiserId.toString(), AppUtils.getAdvertisingIdCached() != null ? AppUtils.getAdvertisingIdCached() : advertiserId);
                    String imei = AppUtils.getDeviceId(context);
                    // An empty or null identifier is sent as an empty string, so the imei key is
                    // always present for these types.
                    data.properties.put(EventParam.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
                    defaultPolicy = SendPolicy.ImmediateEvents;

                    break;
                case REWARD_USE_COMPLETION_SENT:
                case NO_OFFERS_AT_THIS_TIME_MSG:
                case TURN_OFF_WIFI_TO_DETECT_OPERATOR:
                case SUPPORTED_OPERATOR_DETECTION:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;
                case REWARD_INSTALL_BUTTON_CLICK:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    // Each click contributes a buttonClickCount of 1 under the accumulate policy.
                    data.properties.put(EventParam.buttonClickCount.toString(), 1);
                    defaultPolicy = SendPolicy.AccumulateBasedEvents;
                    break;
                case TOPUP_ATTEMPT:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;
                case TOPUP_SUCCESS: {
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (!TextUtils.isEmpty(custId)) ? custId : "0");
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;
                }
                // the cases below fall through to BUY_NOW_OFFERS, which sets the policy
                case CREDITS_EARNED: {
                    // CREDITS_EARNED's keys are written here and then written again by the
                    // SHARE_REFERAL_LINK and BUY_NOW_OFFERS bodies, so the timestamp kept is the
                    // one taken last.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (!TextUtils.isEmpty(custId)) ? custId : "0");
                    SendPolicy policy = SendPolicy.ImmediateEvents;
                }
                // Entered directly or from CREDITS_EARNED; either way, control continues into the
                // BUY_NOW_OFFERS body.
                case SHARE_REFERAL_LINK: {
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (!TextUtils.isEmpty(custId)) ? custId : "0");
                    SendPolicy policy = SendPolicy.ImmediateEvents;
                }
                case BUY_NOW_OFFERS:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);

                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case BUY_NOW_OFFERS_DETAIL:

                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case PURCHASE_NEW:
                case PURCHASE_NEW_2:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), TextUtils.isEmpty(custId) ? "0" : custId);

                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case PURCHASE_FAIL:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), TextUtils.isEmpty(custId) ? "0" : custId);

                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case PURCHASE_TRANSFER:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), TextUtils.isEmpty(custId) ? "0" : custId);

                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case UNSUBSCRIBE:

                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), TextUtils.isEmpty(custId) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case Charged:
                    // Charged writes only userId, with no event code, eventName or timestamp, so
                    // its Freeway JSON holds just the caller's keys, userId and connection.
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case INAPP_PURCHASE_FAIL:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case SEARCH:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;
                case DEVICE_NETWORK_CHANGE:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;

                case RATING_PROMPT:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.TimerBasedEvents;
                    break;

                case SHOW_HOME_SCREEN_FIRST_TIME:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case USAGE_ACCESS_PERMISSION:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case APP_VERSION:
                    // APP_VERSION identifies the device rather than the user: it adds the device
                    // ID and no userId.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case APP_CRASH:
                case OFFER_LINK:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;

                case FREEWAY_ROAMING: {
                    // FREEWAY_ROAMING, WIDGET_TAP and SET_NETWORK_INFO each add the device ID
                    // alongside userId.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                }
                case WIDGET_TAP: {
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                }
                case SET_NETWORK_INFO: {
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                }
                case ERROR: {
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    // The device ID is added only when no user ID is stored, so an error from a
                    // user without an ID still carries an identifier besides the 0 userId.
                    if (TextUtils.isEmpty(custId))
                        data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                }
                case CATALOG:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case API:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case REWARD_EARNED:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;

                case APP_INSTALL_START:
                case APP_INSTALL_INSTALLING:
                case APP_INSTALL_COMPLETE:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case PERMISSION:
                    // PERMISSION also adds the device ID alongside userId.
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    data.properties.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(context));
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case MPCC:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (TextUtils.isEmpty(custId)) ? "0" : custId);
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;
                case WEB_BLOCKED:
                case SPONSORED_WEB:
                    data.properties.put(EventParam.event.toString(), eventType.getCode());
                    data.properties.put(EventParam.eventName.toString(), eventType.toString());
                    data.properties.put(EventParam.timestamp.toString(), DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false));
                    data.properties.put(EventParam.userId.toString(), (!TextUtils.isEmpty(custId)) ? custId : "0");
                    defaultPolicy = SendPolicy.ImmediateEvents;
                    break;

            }


            // Added after all other keys, so it overwrites any caller-supplied connection value
            // unless a session-time case cleared the flag.
            if (includeConnection)
                data.properties.put(EventParam.connection.toString(), AppUtils.getNetworkType().toString());

            // Reached only when nothing above threw. Otherwise uploadType keeps its prior value,
            // which is null for a new EventData, and any keys already written stay in the map.
            data.uploadType = defaultPolicy;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Periodic flush driver meant to be called repeatedly: it reads the wall clock and compares it
     * with the two stored stamps. The upload stamp advances even when uploadEventsToServer does
     * nothing because uploads are disabled, which uses up that 5-minute window.
     */
    public void onStart() {
        long currenTime = System.currentTimeMillis();

        // The test is at or above the interval. With lastUploadTime at 1,000,000, a call at
        // 1,200,000 (gap 200,000) skips and a call at 1,300,000 (gap 300,000) flushes.
        if (lastUploadTime == 0 || (currenTime - lastUploadTime) >= uploadIntervalMs) {
            lastUploadTime = currenTime;

            // The immediate batch is flushed before the timer batch, and both pass through the
            // same gates in uploadEventsToServer.
            uploadEventsToServer(SendPolicy.ImmediateEvents);

            uploadEventsToServer(SendPolicy.TimerBasedEvents);
        }

        if (lastAccumulateTime == 0 || (currenTime - lastAccumulateTime) >= accumulateIntervalMs) {
            // The first pass only stores the time. If the first onStart runs at T, the first
            // accumulate flush happens on the first onStart at or after T + 1,800,000.
            if (lastAccumulateTime != 0) {
                uploadEventsToServer(SendPolicy.AccumulateBasedEvents);
            }
            lastAccumulateTime = currenTime;
        }
    }

    /**
     * After a reset, the next onStart flushes ImmediateEvents and TimerBasedEvents at once but
     * only restarts the accumulate window, so AccumulateBasedEvents wait another 30 minutes.
     */
    public void resetTimers() {
        lastUploadTime = 0;
        lastAccumulateTime = 0;
    }

    /**
     * CleverTap must be enabled in config. For the API event, the clevertapApiLog param must also
     * read true. Boolean.valueOf gives true only for the text true in any case, so a missing param
     * or a value such as yes turns API events off while all other events pass.
     */
    private boolean isCleverTapApiLogging(String eventType) {
        boolean shouldSendEvents = AppUtils.isClevertapEnabledConfig(config);
        if (shouldSendEvents && EventType.API.name().equals(eventType)) {
            shouldSendEvents = config != null && Boolean.valueOf(config.getParam(ConfigParams.ParamKey.clevertapApiLog));
        }
        return shouldSendEvents;
    }

    /**
     * Appsee opt-in is required. The API event is also gated by the clevertapApiLog param used in
     * the CleverTap check, so that one setting switches API events for both sinks.
     */
    private boolean isAppseeApiLogging(String eventType) {
        boolean shouldSendEvents = AppseeManager.getInstance().isOptedIn();
        if (shouldSendEvents && EventType.API.name().equals(eventType)) {
            shouldSendEvents = config != null && Boolean.valueOf(config.getParam(ConfigParams.ParamKey.clevertapApiLog));
        }
        return shouldSendEvents;
    }
}
