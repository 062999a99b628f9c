/*
 * Tracks bytes used per campaign and content id, persists the totals as JSON in UsageStore, and
 * reports time and data exhaustion to UsageListener observers. Byte counts enter through
 * handleDataLimit, which posts an UPDATE_USAGE message to a private HandlerThread.
 * WorkerHandlerCallback then runs updateUsage there under VpnSettings.lock, which resolves the uid
 * to a session record, stores the new total and posts results to the main-thread handler. The
 * store, the consumedData tree and the listener list are static and shared by every instance.
 */
package com.meltario.vpn.usage;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.vpn.eligibility.VpnSettings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageTracker implements Injector.Component {
    static final String tag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, UsageTracker.class.getSimpleName());
    /**
     * Assigned by the constructor and every context-taking static method; the static helpers below
     * read it without a null check, so one of those must run first.
     */
    private static UsageStore store;
    /**
     * Campaign id string mapped to an object of content id string to bytes used, e.g.
     * {"7":{"1":600,"2":300}}; mirrored to the store on each write, and null after clearUsageData
     * until reloaded.
     */
    static JSONObject consumedData;
    /**
     * Copy-on-write, so listener loops on the worker and main threads iterate a snapshot while
     * other code adds or removes listeners.
     */
    static List<UsageListener> listeners = new CopyOnWriteArrayList<>();


    /**
     * Indexed by msg.what in WorkerHandlerCallback, so message codes are Command ordinals; events
     * below plays the same role for NotifyEvent.
     */
    static Command[] commands = Command.values();
    private final long updateIntervalMs = 60000;
    private Context context;
    HandlerThread workerThread;
    Handler workerHandler;
    /**
     * Bound to the main looper, so exhaustion and usage-update callbacks reach listeners on the
     * main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper(), new MainHandlerCallback(this));
    NotifyEvent[] events = NotifyEvent.values();
    /**
     * Installed on workerHandler in the constructor, so it handles the Command messages.
     */
    private Handler.Callback mainCallback = new WorkerHandlerCallback(this);

    public UsageTracker(Context context) {
        this.context = context;
        // store must be set before loadConsumedData below reads from it, and the thread must be
        // started before getLooper, which needs a running thread.
        store = UsageStore.getInstance(context);
        workerThread = new HandlerThread(UsageTracker.class.getSimpleName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), mainCallback);
        loadConsumedData();
    }

    @Override
    public void start3() {
        // no op
    }

    public static void addListener(final UsageListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(final UsageListener listener) {
        if(listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }

        if(listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }

    /**
     * Wipes every saved key, not just usage; until loadConsumedData runs again, storeDataUsed
     * writes nothing because consumedData is null.
     */
    public static synchronized void clearUsageData(final Context context) {
        store = UsageStore.getInstance(context);
        store.clear();
        consumedData = null;
    }

    /**
     * Sets the content's stored usage to dataLimit plus any pending amount for the campaign, and
     * returns the limit. With clamp, a limit not above current usage is replaced by that usage and
     * nothing is stored: used 800 and limit 500 return 800; limit 1000 stores and returns 1000.
     */
    public static long applyDataLimit(final Context context, int campaignId, long dataLimit, int contentId, boolean clamp) {
        store = UsageStore.getInstance(context);
        boolean shouldSetDataLimit = true;
        if (clamp == true) {
            long dataUsed = getDataUsed(campaignId, contentId);
            if (dataLimit <= dataUsed) {
                dataLimit = dataUsed;
                shouldSetDataLimit = false;
            }
        }

        if (shouldSetDataLimit == true) {
            addRemainingData(campaignId, contentId, dataLimit);
        }

        return dataLimit;
    }

    /**
     * Folds any pending amount for the campaign into this content's entry, replacing its value,
     * then returns the campaign's content map or null.
     */
    private static synchronized JSONObject getContentUsage(int campaignId, int contentId) {
        final String key = "UsageData.Data.Remaining.ContentId." + campaignId;
        if (store.hasKey(key)) {
            long dataUsage = store.getLong(key);
            store.remove(key);
            storeDataUsed(campaignId, contentId, dataUsage);
        }
        return consumedData != null ? consumedData.optJSONObject(String.valueOf(campaignId)) : null;
    }

    /**
     * Sums every content entry under the campaign; contentId only picks where a pending amount is
     * folded in. {"1":600,"2":300} gives 900.
     */
    private static synchronized long getTotalUsage(final int campaignId, final int contentId) {
        long totalDataUsage = 0;
        final JSONObject object = getContentUsage(campaignId, contentId);
        if (object != null) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                long usage = object.optLong(key);
                totalDataUsage += usage;
            }
        }

        return totalDataUsage;
    }

    /**
     * Loads the saved JSON if it is not in memory yet, so it also works after clearUsageData.
     */
    public static long loadDataUsed(final Context context, int campaignId, int contentId) {
        store = UsageStore.getInstance(context);
        loadConsumedData();
        return getDataUsed(campaignId, contentId);
    }

    /**
     * A pending amount for the campaign replaces this content's stored value before the read; an
     * unknown campaign or content reads as 0.
     */
    public static synchronized long getDataUsed(int campaignId, int contentId) {
        final String key = "UsageData.Data.Remaining.ContentId." + campaignId;
        if (store.hasKey(key)) {
            long dataUsage = store.getLong(key);
            store.remove(key);
            addRemainingData(campaignId, contentId, dataUsage);
        }

        final JSONObject object = consumedData != null ? consumedData.optJSONObject(String.valueOf(campaignId)) : null;
        return object != null ? object.optLong(String.valueOf(contentId))
                : 0;
    }

    /**
     * Overwrites rather than adds; each call rewrites the whole JSON to the store, and does
     * nothing while consumedData is null.
     */
    private static synchronized void storeDataUsed(int campaignId, int contentId, long dataUsed) {
        if (consumedData != null) {
            JSONObject object = consumedData.optJSONObject(String.valueOf(campaignId));
            if (object == null) {
                object = new JSONObject();
            }

            try {
                object.put(String.valueOf(contentId), dataUsed);
                consumedData.put(String.valueOf(campaignId), object);

                store.putString("UsageData.Data.Collected.Per.ContentId", consumedData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Parses only while consumedData is null; an empty or unparsable saved string starts an empty
     * tree instead of failing.
     */
    private static synchronized void loadConsumedData() {
        if (consumedData == null) {
            final String s = store.getString("UsageData.Data.Collected.Per.ContentId");
            if (TextUtils.isEmpty(s)) {
                consumedData = new JSONObject();
            } else {
                try {
                    consumedData = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    consumedData = new JSONObject();
                }
            }
        }
    }

    /**
     * Adds any pending amount for the campaign to dataUsed and clears it, then stores the sum as
     * the content's total: pending 100 plus 500 stores 600.
     */
    private static void addRemainingData(int campaignId, int contentId, long dataUsed) {
        final String key = "UsageData.Data.Remaining.ContentId." + campaignId;
        if (store.hasKey(key)) {
            long dataUsage = store.getLong(key);
            dataUsed += dataUsage;
            store.remove(key);
        }

        storeDataUsed(campaignId, contentId, dataUsed);
    }

    /**
     * Returns at once; the count is processed later on the worker thread, in posting order.
     */
    public void handleDataLimit(int uid, long bytesAccumulated) {
        FileLogger.logInfo(tag, "handleDataLimit :: Uid = " + uid + ", bytesAccumulated = " + bytesAccumulated);
        Message m = workerHandler.obtainMessage(Command.UPDATE_USAGE.ordinal());
        m.obj = new UsageMessage(uid, bytesAccumulated);
        m.sendToTarget();
    }

    private void removeCampaign(int campaignId) {
        Map<String, UsageRecord> usageMap = VpnSettings.getSessionMap();

        if (usageMap != null) {
            Iterator<Map.Entry<String, UsageRecord>> iterator = usageMap.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue().getCampaignId() == campaignId) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Uses VpnSettings.getLastTimestamp as the clock; each record whose end time has passed is
     * removed and reported with uid 0 and reason TIME, one main-thread message per record.
     */
    protected void sendExpiredNotifications() {
        Map<String, UsageRecord> usageMap = VpnSettings.getSessionMap();
        if (usageMap != null) {
            final Iterator<Map.Entry<String, UsageRecord>> iterator = usageMap.entrySet().iterator();
            ExhaustionEvent.Reason reason = ExhaustionEvent.Reason.TIME;
            while (iterator.hasNext()) {
                Map.Entry<String, UsageRecord> entry = iterator.next();
                long currentTime = VpnSettings.getLastTimestamp();
                FileLogger.logInfo(tag, "notifyUsageUpdate :: currentTime = " + currentTime);
                long endTime = entry.getValue().getEndTime();
                FileLogger.logInfo(tag, "notifyUsageUpdate :: endTime = " + endTime);

                boolean currentTimeExceeds = (endTime != -1) ? (currentTime >= endTime) : false;

                if (currentTimeExceeds) {
                    iterator.remove();
                    Message message = mainHandler.obtainMessage(NotifyEvent.SEND_DATA_EXHAUSTED_INTENT.ordinal());
                    message.obj = new ExhaustionEvent(0, entry.getValue().getContentId(), entry.getValue().getCampaignId(), reason);
                    message.sendToTarget();
                    FileLogger.logInfo(tag, "notifyUsageUpdate :: currentTimeExceeds. Notifying");
                }
            }
        }
    }

    void updateUsage(int uid, long bytesAccumulated) {
        // Holds VpnSettings.lock for the whole check, so its reads and removals on the session map
        // do not interleave with other code that locks on it.
        synchronized (VpnSettings.lock) {
            checkUsageLimits(uid, bytesAccumulated);
        }
    }

    // Adds the accumulated bytes to the matching content's usage and notifies when its time or data limit is reached.
    private void checkUsageLimits(int uid, long bytesAccumulated) {
        boolean notifyUserOfDataExceded = false;


        Map<String, UsageRecord> usageMap = VpnSettings.getSessionMap();
        if (usageMap != null) {
            int campaignId = -1;
            int contentId = -1;
            boolean isOrganic = false;
            Map<Integer, Integer> portsMap = VpnSettings.getPortMap();
            Map<Integer, String> namesMap = VpnSettings.getNameMap();

            String packageName = null;
            ExhaustionEvent.Reason reason = ExhaustionEvent.Reason.TIME;
            // The uid resolves one of three ways. The uid equal to getAttemptCount takes content
            // and campaign from getCurrentMin and getCurrentMax. A uid in the port map takes that
            // value as its campaign, and later as its content. Otherwise the fixed package record,
            // if present, supplies both. With none, campaignId stays -1.
            if (uid == VpnSettings.getAttemptCount()) {
                isOrganic = true;
                contentId = VpnSettings.getCurrentMin();
                campaignId = VpnSettings.getCurrentMax();
            } else if (portsMap != null && portsMap.containsKey(uid)) {
                isOrganic = false;
                campaignId = portsMap.get(uid);
            } else if (usageMap.containsKey("com.freeway.datapass.offer")) {
                isOrganic = false;
                packageName = "com.freeway.datapass.offer";
                final UsageRecord record = usageMap.get(packageName);
                if (record != null) {
                    contentId = record.getContentId();
                    campaignId = record.getCampaignId();
                }
            }

            UsageRecord currentUsageRecord = null;
            // Any missing map or an unresolved campaign skips accounting, but the expiry sweep and
            // the delayed update below still run.
            if (namesMap == null
                    || portsMap == null
                    || campaignId <= 0
                    || usageMap == null) {

            } else {
                if (isOrganic == false && TextUtils.isEmpty(packageName)) {
                    // For a port-mapped uid the content id is the same port-map value, and the
                    // package name comes from the name map.
                    contentId = portsMap.get(uid);
                    packageName = namesMap.get(uid);
                }

                boolean found = false;
                // Takes the first record, in map iteration order, whose content id matches; with
                // no match nothing is counted or reported.
                for (Map.Entry<String, UsageRecord> entry : usageMap
                        .entrySet()) {
                    if (entry.getValue().getContentId() == contentId) {
                        currentUsageRecord = entry.getValue();
                        found = true;
                        break;
                    }
                }

                if (found) {

                    if (isOrganic == false && VpnSettings.getIdMap() != null
                            && VpnSettings.getIdMap().containsKey(contentId)) {
                        // For non-organic traffic the id map, when it has the content, overrides
                        // the campaign used for totals and events.
                        campaignId = (Integer) VpnSettings.getIdMap().get(contentId);
                    }

                    FileLogger.logInfo(tag, "notifyUsageUpdate :: uid = " + uid);
                    FileLogger.logInfo(tag, "notifyUsageUpdate :: bytesAccumulated = " + bytesAccumulated);
                    FileLogger.logInfo(tag, "notifyUsageUpdate :: contentId = " + contentId);
                    FileLogger.logInfo(tag, "notifyUsageUpdate :: campaignId = " + campaignId);
                    long dataInPrefForContentId = getDataUsed(currentUsageRecord.getCampaignId(), currentUsageRecord.getContentId());
                    FileLogger.logInfo(tag, "notifyUsageUpdate :: dataInPrefForContentId = " + dataInPrefForContentId);
                    long currentTime = VpnSettings.getLastTimestamp();
                    FileLogger.logInfo(tag, "notifyUsageUpdate :: currentTime = " + currentTime);
                    long endTime = currentUsageRecord.getEndTime();
                    FileLogger.logInfo(tag, "notifyUsageUpdate :: endTime = " + endTime);

                    // An end time of -1 never expires; an expired record skips byte accounting, so
                    // these bytes are not stored.
                    boolean currentTimeExceeds = (endTime != -1) ? (currentTime >= endTime) : false;

                    if (currentTimeExceeds) {
                        notifyUserOfDataExceded = true;
                        reason = ExhaustionEvent.Reason.TIME;
                        FileLogger.logInfo(tag, "notifyUsageUpdate :: currentTimeExceeds. Notifying");
                    } else {
                        long dataLimit = currentUsageRecord.getDataLimit();
                        FileLogger.logInfo(tag, "notifyUsageUpdate :: data Limit = " + dataLimit);

                        long dataUsedForCurrentContentId = dataInPrefForContentId
                                + bytesAccumulated;
                        FileLogger.logInfo(tag, "notifyUsageUpdate :: total dataUsed for current content id = " + dataUsedForCurrentContentId);

                        // The campaign total covers every content under it, so the limit applies
                        // to the campaign's combined usage.
                        final long totalDataUsage = getTotalUsage(campaignId, contentId);
                        long datausage = totalDataUsage + bytesAccumulated;
                        FileLogger.logInfo(tag, "notifyUsageUpdate :: totalusage = " + totalDataUsage);
                        FileLogger.logInfo(tag, "notifyUsageUpdate :: totalusage + byteaccumalated = " + datausage);
                        // -1 disables the data limit; reaching the limit exactly counts as
                        // exceeded.
                        boolean isDataExceeded = (datausage >= dataLimit && dataLimit != -1);
                        if (isDataExceeded) {
                            notifyUserOfDataExceded = true;
                            reason = ExhaustionEvent.Reason.DATA;
                            FileLogger.logInfo(tag, "notifyUsageUpdate :: data Limit exceeded. Notifying");
                        }

                        if (notifyUserOfDataExceded) {
                            // Caps the stored value so the campaign total lands on the limit. With
                            // limit 1000, a campaign total of 900 of which this content has 600,
                            // and 250 new bytes, this stores 1000 - 900 + 600 = 700 instead of
                            // 850.
                            dataUsedForCurrentContentId = dataLimit - totalDataUsage
                                    + dataInPrefForContentId;
                            FileLogger.logInfo(tag, "notifyUsageUpdate :: notifyUserOfDataExceded. Updating dataUsedForCurrentContentId = " + dataUsedForCurrentContentId);

                        }

                        addRemainingData(currentUsageRecord.getCampaignId(), currentUsageRecord.getContentId(), dataUsedForCurrentContentId);

                        // Listeners get the raw, uncapped byte count here on the worker thread;
                        // organic traffic passes a null package name.
                        if (isOrganic || (!isOrganic && packageName != null)) {
                            if (contentId != -1 && bytesAccumulated > 0) {
                                if(listeners != null && listeners.size() > 0) {
                                    for(final UsageListener listener : listeners) {
                                        listener.onDataAccumulated(packageName, contentId, bytesAccumulated);
                                    }
                                }
                            }

                        }
                    }

                    if (notifyUserOfDataExceded) {
                        // Drops every session record with this campaign id before posting the
                        // event.
                        removeCampaign(campaignId);
                        Message message = mainHandler.obtainMessage(NotifyEvent.SEND_DATA_EXHAUSTED_INTENT.ordinal());
                        message.obj = new ExhaustionEvent(uid, contentId, campaignId, reason);
                        message.sendToTarget();
                    }
                }
            }

            if (notifyUserOfDataExceded == false) {
                sendExpiredNotifications();
            }

            // Every update posts its own delayed broadcast, so n updates within a minute yield n
            // usage callbacks about a minute later.
            final Message message = mainHandler.obtainMessage(NotifyEvent.SEND_UPDATED_CONSUMED_DATA.ordinal());
            mainHandler.sendMessageDelayed(message, 60000);
        }
    }

    /**
     * Ordinals double as Message.what codes; WorkerHandlerCallback handles UPDATE_USAGE and
     * SHUTDOWN and returns false for TIME_USAGE.
     */
    enum Command {
        UPDATE_USAGE,
        TIME_USAGE,
        SHUTDOWN
    }

    enum NotifyEvent {
        SEND_UPDATED_CONSUMED_DATA,
        SEND_DATA_EXHAUSTED_INTENT
    }

    /**
     * Carries a uid and byte count from handleDataLimit to the worker thread in Message.obj.
     */
    static class UsageMessage {
        final int uid;
        final long bytesAccumulated;

        private UsageMessage(int uid, long bytesAccumulated) {
            this.uid = uid;
            this.bytesAccumulated = bytesAccumulated;
        }
    }
}
