/*
 * Process-wide static store for VPN connection and eligibility settings. Most members are plain
 * getters and setters over static fields. Built-in defaults cover the gateway, carrier proxy and
 * tmp proxy endpoints, which buildEligibility reads to build connection profiles. Collections are
 * held by reference: the map and list setters replace the stored object, while setSessionMap
 * merges into it under lock. postTokenExpired moves token-expiry handling onto the main thread,
 * and buildConnectRequest formats an HTTP CONNECT request from the current host and port.
 */
package com.meltario.vpn.eligibility;

import android.os.Handler;

import com.d.core.app.ContextApplication;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.meltario.vpn.ProviderManager;
import com.meltario.vpn.ConfigHolder;
import com.meltario.vpn.control.Callback;
import com.meltario.vpn.usage.UsageRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VpnSettings {
    /**
     * A non-null label lets VpnEligibilityManager.setPrimaryForced start or restart checks.
     */
    public static String label;
    private static boolean enabled;
    private static int[] selectedIds;
    private static int[] presetIds = null;
    /**
     * The per-id maps start empty, not null, until a setter replaces them; a setter given null
     * stores null.
     */
    private static Map<Integer, Boolean> statusMap = new HashMap();
    private static Map<Integer, Integer> valueMap = new HashMap<>();
    private static String appName = "SampleTunnel";
    /**
     * These defaults are used until a setter replaces them; getHost and getPort also feed
     * buildConnectRequest.
     */
    private static String host = "gateway.example";
    private static String port = "443";
    /**
     * buildEligibility passes getMode() as bytes into every profile it builds.
     */
    private static String mode = "test";
    /**
     * Endpoints that buildEligibility uses for the forced and verified cases: the carrier proxy
     * for secondary forced and verified, the tmp proxy for primary forced.
     */
    private static String carrierProxyHost = "relay.example";
    private static String carrierProxyPort = "8080";
    private static String tmpProxyHost = "fallback.example";
    private static String tmpProxyPort = "5555";
    private static boolean sponsored;
    /**
     * TokenExpiredTask also uses this tag for its log lines.
     */
    protected static final String logTag = LogTags.formatMessage(LogModule.VPN_LIB, "VpnDataAccessor");
    private static List<String> hostList = new ArrayList<>();
    private static Map<Integer, Integer> portMap = new HashMap<>();
    private static Map<Integer, String> nameMap = new HashMap<>();
    private static Map<Integer, Integer> idMap = new HashMap<>();
    private static Map<Integer, Integer> countMap = new HashMap<>();
    private static boolean allowed = true;
    private static boolean active = true;
    private static boolean restricted = false;
    private static boolean suspended = false;
    /**
     * Resolved once when the class loads; isPolicyAllowed and isPolicyBlocked both read this
     * instance.
     */
    private static ProviderManager policy = ProviderManager.getInstance();
    private static boolean networkActive = false;
    private static boolean secure = true;
    private static boolean paused = false;
    private static int attemptCount = 0;
    private static boolean verifying;
    private static Map<String, UsageRecord> sessionMap = new HashMap<>();
    private static boolean connected;
    private static String connectionTag;
    private static boolean pendingFlag;
    private static String pendingMessage;
    private static Map<Integer, Long> timestampMap = new HashMap<>();
    private static Map<Integer, Integer> counterMap = new HashMap<>();
    private static boolean ready = true;
    private static boolean reachable;
    /**
     * Guards sessionMap in setSessionMap and getSessionMap. It is public, so callers can hold it
     * across several reads of the map.
     */
    public static Object lock = new Object();
    private static int maxValue = 110;
    private static int minValue = 0;

    /**
     * Initialised at class load from minValue and maxValue, which gives 0 and 110.
     */
    private static int currentMin = minValue;

    private static int currentMax = maxValue;
    private static boolean polling;
    private static ConfigHolder currentProfile;
    private static boolean addPacketLength;
    private static boolean lollipopOs;
    private static long lastTimestamp;
    public static int pollCount = 10;
    public static int timeoutSeconds = 30;
    public static int intervalSeconds = 30;
    public static int maxRetries = 5;
    /**
     * Package-private so that TokenExpiredTask can call it; null means no one is told of token
     * expiry.
     */
    static Callback tokenListener;

    public static Map<Integer, Boolean> getStatusMap() {
        return statusMap;
    }

    public static Map<Integer, Integer> getValueMap() {
        return valueMap;
    }

    public static void setValueMap(Map<Integer, Integer> map) {
        valueMap = map;
    }

    public static void setTokenListener(Callback tokenListener) {
        VpnSettings.tokenListener = tokenListener;
    }

    public static void clearTokenListener() {
        tokenListener = null;
    }

    public static String getAppName() {
        return appName;
    }

    /**
     * Returns null rather than an empty array when the map is null or empty. Ids come out in the
     * map's iteration order, which a HashMap does not fix, so keys 7 and 3 give a two-element
     * array in either order.
     */
    public static int[] getPortIds() {
        Set<Integer> keys;
        int[] ids = null;
        if (!(portMap == null || (keys = portMap.keySet()) == null)) {
            int n = keys.size();
            if (n > 0) {
                ids = new int[n];
                int i = 0;
                for (int id : keys) {
                    ids[i] = id;
                    i++;
                }
            }
        }
        return ids;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setAttemptCount(int value) {
        attemptCount = value;
    }

    public static int getAttemptCount() {
        return attemptCount;
    }

    public static void setNetworkActive(boolean networkActive) {
        VpnSettings.networkActive = networkActive;
    }

    public static boolean isNetworkActive() {
        return networkActive;
    }

    public static boolean isSecure() {
        return secure;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean paused) {
        VpnSettings.paused = paused;
    }

    public static boolean isRestricted() {
        return restricted;
    }

    public static void setActive(boolean active) {
        VpnSettings.active = active;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setAllowed(boolean allowed) {
        VpnSettings.allowed = allowed;
    }

    public static boolean isAllowed() {
        return allowed;
    }

    public static Map<Integer, Integer> getPortMap() {
        return portMap;
    }

    public static void setPortMap(Map<Integer, Integer> portMap) {
        VpnSettings.portMap = portMap;
    }

    public static ConfigHolder getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(ConfigHolder profile) {
        currentProfile = profile;
    }

    /**
     * Whether the gateway's data packets carry a 2-byte length header.
     */
    public static void setAddPacketLength(boolean addPacketLength) {
        VpnSettings.addPacketLength = addPacketLength;
    }

    public static boolean isAddPacketLength() {
        return addPacketLength;
    }

    public static void setLollipopOs(boolean lollipopOs) {
        VpnSettings.lollipopOs = lollipopOs;
    }

    public static Map<Integer, String> getNameMap() {
        return nameMap;
    }

    public static void setNameMap(Map<Integer, String> nameMap) {
        VpnSettings.nameMap = nameMap;
    }

    public static Map<Integer, Integer> getIdMap() {
        return idMap;
    }

    public static void setIdMap(Map<Integer, Integer> idMap) {
        VpnSettings.idMap = idMap;
    }

    public static void setHostList(List<String> hosts) {
        // Stores the caller's list itself, so later changes to that list show through getHostList.
        hostList = hosts;
    }

    public static List<String> getHostList() {
        return hostList;
    }

    public static void setHost(String host) {
        VpnSettings.host = host;
    }

    public static void setPort(String port) {
        VpnSettings.port = port;
    }

    public static void setMode(String mode) {
        VpnSettings.mode = mode;
    }

    public static String getPort() {
        return port;
    }

    public static String getHost() {
        return host;
    }

    public static String getMode() {
        return mode;
    }

    public static String getCarrierProxyPort() {
        return carrierProxyPort;
    }

    public static String getCarrierProxyHost() {
        return carrierProxyHost;
    }

    public static String getTmpProxyPort() {
        return tmpProxyPort;
    }

    public static String getTmpProxyHost() {
        return tmpProxyHost;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isPolicyAllowed() {
        // Delegates to the ProviderManager instance. On metered networks buildEligibility uses it
        // to choose between NONSPONSORED and the reimbursement categories.
        return policy.isDataFlex();
    }

    public static boolean isPolicyBlocked() {
        return policy.isFreeway();
    }

    public static String buildConnectRequest() {
        // Lines end in a bare newline and the request ends with an empty line. With host h and
        // port 443, both the request target and the Host header read h:443.
        String format = "CONNECT %s HTTP/1.1\nHost: %s\nX-Tf-Access: yes\n\n";
        String hostScheme = "%s:%s";
        return String.format(format, new Object[]{String.format(hostScheme, new Object[]{getHost(), getPort()}), String.format(hostScheme, new Object[]{getHost(), getPort()})});
    }

    public static void postTokenExpired() {
        // Posts rather than runs, so TokenExpiredTask runs later on the main looper, even when
        // called from the verifier's executor thread; the caller returns before the VPN is
        // disconnected.
        new Handler(ContextApplication.getContext().getMainLooper()).post(new TokenExpiredTask());
    }

    public static void setLabel(String label) {
        VpnSettings.label = label;
    }

    public static void setSponsored(boolean sponsored) {
        VpnSettings.sponsored = sponsored;
    }

    public static boolean isSponsored() {
        return sponsored;
    }

    public static void setVerifying(boolean verifying) {
        VpnSettings.verifying = verifying;
    }

    public static boolean isVerifying() {
        return verifying;
    }

    public static void setSessionMap(Map<String, UsageRecord> records) {
        // Merges rather than replaces: entries in records overwrite entries with the same key and
        // the others are kept, while null clears the map. Example: stored {a, b} plus records {b,
        // c} gives a, the new b, and c.
        synchronized (lock) {

            if (records != null) {
                for (String key : records.keySet()) {
                    sessionMap.put(key, records.get(key));
                }
            } else {
                sessionMap.clear();
            }
        }
    }

    public static Map<String, UsageRecord> getSessionMap() {
        Map<String, UsageRecord> map;
        synchronized (lock) {

            // Returns the same map object that setSessionMap updates, so reads made after the lock
            // is released see later merges.
            map = sessionMap;
        }
        return map;
    }

    public static void setLastTimestamp(long timestamp) {
        lastTimestamp = timestamp;
    }

    public static long getLastTimestamp() {
        return lastTimestamp;
    }

    public static void setConnected(boolean connected) {
        VpnSettings.connected = connected;
    }

    public static void setConnectionTag(String connectionTag) {
        VpnSettings.connectionTag = connectionTag;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getConnectionTag() {
        return connectionTag;
    }

    public static void setPending(String msg, boolean flag) {
        pendingFlag = flag;
        pendingMessage = msg;
    }

    public static boolean isPendingFlag() {
        return pendingFlag;
    }

    public static String getPendingMessage() {
        return pendingMessage;
    }

    public static void putTimestamp(int regionId, long timestamp) {
        // A second put for the same id replaces the earlier time.
        timestampMap.put(Integer.valueOf(regionId), Long.valueOf(timestamp));
    }

    public static long getTimestamp(int regionId) {
        Long ts = (Long) timestampMap.get(Integer.valueOf(regionId));
        // An id that was never stored, or was dropped by resetMaps, reads as 0.
        if (ts != null) {
            return ts.longValue();
        }
        return 0;
    }

    public static Map<Integer, Integer> getCounterMap() {
        return counterMap;
    }

    public static void resetMaps() {
        // Replaces both maps with new empty ones instead of clearing them, so a map obtained
        // earlier through getCounterMap keeps its old contents.
        counterMap = new HashMap<>();
        timestampMap = new HashMap<>();
    }

    public static void setStatusMap(Map<Integer, Boolean> regionStatusMap) {
        statusMap = regionStatusMap;
    }

    public static int getMaxValue() {
        return maxValue;
    }

    public static void setMinValue(int minValue) {
        VpnSettings.minValue = minValue;
    }

    public static void setCurrentMax(int currentMax) {
        VpnSettings.currentMax = currentMax;
    }

    public static void setCurrentMin(int currentMin) {
        VpnSettings.currentMin = currentMin;
    }

    public static void resetRange() {
        // Example: after setCurrentMax(80) and setCurrentMin(20) this restores 110 and 0, unless
        // setMinValue has changed the minimum since.
        currentMax = maxValue;
        currentMin = minValue;
    }

    public static int getCurrentMax() {
        return currentMax;
    }

    public static int getCurrentMin() {
        return currentMin;
    }

    public static boolean isReachable() {
        return reachable;
    }

    public static void setReachable(boolean reachable) {
        VpnSettings.reachable = reachable;
    }

    public static boolean isPolling() {
        return polling;
    }

    public static void setPolling(boolean polling) {
        VpnSettings.polling = polling;
    }

    /**
     * Returns the stored array itself, which stays null until setSelectedIds gets a non-null list.
     */
    public static int[] getSelectedIds() {
        return selectedIds;
    }

    public static void setSelectedIds(List<Integer> idList) {
        int[] ids = null;
        // A null list stores null. Otherwise each element is unboxed in order, so [4, 9] becomes
        // {4, 9}, an empty list gives an empty array, and a null element throws
        // NullPointerException.
        if (idList != null) {
            int length = idList.size();
            ids = new int[length];
            for (int i = 0; i < length; i++) {
                ids[i] = ((Integer) idList.get(i)).intValue();
            }
        }
        selectedIds = ids;
    }
}
