/*
 * Keeps four persistent queues of analytics events, one per send policy, and forwards single
 * events and user profiles to outside loggers. Each queue is a JSON object that maps a provider
 * name to an array of event objects. init must run before anything else: it stores the preference
 * store, context and provider scope, builds the uploader and reloads every queue from preferences,
 * wrapping arrays kept in the older flat form under the Freeway key. addEvent and the onEvent
 * callback append to one queue and then write that whole queue back to preferences, so memory and
 * storage change together. flushEvents hands a queue to an upload task on a single background
 * thread. The package-level helpers fold duplicate events, split a batch at a byte limit, wrap and
 * send a batch, replay one stored event to a logger and empty a queue.
 */
package com.meltario.freeway.android.events;

import android.content.Context;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.PreferenceStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the uploader's callback in loadStoredEvents, so data that the uploader hands back
 * through onEvent returns to the queue it came from. The class is package-private and its four
 * queue fields have package visibility.
 */
class EventBatcher implements EventTrackerBase.EventCallback {
    /**
     * Shared tag for every FileLogger call in this class, built from the library's module marker
     * and a fixed name.
     */
    static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "MetricsTracker");
    /**
     * Null until init runs, because loadStoredEvents is where it is built; uploadEvents needs it
     * to be set.
     */
    private FreewayEventTracker uploader;
    private PreferenceStore settings;
    private Context context;
    /**
     * Each queue maps a provider's name string to a JSONArray of event objects. loadStoredEvents
     * and clearEvents assign a new object instead of emptying the old one, so any reference taken
     * earlier keeps pointing at the detached object.
     */
    JSONObject wifiEvents = new JSONObject();
    JSONObject timerEvents = new JSONObject();
    JSONObject immediateEvents = new JSONObject();
    JSONObject accumulateEvents = new JSONObject();
    /**
     * Provider filter for appendEvent and appendEvents: with All, events from every provider are
     * queued; otherwise only events whose provider equals this value are kept. It stays All until
     * init sets it.
     */
    private TrackingOptions.Provider eventScope = TrackingOptions.Provider.All;
    /**
     * Chunk size in characters that pushProfile uses when it splits long string values.
     */
    private final int propertyLimit = 110;
    /**
     * Chunk size in characters that recordCleverTapEvent uses, and through it dispatchEvent.
     */
    private final int eventDataLimit = 512;
    /**
     * Chunk size in characters that recordFreewayEvent applies to string values.
     */
    private final int eventNameLimit = 250;
    /**
     * 512 * 1000 = 512000 bytes of UTF-8. isStringWithinLimit and splitByPayloadSize test against
     * it, and a total exactly equal to it still counts as within the limit.
     */
    private final int maxPayloadBytes = 512 * 1000;

    /**
     * Runs the tasks queued by flushEvents.
     */
    private ExecutorService executor;

    public EventBatcher() {
        // A single worker thread runs flush tasks one at a time in the order they were submitted,
        // so two flushes never overlap. Nothing in this class shuts the executor down.
        this.executor = Executors.newSingleThreadExecutor();
    }
    /**
     * Must be called before addEvent, flushEvents or uploadEvents. Those methods read settings and
     * uploader, and both are null until this method runs.
     */
    public void init(PreferenceStore settings, Context context, TrackingOptions.Provider scope) {
        this.settings = settings;
        this.context = context;
        this.eventScope = scope;
        // Also builds the uploader, so calling init again creates a new uploader and re-reads all
        // four queues from storage.
        loadStoredEvents();
    }

    /**
     * Callback entry point. The data is a JSON array in text form, and it goes back onto the named
     * queue for the given provider.
     */
    @Override
    public void onEvent(TrackingOptions.SendPolicy type, String data, TrackingOptions.Provider dispatcher) {
        handleUploadFailure(type, data, dispatcher);
    }

    /**
     * Restores the queues in a fixed order: timer, wifi, immediate, then accumulate. A stored
     * value can be a plain array in the older flat form or a provider-keyed object; each is turned
     * into the keyed form.
     */
    private void loadStoredEvents() {
        this.uploader = new FreewayEventTracker(settings);
        // From this point the uploader can call back into onEvent.
        this.uploader.setCallback(this);
        // All four stored strings are read before any parsing starts. A missing or empty value
        // leaves that queue as the empty object set at construction.
        String timerEventsJson = settings.getString(PreferenceStore.PreferenceKey.TIMER_BASED_EVENTS, true);
        String wifiEventsJson = settings.getString(PreferenceStore.PreferenceKey.WIFI_BASED_EVENTS, true);
        String immediateEventsJson = settings.getString(PreferenceStore.PreferenceKey.IMMEDIATE_EVENTS, true);
        String accumulateEventsJson = settings.getString(PreferenceStore.PreferenceKey.ACCUMULATE_EVENTS, true);

        try {
            // TextUtils.isEmpty is true for both null and "", so an absent key is skipped and does
            // not cause a parse error.
            if (!TextUtils.isEmpty(timerEventsJson)) {
                // A flat array means events stored before queues were split by provider. Those
                // events are all filed under the Freeway provider.
                if (isJsonArray(timerEventsJson)) {
                    // The field is reset first because wrapLegacyEvents writes into whatever
                    // object the field holds at that moment.
                    timerEvents = new JSONObject();
                    wrapLegacyEvents(timerEventsJson, TrackingOptions.SendPolicy.TimerBasedEvents);
                } else {
                    // Object form: the text is parsed as-is and replaces the queue, so providers
                    // keep their separate arrays.
                    timerEvents = new JSONObject(timerEventsJson);
                }
            }

            if (!TextUtils.isEmpty(wifiEventsJson)) {
                if (isJsonArray(wifiEventsJson)) {
                    wifiEvents = new JSONObject();
                    wrapLegacyEvents(wifiEventsJson, TrackingOptions.SendPolicy.WifiBasedEvents);
                } else {
                    wifiEvents = new JSONObject(wifiEventsJson);
                }
            }

            if (!TextUtils.isEmpty(immediateEventsJson)) {
                if (isJsonArray(immediateEventsJson)) {
                    immediateEvents = new JSONObject();
                    wrapLegacyEvents(immediateEventsJson, TrackingOptions.SendPolicy.ImmediateEvents);
                } else {
                    immediateEvents = new JSONObject(immediateEventsJson);
                }
            }

            if (!TextUtils.isEmpty(accumulateEventsJson)) {
                if (isJsonArray(accumulateEventsJson)) {
                    accumulateEvents = new JSONObject();
                    wrapLegacyEvents(accumulateEventsJson, TrackingOptions.SendPolicy.AccumulateBasedEvents);
                } else {
                    accumulateEvents = new JSONObject(accumulateEventsJson);
                }
            }

        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Parses the flat array and stores it under the Freeway provider's name in the queue matching
     * eventType. For example, a stored text of two events becomes an object with one key,
     * Provider.Freeway's toString(), that holds both events in their original order.
     */
    private void wrapLegacyEvents(String legacyJson, TrackingOptions.SendPolicy eventType) throws JSONException {
        JSONArray eventArray = new JSONArray(legacyJson);
        // A policy outside these four branches parses the text but stores nothing.
        if (eventType == TrackingOptions.SendPolicy.TimerBasedEvents) {
            timerEvents.put(TrackingOptions.Provider.Freeway.toString(), eventArray);
        } else if (eventType == TrackingOptions.SendPolicy.WifiBasedEvents) {
            wifiEvents.put(TrackingOptions.Provider.Freeway.toString(), eventArray);
        } else if (eventType == TrackingOptions.SendPolicy.ImmediateEvents) {
            immediateEvents.put(TrackingOptions.Provider.Freeway.toString(), eventArray);
        } else if (eventType == TrackingOptions.SendPolicy.AccumulateBasedEvents) {
            accumulateEvents.put(TrackingOptions.Provider.Freeway.toString(), eventArray);
        }
    }

    /**
     * Tests by trying to parse the whole string as a JSONArray. It returns true only if that parse
     * succeeds. Object text such as a stored provider-keyed queue fails, so this prints a stack
     * trace on every normal object-form load.
     */
    private boolean isJsonArray(final String json) {
        boolean valid = true;

        try {
            new JSONArray(json);
        } catch (JSONException exc) {
            valid = false;
            exc.printStackTrace();
        }

        return valid;
    }
    /**
     * Empties one queue both in memory and in preferences, where null is written under its key.
     * The next loadStoredEvents therefore sees an empty value and keeps the queue empty. A policy
     * without a case here changes nothing.
     */
    void clearEvents(TrackingOptions.SendPolicy eventType) {

        switch (eventType) {
            case ImmediateEvents:
                immediateEvents = new JSONObject();
                settings.putString(PreferenceStore.PreferenceKey.IMMEDIATE_EVENTS, null, true);
                break;
            case TimerBasedEvents:
                timerEvents = new JSONObject();
                settings.putString(PreferenceStore.PreferenceKey.TIMER_BASED_EVENTS, null, true);
                break;
            case WifiBasedEvents:
                wifiEvents = new JSONObject();
                settings.putString(PreferenceStore.PreferenceKey.WIFI_BASED_EVENTS, null, true);
                break;
            case AccumulateBasedEvents:
                accumulateEvents = new JSONObject();
                settings.putString(PreferenceStore.PreferenceKey.ACCUMULATE_EVENTS, null, true);
                break;
        }
    }

    /**
     * Puts events handed back through onEvent onto their queue again. Null, empty or unparsable
     * text is logged and dropped. Parsed data becomes a JSONArray, and only an array with at least
     * one element is re-queued.
     */
    private void handleUploadFailure(TrackingOptions.SendPolicy uploadFailedType, String failedEventsData, TrackingOptions.Provider dispatcher) {
        FileLogger.logInfo(logTag, "Handle upload data failure");
        // Logs the whole payload as text. Large batches produce long log lines.
        FileLogger.logInfo(logTag, "eventType => " + uploadFailedType + "\n eventData => " + failedEventsData);
        JSONArray eventDataArray;
        try {

            if (!TextUtils.isEmpty(failedEventsData)) {
                eventDataArray = new JSONArray(failedEventsData);
                if (eventDataArray != null && eventDataArray.length() > 0) {
                    // Goes through addEvents, so the re-queued events are stored in preferences at
                    // once and are kept if the process stops before the next flush.
                    addEvents(uploadFailedType, eventDataArray, dispatcher);
                }
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Merges the batch into the queue, then writes the queue to storage. The stored copy is
     * written only if appendEvents returns normally.
     */
    private void addEvents(TrackingOptions.SendPolicy uploadFailedType, JSONArray eventDataArray, TrackingOptions.Provider dispatcher) throws JSONException {
        appendEvents(uploadFailedType, eventDataArray, dispatcher);
        persistEvents(uploadFailedType);
    }

    /**
     * Serialises the whole queue for one policy and writes it under that policy's key. A queue of
     * any size is rewritten in full on each call.
     */
    private void persistEvents(TrackingOptions.SendPolicy eventType) {
        switch (eventType) {
            case ImmediateEvents:
                // Locks the queue object while toString runs, so an append under the same lock
                // cannot change the arrays halfway through serialisation.
                synchronized (immediateEvents) {
                    settings.putString(PreferenceStore.PreferenceKey.IMMEDIATE_EVENTS, immediateEvents.toString(), true);
                }
                break;
            case TimerBasedEvents:
                synchronized (timerEvents) {
                    settings.putString(PreferenceStore.PreferenceKey.TIMER_BASED_EVENTS, timerEvents.toString(), true);
                }
                break;
            case WifiBasedEvents:
                synchronized (wifiEvents) {
                    settings.putString(PreferenceStore.PreferenceKey.WIFI_BASED_EVENTS, wifiEvents.toString(), true);
                }
                break;
            case AccumulateBasedEvents:
                synchronized (accumulateEvents) {
                    settings.putString(PreferenceStore.PreferenceKey.ACCUMULATE_EVENTS, accumulateEvents.toString(), true);
                }
                break;

        }
    }

    /**
     * Public entry for queueing a single event. It appends the event, then persists the queue. The
     * queue is persisted even when the scope filter drops the event; in that case the unchanged
     * queue is written again.
     */
    public void addEvent(TrackingOptions.SendPolicy queueType, JSONObject event, TrackingOptions.Provider dispatcher) throws JSONException {

        appendEvent(queueType, event, dispatcher);
        persistEvents(queueType);
    }

    /**
     * Adds one event to the end of its provider's array in the chosen queue. If the provider has
     * no array yet, a new one-element array is created.
     */
    private void appendEvent(TrackingOptions.SendPolicy queueType, JSONObject event, TrackingOptions.Provider dispatcher) throws JSONException {

        // For example, with the scope set to Freeway, an event tagged with any other provider
        // returns here without error and is lost. With All, each provider gets its own array.
        if (eventScope == TrackingOptions.Provider.All || dispatcher == eventScope) {

            switch (queueType) {
                case ImmediateEvents:
                    synchronized (immediateEvents) {
                        // optJSONArray returns the stored array itself, or null if there is none.
                        // That is why the else branch can append in place without putting the
                        // array back.
                        JSONArray providerData = immediateEvents.optJSONArray(dispatcher.toString());
                        if (providerData == null) {
                            providerData = new JSONArray();
                            providerData.put(event);
                            // A new array only becomes part of the queue once it is put under the
                            // provider's name.
                            immediateEvents.put(dispatcher.toString(), providerData);
                        } else {
                            providerData.put(event);
                        }
                    }
                    break;
                case TimerBasedEvents:
                    synchronized (timerEvents) {
                        JSONArray providerData = timerEvents.optJSONArray(dispatcher.toString());
                        if (providerData == null) {
                            providerData = new JSONArray();
                            providerData.put(event);
                            timerEvents.put(dispatcher.toString(), providerData);
                        } else {
                            providerData.put(event);
                        }
                    }
                    break;
                case WifiBasedEvents:
                    synchronized (wifiEvents) {
                        JSONArray providerData = wifiEvents.optJSONArray(dispatcher.toString());
                        if (providerData == null) {
                            providerData = new JSONArray();
                            providerData.put(event);
                            wifiEvents.put(dispatcher.toString(), providerData);
                        } else {
                            providerData.put(event);
                        }
                    }
                    break;
                case AccumulateBasedEvents:
                    synchronized (accumulateEvents) {
                        JSONArray providerData = accumulateEvents.optJSONArray(dispatcher.toString());
                        if (providerData == null) {
                            providerData = new JSONArray();
                            providerData.put(event);
                            accumulateEvents.put(dispatcher.toString(), providerData);
                        } else {
                            providerData.put(event);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Appends each element of src to the end of dest, in order, and returns dest itself. When
     * either argument is null, dest is returned unchanged. getJSONObject throws JSONException for
     * any element of src that is not an object, and that exception reaches the caller.
     */
    private JSONArray concatArrays(JSONArray dest, JSONArray src)
            throws JSONException {
        if (dest != null && src != null) {
            for (int i = 0; i < src.length(); i++) {
                dest.put(src.getJSONObject(i));
            }
        }
        return dest;
    }

    /**
     * Merges a batch of events into a provider's array. The incoming events come first and the
     * events already stored follow them. For example, stored [C] and incoming [A, B] give [A, B,
     * C]. The incoming JSONArray object itself becomes the stored array and grows in place.
     */
    void appendEvents(TrackingOptions.SendPolicy queueType, JSONArray events, TrackingOptions.Provider dispatcher) throws JSONException {
        if (eventScope == TrackingOptions.Provider.All || dispatcher == eventScope) {
            // Holds the array that is stored under the provider's name. It is either the incoming
            // array extended in place or, when nothing was stored yet, the incoming array as it
            // is.
            JSONArray mergedEvents = null;
            switch (queueType) {

                case ImmediateEvents:
                    synchronized (immediateEvents) {
                        JSONArray providerData = immediateEvents.optJSONArray(dispatcher.toString());
                        // When the provider has no array yet, the batch is stored as-is and no
                        // copying happens.
                        mergedEvents = providerData != null ? concatArrays(events, providerData) : events;
                        immediateEvents.put(dispatcher.toString(), mergedEvents);
                    }
                    break;
                case TimerBasedEvents:
                    synchronized (timerEvents) {
                        JSONArray providerData = timerEvents.optJSONArray(dispatcher.toString());
                        mergedEvents = providerData != null ? concatArrays(events, providerData) : events;
                        timerEvents.put(dispatcher.toString(), mergedEvents);
                    }
                    break;
                case WifiBasedEvents:
                    synchronized (wifiEvents) {
                        JSONArray providerData = wifiEvents.optJSONArray(dispatcher.toString());
                        mergedEvents = providerData != null ? concatArrays(events, providerData) : events;
                        wifiEvents.put(dispatcher.toString(), mergedEvents);
                    }
                    break;
                case AccumulateBasedEvents:
                    synchronized (accumulateEvents) {
                        JSONArray providerData = accumulateEvents.optJSONArray(dispatcher.toString());
                        mergedEvents = providerData != null ? concatArrays(events, providerData) : events;
                        accumulateEvents.put(dispatcher.toString(), mergedEvents);
                    }
                    break;
            }
        }
    }

    /**
     * Splits string values longer than 110 characters into numbered keys, then passes the profile
     * on through e.d(context).h_3.a. The caller's map is changed in place. A null profile is
     * ignored. The two listed exception types are printed and swallowed.
     */
    public void pushProfile(Map<String, Object> profile) {
        if (profile != null) {

            try {
                // Must come before the hand-off so that the split keys are what gets passed on.
                truncateLongValues(profile, propertyLimit);
                com.clevertap.android.sdk.e.d(context).h_3.a(profile);
            } catch (com.clevertap.android.sdk.a.b_2 | com.clevertap.android.sdk.a.c_2 exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Same hand-off as pushProfile but for a JSONObject. No value splitting happens here, so long
     * strings are passed as they are.
     */
    public void pushProfileObject(JSONObject profile) {
        if (profile != null)

        {
            try {
                com.clevertap.android.sdk.e.d(context).h_3.a(profile);
            } catch (com.clevertap.android.sdk.a.b_2 | com.clevertap.android.sdk.a.c_2 exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Sends a named event map on through e.d(context).f.a. Nothing is sent when the map is null or
     * the tag is null or empty. String values longer than 512 characters are split first, which
     * changes the caller's map.
     */
    public void recordCleverTapEvent(Map<String, Object> eventObject, String eventTag) {
        if (eventObject != null && !TextUtils.isEmpty(eventTag)) {

            try {
                truncateLongValues(eventObject, eventDataLimit);
                com.clevertap.android.sdk.e.d(context).f.a(eventTag, eventObject);
            } catch (com.clevertap.android.sdk.a.b_2 | com.clevertap.android.sdk.a.c_2 exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Sends a named event to AppseeManager. It first splits string values at 250 characters and
     * then turns Long values into decimal strings. A null map or an empty tag means nothing is
     * logged.
     */
    public void recordFreewayEvent(Map<String, Object> eventObject, String eventTag) {
        if (eventObject != null && !TextUtils.isEmpty(eventTag)) {

            truncateLongValues(eventObject, eventNameLimit);
            // Runs after the split, so it only affects values that were Long to begin with. A
            // long's decimal text is at most 20 characters, well under the split size.
            stringifyLongValues(eventObject);
            AppseeManager.getInstance().logEvent(eventTag, eventObject);
        }
    }

    /**
     * Replaces each Long value with its decimal text. For example, 1500L becomes "1500". Integer,
     * Double and other number types are left unchanged. Only values of existing keys are replaced;
     * no key is added or removed.
     */
    private void stringifyLongValues(final Map<String, Object> eventObject) {
        Object value;

        for (String key : eventObject.keySet()) {
            value = eventObject.get(key);

            if (value instanceof Long)
                eventObject.put(key, String.valueOf(value));
        }
    }

    // Splits string values longer than the limit into chunks stored under numbered keys.
    private void truncateLongValues(final Map<String, Object> params, final int limit) {
        // Chunks are collected here and written back only after the loop. Changing params while
        // its entry set is being iterated would throw ConcurrentModificationException for the
        // standard java.util maps.
        Map<String, Object> truncatedMap = null;

        Set<Map.Entry<String, Object>> fullSet = params.entrySet();

        for (Map.Entry<String, Object> pairSet : fullSet) {
            Object value = pairSet.getValue();
            // Only String values are split. Numbers, booleans and nested objects pass through
            // whatever their length.
            if (value != null && value instanceof String) {
                String key = pairSet.getKey();
                String val = String.valueOf(pairSet.getValue());

                // A value of exactly limit characters stays whole. Only a longer one is split.
                if (val.length() > limit) {
                    if (truncatedMap == null)
                        truncatedMap = new LinkedHashMap<>();
                    splitValue(truncatedMap, val, key, limit);
                }
            }
        }

        // Each chunk is written into params. The first chunk reuses the original key, so it
        // replaces the long value. For example, with limit 110 a 250-character value under "note"
        // becomes "note" (110 chars), "note1" (110) and "note2" (30). An existing entry named like
        // a chunk key is overwritten.
        if (truncatedMap != null) {
            for (Map.Entry pairSet : truncatedMap.entrySet()) {
                // Removing before putting means an insertion-ordered map lists the key again at
                // the end. For a plain HashMap the removal has no visible effect.
                if (params.containsKey(pairSet.getKey()))
                    params.remove(pairSet.getKey());

                params.put((String) pairSet.getKey(), pairSet.getValue());
            }
        }
    }

    /**
     * Cuts val into consecutive pieces of at most limit characters. The pattern is greedy, so
     * every piece except the last is exactly limit long. For example, limit 3 and "abcdefg" give
     * "abc", "def", "g".
     */
    private void splitValue(final Map<String, Object> splitMap, final String val, final String key, final int limit) {
        final String pattern = ".{1," + limit + "}";
        // DOTALL lets "." match line breaks. Without it a newline would end a piece and be left
        // out of every chunk.
        final Pattern compiledPattern = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcherVal = compiledPattern.matcher(val);
        int index = 0;
        String chunkKey;

        if (matcherVal != null) {
            while (matcherVal.find()) {
                chunkKey = key;

                // The first piece keeps the bare key. Later pieces get the index appended as text:
                // key1, key2, and so on.
                if (index != 0)
                    chunkKey += index;

                // start and end give the exact span of the match, so the chunks join back into the
                // original string with nothing lost.
                splitMap.put(chunkKey, val.substring(matcherVal.start(), matcherVal.end()));
                index++;
            }//while
        }//if
    }


    /**
     * Returns at once. The upload runs later on the single worker thread, after any tasks
     * submitted before it. The returned Future is not kept, so the caller learns nothing of the
     * task's outcome.
     */
    public void flushEvents(TrackingOptions.SendPolicy queueType) {
        executor.submit(new EventUploadTask(this,queueType));
    }

    // Folds events of the same kind and identity into one aggregated entry.
    JSONArray mergeDuplicateEvents(JSONArray events) throws JSONException {
        // Stays null only when events is null. Any non-null input gives a new array, which is
        // empty when the input has no elements.
        JSONArray processedEvents = null;

        if (events != null) {
            processedEvents = new JSONArray();
            int totalEvents = events.length();

            if (totalEvents > 0) {

                // The first event is always kept unchanged and seeds the list that later events
                // are merged into.
                JSONObject firstEvent = events.optJSONObject(0);
                processedEvents.put(firstEvent);

                if (totalEvents > 1) {
                    // Each later event is compared with every entry kept so far, so the work grows
                    // with the square of the batch size. The first matching entry absorbs the
                    // event.
                    for (int i = 1; i < totalEvents; i++) {
                        JSONObject eventObject = events.optJSONObject(i);
                        boolean isEventMerged = false;

                        for (int j = 0; j < processedEvents.length(); j++) {

                            // Kept entries are the same objects as the input elements. Merging
                            // therefore changes the caller's JSONObjects too, not just the
                            // returned array.
                            JSONObject eventJson = processedEvents.optJSONObject(j);

                            // Names are compared ignoring case. An event whose name matches none
                            // of the branches below is never merged, so identical events of other
                            // kinds stay as separate entries.
                            if (eventObject.optString(MetricsTracker.EventParam.eventName.toString())
                                    .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.eventName.toString()))
                            ) {

                                // APP_SESSION_TIME events merge when their campaignId matches. For
                                // example, durations 30 and 45 with sessionCount 1 each become one
                                // entry with duration 75 and sessionCount 2.
                                if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.APP_SESSION_TIME.toString())) {

                                    if (eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString()))) {

                                        // optLong returns 0 for a missing field, so a field absent
                                        // on one side adds nothing to the sum.
                                        long totalDurationInSecs = eventJson.optLong(MetricsTracker.EventParam.totalDurationInSecs.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.totalDurationInSecs.toString());

                                        long duration = eventJson.optLong(MetricsTracker.EventParam.duration.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.duration.toString());

                                        long totalUsageInBytes = eventJson.optLong(MetricsTracker.EventParam.totalUsageInBytes.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.totalUsageInBytes.toString());

                                        eventJson.put(MetricsTracker.EventParam.totalDurationInSecs.toString(), totalDurationInSecs);
                                        eventJson.put(MetricsTracker.EventParam.duration.toString(), duration);
                                        eventJson.put(MetricsTracker.EventParam.totalUsageInBytes.toString(), totalUsageInBytes);

                                        // The timestamp is overwritten with the incoming event's.
                                        // Because the input is scanned in order, the merged entry
                                        // carries the timestamp of the last event folded into it.
                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        int sessionCount = eventJson.optInt(MetricsTracker.EventParam.sessionCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.sessionCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.sessionCount.toString(), sessionCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.APP_SESSION_TIME_2.toString())) {

                                    // APP_SESSION_TIME_2 merges only when appId, campaignId,
                                    // operatorId and connectionType all match and both events
                                    // contain totalSponUsage. If either lacks that field, the
                                    // events stay separate.
                                    if (eventObject.optString(MetricsTracker.EventParam.appId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.appId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.operatorId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.operatorId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.connectionType.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.connectionType.toString()))
                                            && eventObject.has(MetricsTracker.EventParam.totalSponUsage.toString()) && eventJson.has(MetricsTracker.EventParam.totalSponUsage.toString())) {

                                        // duration and usage are per-event amounts, so they are
                                        // added. The cumulative totals below keep the larger of
                                        // the two values instead.
                                        long duration = eventJson.optLong(MetricsTracker.EventParam.duration.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.duration.toString());

                                        long usage = eventJson.optLong(MetricsTracker.EventParam.usage.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.usage.toString());

                                        // Keeps the larger value. For example, a stored 100 and an
                                        // incoming 80 give 100. On a tie the incoming value is
                                        // taken, which is the same number.
                                        long totalSponDur = eventJson.optLong(MetricsTracker.EventParam.totalSponDur.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalSponDur.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalSponDur.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalSponDur.toString());

                                        long totalSponUsage = eventJson.optLong(MetricsTracker.EventParam.totalSponUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalSponUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalSponUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalSponUsage.toString());

                                        long totalNonSponDur = eventJson.optLong(MetricsTracker.EventParam.totalNonSponDur.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalNonSponDur.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalNonSponDur.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalNonSponDur.toString());

                                        long totalNonSponUsage = eventJson.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString());

                                        long totalDurInCurMode = eventJson.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString());

                                        long totalUsageInCurMode = eventJson.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString());

                                        // Takes the larger cost. A missing stored cost reads as
                                        // NaN, and a comparison with NaN is false, so the incoming
                                        // value is chosen.
                                        double cost = eventJson.optDouble(MetricsTracker.EventParam.totalCost.toString())
                                                > eventObject.optDouble(MetricsTracker.EventParam.totalCost.toString()) ?
                                                eventJson.optDouble(MetricsTracker.EventParam.totalCost.toString()) :
                                                eventObject.optDouble(MetricsTracker.EventParam.totalCost.toString());

                                        eventJson.put(MetricsTracker.EventParam.duration.toString(), duration);
                                        eventJson.put(MetricsTracker.EventParam.usage.toString(), usage);
                                        eventJson.put(MetricsTracker.EventParam.totalSponDur.toString(), totalSponDur);
                                        eventJson.put(MetricsTracker.EventParam.totalSponUsage.toString(), totalSponUsage);
                                        eventJson.put(MetricsTracker.EventParam.totalNonSponDur.toString(), totalNonSponDur);
                                        eventJson.put(MetricsTracker.EventParam.totalNonSponUsage.toString(), totalNonSponUsage);
                                        eventJson.put(MetricsTracker.EventParam.totalDurInCurMode.toString(), totalDurInCurMode);
                                        eventJson.put(MetricsTracker.EventParam.totalUsageInCurMode.toString(), totalUsageInCurMode);
                                        // The merged cost is stored as the string that
                                        // AppUtils.formatNumberWithDigits returns, not as a
                                        // number.
                                        String costStr = com.meltario.freeway.android.AppUtils.formatNumberWithDigits(3, 3, false, cost);
                                        eventJson.put(MetricsTracker.EventParam.totalCost.toString(), costStr);

                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        int sessionCount = eventJson.optInt(MetricsTracker.EventParam.sessionCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.sessionCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.sessionCount.toString(), sessionCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.APP_SESSION_TIME_DETAILED.toString()) ||
                                        eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                                equalsIgnoreCase(MetricsTracker.EventType.APP_SESSION_TIME_DETAILED_PC.toString())) {

                                    if (eventObject.optString(MetricsTracker.EventParam.appId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.appId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.operatorId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.operatorId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.connectionType.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.connectionType.toString()))) {

                                        long duration = eventJson.optLong(MetricsTracker.EventParam.duration.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.duration.toString());

                                        long usage = eventJson.optLong(MetricsTracker.EventParam.usage.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.usage.toString());

                                        long totalDurInCurMode = eventJson.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString());

                                        long totalUsageInCurMode = eventJson.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString());

                                        eventJson.put(MetricsTracker.EventParam.duration.toString(), duration);
                                        eventJson.put(MetricsTracker.EventParam.usage.toString(), usage);
                                        eventJson.put(MetricsTracker.EventParam.totalDurInCurMode.toString(), totalDurInCurMode);
                                        eventJson.put(MetricsTracker.EventParam.totalUsageInCurMode.toString(), totalUsageInCurMode);

                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        int sessionCount = eventJson.optInt(MetricsTracker.EventParam.sessionCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.sessionCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.sessionCount.toString(), sessionCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.APP_SESSION_TIME_SUMMARY.toString()) ||
                                        eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                                equalsIgnoreCase(MetricsTracker.EventType.APP_SESSION_TIME_SUMMARY_PC.toString())) {

                                    // The summary kinds merge on the same four fields. Here every
                                    // total keeps the larger value and only sessionCount is added.
                                    // For example, totalDuration 600 and 650 give 650.
                                    if (eventObject.optString(MetricsTracker.EventParam.appId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.appId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.operatorId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.operatorId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.connectionType.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.connectionType.toString()))) {

                                        long totalSponDur = eventJson.optLong(MetricsTracker.EventParam.totalSponDur.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalSponDur.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalSponDur.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalSponDur.toString());

                                        long totalSponUsage = eventJson.optLong(MetricsTracker.EventParam.totalSponUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalSponUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalSponUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalSponUsage.toString());

                                        long totalNonSponDur = eventJson.optLong(MetricsTracker.EventParam.totalNonSponDur.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalNonSponDur.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalNonSponDur.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalNonSponDur.toString());

                                        long totalNonSponUsage = eventJson.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString());

                                        double cost = eventJson.optDouble(MetricsTracker.EventParam.totalCost.toString())
                                                > eventObject.optDouble(MetricsTracker.EventParam.totalCost.toString()) ?
                                                eventJson.optDouble(MetricsTracker.EventParam.totalCost.toString()) :
                                                eventObject.optDouble(MetricsTracker.EventParam.totalCost.toString());

                                        long totalDuration = eventJson.optLong(MetricsTracker.EventParam.totalDuration.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalDuration.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalDuration.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalDuration.toString());

                                        long totalUsage = eventJson.optLong(MetricsTracker.EventParam.totalUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalUsage.toString());


                                        eventJson.put(MetricsTracker.EventParam.totalSponDur.toString(), totalSponDur);
                                        eventJson.put(MetricsTracker.EventParam.totalSponUsage.toString(), totalSponUsage);
                                        eventJson.put(MetricsTracker.EventParam.totalNonSponDur.toString(), totalNonSponDur);
                                        eventJson.put(MetricsTracker.EventParam.totalNonSponUsage.toString(), totalNonSponUsage);
                                        eventJson.put(MetricsTracker.EventParam.totalDuration.toString(), totalDuration);
                                        eventJson.put(MetricsTracker.EventParam.totalUsage.toString(), totalUsage);
                                        String costStr = com.meltario.freeway.android.AppUtils.formatNumberWithDigits(3, 3, false, cost);
                                        eventJson.put(MetricsTracker.EventParam.totalCost.toString(), costStr);

                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        int sessionCount = eventJson.optInt(MetricsTracker.EventParam.sessionCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.sessionCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.sessionCount.toString(), sessionCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.APP_SESSION_TIME_POST_COMPLETION.toString())) {

                                    // Post-completion events merge on campaignId and operatorId.
                                    // They are summed the same way as APP_SESSION_TIME: seconds,
                                    // duration, bytes and sessionCount.
                                    if (eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.operatorId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.operatorId.toString()))) {

                                        long totalDurationInSecs = eventJson.optLong(MetricsTracker.EventParam.totalDurationInSecs.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.totalDurationInSecs.toString());

                                        long duration = eventJson.optLong(MetricsTracker.EventParam.duration.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.duration.toString());

                                        long totalUsageInBytes = eventJson.optLong(MetricsTracker.EventParam.totalUsageInBytes.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.totalUsageInBytes.toString());

                                        eventJson.put(MetricsTracker.EventParam.totalDurationInSecs.toString(), totalDurationInSecs);
                                        eventJson.put(MetricsTracker.EventParam.duration.toString(), duration);
                                        eventJson.put(MetricsTracker.EventParam.totalUsageInBytes.toString(), totalUsageInBytes);

                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        int sessionCount = eventJson.optInt(MetricsTracker.EventParam.sessionCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.sessionCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.sessionCount.toString(), sessionCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.FREEWAY_SESSION_TIME.toString())) {

                                    // FREEWAY_SESSION_TIME merges on operatorId alone. Only
                                    // duration and sessionCount are added.
                                    if (eventObject.optString(MetricsTracker.EventParam.operatorId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.operatorId.toString()))) {
                                        long duration = eventJson.optLong(MetricsTracker.EventParam.duration.toString()) +
                                                eventObject.optLong(MetricsTracker.EventParam.duration.toString());

                                        eventJson.put(MetricsTracker.EventParam.duration.toString(), duration);
                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));
                                        int sessionCount = eventJson.optInt(MetricsTracker.EventParam.sessionCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.sessionCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.sessionCount.toString(), sessionCount);

                                        isEventMerged = true;
                                        break;
                                    }

                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.CAMPAIGN_DETAIL.toString())
                                        && eventObject.optBoolean(MetricsTracker.EventParam.beforeActive.toString()) == eventJson.optBoolean(MetricsTracker.EventParam.beforeActive.toString())) {

                                    // Campaign detail events merge on campaignId and location, and
                                    // their pageVisitedCount values are added. For example, 2 and
                                    // 3 give 5.
                                    if (eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString())) &&
                                            eventObject.optString(MetricsTracker.EventParam.location.toString())
                                                    .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.location.toString()))

                                    ) {

                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));
                                        int pageVisitedCount = eventJson.optInt(MetricsTracker.EventParam.pageVisitedCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.pageVisitedCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.pageVisitedCount.toString(), pageVisitedCount);


                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.APP_LAUNCH_FROM_EXTERNAL.toString())) {

                                    // External launches merge on campaignId and appId, and
                                    // launch_count is summed.
                                    if (eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString())) &&
                                            eventObject.optString(MetricsTracker.EventParam.appId.toString())
                                                    .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.appId.toString()))
                                    ) {

                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));
                                        int launchCount = eventJson.optInt(MetricsTracker.EventParam.launch_count.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.launch_count.toString());

                                        eventJson.put(MetricsTracker.EventParam.launch_count.toString(), launchCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP.toString())) {

                                    // Launches from within the app use the same keys and sum as
                                    // external launches, but they merge only with entries of their
                                    // own name.
                                    if (eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString())) &&
                                            eventObject.optString(MetricsTracker.EventParam.appId.toString())
                                                    .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.appId.toString()))
                                    ) {
                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        int launchCount = eventJson.optInt(MetricsTracker.EventParam.launch_count.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.launch_count.toString());

                                        eventJson.put(MetricsTracker.EventParam.launch_count.toString(), launchCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.REWARD_INSTALL_BUTTON_CLICK.toString())) {

                                    // Button clicks merge on campaignId alone, and
                                    // buttonClickCount is summed.
                                    if (eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString()))
                                    ) {
                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        long buttonClickCount = eventJson.optLong(MetricsTracker.EventParam.buttonClickCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.buttonClickCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.buttonClickCount.toString(), buttonClickCount);
                                        isEventMerged = true;
                                        break;
                                    }
                                } else if (eventJson.optString(MetricsTracker.EventParam.eventName.toString()).
                                        equalsIgnoreCase(MetricsTracker.EventType.CAMPAIGN_SESSION_TIME_2.toString())) {

                                    // CAMPAIGN_SESSION_TIME_2 merges on campaignId, operatorId and
                                    // connectionType. Every total keeps the larger value, cost is
                                    // kept as a formatted string, and only sessionCount is added.
                                    if (eventObject.optString(MetricsTracker.EventParam.campaignId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.campaignId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.operatorId.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.operatorId.toString()))
                                            && eventObject.optString(MetricsTracker.EventParam.connectionType.toString())
                                            .equalsIgnoreCase(eventJson.optString(MetricsTracker.EventParam.connectionType.toString()))
                                    ) {

                                        long totalSponDur = eventJson.optLong(MetricsTracker.EventParam.totalSponDur.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalSponDur.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalSponDur.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalSponDur.toString());

                                        long totalSponUsage = eventJson.optLong(MetricsTracker.EventParam.totalSponUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalSponUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalSponUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalSponUsage.toString());

                                        long totalNonSponDur = eventJson.optLong(MetricsTracker.EventParam.totalNonSponDur.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalNonSponDur.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalNonSponDur.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalNonSponDur.toString());

                                        long totalNonSponUsage = eventJson.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalNonSponUsage.toString());

                                        long totalDurInCurMode = eventJson.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalDurInCurMode.toString());

                                        long totalUsageInCurMode = eventJson.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalUsageInCurMode.toString());

                                        long totalUsage = eventJson.optLong(MetricsTracker.EventParam.totalUsage.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalUsage.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalUsage.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalUsage.toString());

                                        long totalDuration = eventJson.optLong(MetricsTracker.EventParam.totalDuration.toString())
                                                <= eventObject.optLong(MetricsTracker.EventParam.totalDuration.toString())
                                                ? eventObject.optLong(MetricsTracker.EventParam.totalDuration.toString()) :
                                                eventJson.optLong(MetricsTracker.EventParam.totalDuration.toString());

                                        double cost = eventJson.optDouble(MetricsTracker.EventParam.totalCost.toString())
                                                > eventObject.optDouble(MetricsTracker.EventParam.totalCost.toString()) ?
                                                eventJson.optDouble(MetricsTracker.EventParam.totalCost.toString()) :
                                                eventObject.optDouble(MetricsTracker.EventParam.totalCost.toString());


                                        eventJson.put(MetricsTracker.EventParam.totalSponDur.toString(), totalSponDur);
                                        eventJson.put(MetricsTracker.EventParam.totalSponUsage.toString(), totalSponUsage);
                                        eventJson.put(MetricsTracker.EventParam.totalNonSponDur.toString(), totalNonSponDur);
                                        eventJson.put(MetricsTracker.EventParam.totalNonSponUsage.toString(), totalNonSponUsage);
                                        eventJson.put(MetricsTracker.EventParam.totalDurInCurMode.toString(), totalDurInCurMode);
                                        eventJson.put(MetricsTracker.EventParam.totalUsageInCurMode.toString(), totalUsageInCurMode);
                                        eventJson.put(MetricsTracker.EventParam.totalDuration.toString(), totalDuration);
                                        eventJson.put(MetricsTracker.EventParam.totalUsage.toString(), totalUsage);
                                        String costStr = com.meltario.freeway.android.AppUtils.formatNumberWithDigits(3, 3, false, cost);
                                        eventJson.put(MetricsTracker.EventParam.totalCost.toString(), costStr);

                                        eventJson.put(MetricsTracker.EventParam.timestamp.toString(), eventObject.optString(MetricsTracker.EventParam.timestamp.toString()));

                                        int sessionCount = eventJson.optInt(MetricsTracker.EventParam.sessionCount.toString()) +
                                                eventObject.optInt(MetricsTracker.EventParam.sessionCount.toString());

                                        eventJson.put(MetricsTracker.EventParam.sessionCount.toString(), sessionCount);

                                        isEventMerged = true;
                                        break;
                                    }
                                }
                            }

                        }

                        // An unmatched event goes to the end of the result. Entries therefore keep
                        // the order in which each kind and identity first appeared.
                        if (!isEventMerged) {
                            processedEvents.put(eventObject);
                        }
                    }
                }
            }
        }

        return processedEvents;
    }

    /**
     * Replays one stored event object as a named event. The value under eventName, matched
     * ignoring case, becomes the name, and every other key is copied with its value as it is. If
     * no eventName key exists, name stays null and recordCleverTapEvent sends nothing.
     */
    void dispatchEvent(JSONObject eventJson) {

        Iterator<String> iterator = eventJson.keys();
        String name = null;
        Map<String, Object> params = new HashMap<>();

        while (iterator.hasNext()) {

            String key = iterator.next();
            if (key.equalsIgnoreCase(MetricsTracker.EventParam.eventName.toString())) {

                name = eventJson.optString(key);

            } else {
                // opt returns nested JSONObject or JSONArray values as they are; they are not
                // turned into maps or lists.
                params.put(key, eventJson.opt(key));
            }
        }

        recordCleverTapEvent(params, name);
    }

    /**
     * Wraps a batch as an object with the auth token and the events under "events", then gives its
     * text to the uploader. The uploader also receives the send policy and provider name, which
     * identify where a batch came from.
     */
    void uploadEvents(String providerName, JSONArray events, TrackingOptions.SendPolicy eventType) throws JSONException {
        JSONObject reportJson = new JSONObject();

        // The token is read twice, once for the test and once for the value. An empty or missing
        // token leaves the key out entirely.
        if (!TextUtils.isEmpty(settings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true)))
            reportJson.put(MetricsTracker.EventParam.token.toString(), settings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true));
        reportJson.put("events", events);
        // Logs the full event array, so large batches make long log lines.
        FileLogger.logInfo(logTag, "Freeway Events json to upload: " + events);

        uploader.send(reportJson.toString(), eventType, providerName);
    }

    /**
     * Measures the UTF-8 byte length, not the character count. A character that needs several
     * bytes counts several times, so 200000 such three-byte characters measure 600000 and fail the
     * 512000 check.
     */
    boolean isStringWithinLimit(String data) {
        return AppUtils.getUtf8ByteLength(data) <= maxPayloadBytes;
    }

    private boolean isSizeWithinLimit(int size) {
        return size <= maxPayloadBytes;
    }

    /**
     * Splits data into two arrays. The first holds the longest leading run of events whose
     * combined size fits in 512000 bytes; the second holds the rest, in order. The size counts
     * only each event's own JSON text, not the commas, brackets or wrapper added when sending.
     */
    JSONArray[] splitByPayloadSize(JSONArray data) throws JSONException {
        // Both slots are always replaced before returning, so callers never see null entries.
        JSONArray[] splittedData = new JSONArray[]{null, null};
        JSONArray eventsWithinLimit = new JSONArray();
        JSONArray eventsExceedingLimit = new JSONArray();


        // j is declared outside the loop so that the second loop starts exactly at the first event
        // that did not fit.
        int totalSpace = 0, j = 0;
        for (j = 0; j < data.length(); j++) {
            JSONObject eventObj = data.getJSONObject(j);
            int length = AppUtils.getUtf8ByteLength(eventObj.toString());
            // Stops at the first event that would overflow, and later smaller events are not
            // tried. For example, sizes 300000, 200000 and 20000 give a first part of two events
            // (500000 bytes), because adding the third would reach 520000. If the first event
            // alone is too large, the first array is empty.
            if (!isSizeWithinLimit(totalSpace + length))
                break;
            totalSpace += length;
            eventsWithinLimit.put(eventObj);
        }

        // Everything from the stopping point onward is copied with get, so elements of any JSON
        // type pass through. When every event fits, j equals the length and this array stays
        // empty.
        for (int i = j; i < data.length(); i++) {

            eventsExceedingLimit.put(data.get(i));

        }
        splittedData[0] = eventsWithinLimit;
        splittedData[1] = eventsExceedingLimit;
        return splittedData;
    }

}
