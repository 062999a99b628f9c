/*
 * Resolves the API, AT&T proxy, CSP and Verizon proxy hostnames to IP addresses, saves the results
 * in the PreferenceStore and passes them to the native layer. start3 must run first, because it
 * obtains the store and the eligibility manager and creates the fallback ipCache. start then loads
 * the cached IPs into a DomainInfo, resolves only when needed, and sets up a single-thread
 * scheduler that repeats refreshDomains, applyEndpoints and notifyEligibility. The update methods
 * change one endpoint and run the same three steps on the caller's thread, while stop cancels the
 * periodic task and shuts the scheduler down.
 */
package com.meltario.freewaysdk.android.base;

import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.utils.HostResolver;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.freewaysdk.android.web.ApiUrls;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Internal class that is responsible for dns resolution, caching and updating values to lib
 */
public class DomainCacheManager implements Injector.Component {
    private static final String LOG_TAG = LogTags.formatMessage(
            LogTags.LogModule.SDK_LIB,
            SdkUtils.decryptHexString("")
    );

    /**
     * Persists the last-known IPs, the CSP domain and port, and the LAST_DNS timestamp, so a later
     * start can reuse them without a lookup.
     */
    private PreferenceStore store;
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the periodic RefreshTask; every reschedule cancels the previous one first, so at
     * most one task is scheduled at a time.
     */
    private ScheduledFuture<?> refreshFuture;
    /**
     * Current domains and IPs; every refresh writes into this one object and applyEndpoints reads
     * all of it.
     */
    private DomainInfo domains;
    private EligibilityManager eligibilityManager;
    /**
     * Extra API hostnames mapped to their last resolved IPs; resolveFallbackIps refreshes them and
     * updateApiIps pushes each one as an API IP.
     */
    private Map<String, String> ipCache;

    /**
     * Receives every domain, IP and port in one call; applyEndpoints passes the AT&T port as the
     * literal 8080.
     */
    private native void nativeSetProxyEndPoint(String apiDomain, String apiIp,
                                                String cspDomain, String cspIp, int cspPort,
                                                String attDomain, String attIp, int attPort,
                                                String verizonDomain, String verizonIp, int verizonPort);

    /**
     * Start domain info lookup, cache processes
     * @return true if start success
     */
    public boolean start() {
        // A new scheduler is created on each start and shut down by stop, so stop depends on start
        // having run.
        scheduler = Executors.newScheduledThreadPool(1);

        boolean start = initDomainInfo();
        if (start) {
            // Resolves immediately only when the store gave back a null API IP; otherwise the
            // cached values serve until scheduleRefresh decides.
            if (!domains.hasApiIp()) {
                refreshDomains(SERVER_TYPE.ALL);
            }

            // force is false here, so a recent LAST_DNS delays the first periodic run instead of
            // resolving again.
            scheduleRefresh(false, SERVER_TYPE.ALL);
            applyEndpoints(SERVER_TYPE.ALL);
            notifyEligibility(SERVER_TYPE.ALL);
        }

        return start;
    }

    /**
     * Stops and cleans up cache and refresh process
     */
    public void stop() {
        // ipCache is still null if start3 never ran.
        if (ipCache != null) {
            ipCache.clear();
        }

        if (refreshFuture != null) {
            // Passing true interrupts a refresh that is already running on the scheduler thread.
            refreshFuture.cancel(true);
        }

        refreshFuture = null;
        scheduler.shutdownNow();
    }

    /**
     * Update custom csp domain if applicable
     * @param cspDomain Custom csp domain
     */
    public void updateCspEndpoint(String cspDomain, int cspPort) {
        if (TextUtils.isEmpty(cspDomain)) {
            return;
        }

        // A null stored domain never equals the new one, so the first call after a reset always
        // counts as a change.
        String previousCspDomain = store.getString(PreferenceStore.PreferenceKey.PREVIOUS_CSP_DOMAIN);
        Logger.debugExtra(LOG_TAG, "", previousCspDomain);
        Logger.debugExtra(LOG_TAG, "", cspDomain);

        int previousCspPort = store.getInt(PreferenceStore.PreferenceKey.PREVIOUS_CSP_PROXY_PORT);
        // A port written inside the domain overrides the cspPort argument: "host:3128" gives
        // domain "host" and port 3128. A string with more than one colon is kept whole, and a
        // non-numeric port makes Integer.parseInt throw NumberFormatException out of this method.
        if(cspDomain.contains(":")){
            String [] updatedCspDomain = cspDomain.split(":");
            if(updatedCspDomain.length == 2){
                cspDomain = updatedCspDomain[0];
                cspPort = Integer.parseInt(updatedCspDomain[1]);
            }
        }

        Logger.debugExtra(LOG_TAG, "", "previous Csp Port: " + previousCspPort + " , current Csp Port: " + cspPort);

        // check for domain or port change
        if (!cspDomain.equalsIgnoreCase(previousCspDomain) || previousCspPort != cspPort) {

            // Drops the cached CSP IP so the old domain's address is not reused; applyEndpoints
            // then stores whatever the new lookup produced.
            store.setString(PreferenceStore.PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP, null);

            domains.cspDomain = cspDomain;
            store.setInt(PreferenceStore.PreferenceKey.PREVIOUS_CSP_PROXY_PORT, cspPort);

            refreshDomains(SERVER_TYPE.CSP);
            applyEndpoints(SERVER_TYPE.CSP);
            notifyEligibility(SERVER_TYPE.CSP);

            // The domain is remembered only once it has resolved; storing null otherwise makes the
            // next call see a change and retry the lookup.
            if (!TextUtils.isEmpty(domains.cspIp)) {
                store.setString(PreferenceStore.PreferenceKey.PREVIOUS_CSP_DOMAIN, cspDomain);
            } else {
                store.setString(PreferenceStore.PreferenceKey.PREVIOUS_CSP_DOMAIN, null);
            }
        }
    }

    /**
     * Update from changes to verizon endpoints
     * @param verizonProxyDomain Verizon endpoint
     */
    public void updateVerizonEndpoint(String verizonProxyDomain, int verizonProxyPort) {
        Logger.debugExtra(LOG_TAG, "", "verizonProxyDomain : " + verizonProxyDomain + ", verizonProxy Port = " + verizonProxyPort);
        // Only a new, non-empty domain triggers any work; a port change with the same domain is
        // not applied.
        if (!TextUtils.isEmpty(verizonProxyDomain) && !verizonProxyDomain.equalsIgnoreCase(domains.verizonDomain)) {

            domains.verizonIp = null;
            domains.verizonDomain = verizonProxyDomain;
            // The port is kept on the VERIZON enum constant, so it is shared process-wide and read
            // back in applyEndpoints.
            SERVER_TYPE.VERIZON.setVerizonPort(verizonProxyPort);

            Logger.debugExtra(LOG_TAG, "", "Updated verizon ip : " + domains.verizonIp);
            // Resolves and pushes every endpoint, not just Verizon, and also moves LAST_DNS
            // forward.
            refreshDomains(SERVER_TYPE.ALL);
            applyEndpoints(SERVER_TYPE.ALL);
        }
    }

    /**
     * Passes the IP of a domain of the given server type to the native layer
     */
    public native void updateIP(SERVER_TYPE type, String domain, String ip);

    /**
     * Sets up the next periodic refresh from LAST_DNS. With a 60-minute interval and LAST_DNS 10
     * minutes old, the first run fires after 50 minutes and then every 60. When force is set or
     * the interval has already passed, it resolves now and waits a full interval before the first
     * run.
     */
    private void scheduleRefresh(boolean force, SERVER_TYPE type) {
        if (refreshFuture != null) {
            refreshFuture.cancel(true);
        }

        refreshFuture = null;

        long lastDns = store.getLong(PreferenceStore.PreferenceKey.LAST_DNS);
        long elapsed = System.currentTimeMillis() - lastDns;
        long delay = NetworkTimeouts.getRefreshInterval();

        Logger.debugExtra(LOG_TAG, "", elapsed + "");

        if (elapsed < delay && !force) {
            // If the refresh interval has not elapsed, finish refresh after the remaining amount
            refreshFuture = scheduler.scheduleAtFixedRate(
                    new RefreshTask(),
                    delay - elapsed,
                    delay,
                    TimeUnit.MILLISECONDS);
        } else {
            refreshDomains(type);
            // A forced refresh passes null, which notifyEligibility ignores; retryDNS notifies for
            // its own type right after.
            notifyEligibility(force ? null : SERVER_TYPE.CSP);

            refreshFuture = scheduler.scheduleAtFixedRate(
                    new RefreshTask(),
                    delay,
                    delay,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds domains from ApiUrls and the stored values; start goes on only when hasApiDomain
     * reports a domain.
     */
    private boolean initDomainInfo() {
        domains = createDomainInfo();
        return domains.hasApiDomain();
    }

    /**
     * Forces a resolve of the given type and restarts the periodic cycle only when LAST_DNS is at
     * least the retry interval old, and returns whether it did. Calls made within that interval do
     * nothing.
     */
    private boolean retryDNS(SERVER_TYPE type) {

        long lastDns = store.getLong(PreferenceStore.PreferenceKey.LAST_DNS);
        long elapsed = System.currentTimeMillis() - lastDns;
        boolean retry = elapsed >= NetworkTimeouts.getRetryInterval();

        if (retry) {
            scheduleRefresh(true, type);
            applyEndpoints(type);
            notifyEligibility(type);
        }

        Logger.debugExtra(LOG_TAG, "", elapsed + "");
        Logger.debugExtra(LOG_TAG, "", retry + "");

        return retry;
    }

    /**
     * The CSP domain comes from the store, not from ApiUrls, and its IP is loaded only when that
     * domain is non-null; the Verizon fields keep their defaults until updateVerizonEndpoint sets
     * them.
     */
    private DomainInfo createDomainInfo() {
        DomainInfo info = new DomainInfo(ApiUrls.getAttProxyHost(),
                store.getString(PreferenceStore.PreferenceKey.PREVIOUS_CSP_DOMAIN),
                ApiUrls.getConnectorHost());
        info.attIp = store.getString(PreferenceStore.PreferenceKey.ATT_PROXY_IP);
        info.apiIp = store.getString(PreferenceStore.PreferenceKey.API_ENDPOINT_IP);
        if (info.cspDomain != null) {
            info.cspIp = store.getString(PreferenceStore.PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP);
        }
        return info;
    }

    /**
     * Only ALL stamps LAST_DNS, so lookups for a single type do not postpone the periodic refresh.
     * API also refreshes the fallback cache, and SQUID matches no case, so it does nothing.
     */
    private void refreshDomains(SERVER_TYPE type) {
        switch (type) {
            case ALL:
                domains.apiIp = HostResolver.resolveIp(domains.apiDomain);
                domains.attIp = HostResolver.resolveIp(domains.attDomain);
                if (domains.cspDomain != null) {
                    domains.cspIp = HostResolver.resolveIp(domains.cspDomain, SERVER_TYPE.CSP);
                }

                if(domains.verizonDomain != null){
                    domains.verizonIp = HostResolver.resolveIp(domains.verizonDomain);
                }

                store.setLong(PreferenceStore.PreferenceKey.LAST_DNS, System.currentTimeMillis());
                resolveFallbackIps();
                break;
            case API:
                domains.apiIp = HostResolver.resolveIp(domains.apiDomain);
                resolveFallbackIps();
                break;
            case ATT:
                domains.attIp = HostResolver.resolveIp(domains.attDomain);
                break;
            case CSP:
                domains.cspIp = HostResolver.resolveIp(domains.cspDomain, SERVER_TYPE.CSP);
                Logger.debugExtra(LOG_TAG, "", domains.cspIp + "");
                break;
            case VERIZON:
                if(domains.verizonDomain != null){
                    domains.verizonIp = HostResolver.resolveIp(domains.verizonDomain);
                }
                break;
        }
    }

    /**
     * Re-resolves each cached hostname and keeps the old IP when the lookup returns empty.
     * Replacing the value of an existing key is not a structural change to a HashMap, so the
     * iteration continues without ConcurrentModificationException.
     */
    private void resolveFallbackIps() {

        String ip;
        for (Map.Entry<String, String> entry : ipCache.entrySet()) {
            ip = HostResolver.resolveIp(entry.getKey());

            if (!TextUtils.isEmpty(ip)) {
                ipCache.put(entry.getKey(), ip);
            }
        }
    }

    /**
     * Runs at the end of every applyEndpoints, so the native layer gets the fallback IPs after the
     * main endpoints.
     */
    private void updateApiIps() {
        for (Map.Entry<String, String> entry : ipCache.entrySet()) {
            updateIP(SERVER_TYPE.API, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only ALL and CSP ask the eligibility manager to update Verizon auth; null, the other types
     * and a missing manager skip it.
     */
    private void notifyEligibility(SERVER_TYPE type) {
        if ((type == SERVER_TYPE.ALL || type == SERVER_TYPE.CSP) && eligibilityManager != null) {
            eligibilityManager.updateVerizonAuth();
        }
    }

    /**
     * Saves the API, CSP and AT&T IPs for the next start, including nulls, then pushes every
     * endpoint to the native layer in one call.
     */
    private void applyEndpoints(SERVER_TYPE type) {
        store.setString(PreferenceStore.PreferenceKey.API_ENDPOINT_IP, domains.apiIp);
        store.setString(PreferenceStore.PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP, domains.cspIp);
        store.setString(PreferenceStore.PreferenceKey.ATT_PROXY_IP, domains.attIp);
        // The CSP port is read back from the store, where updateCspEndpoint writes it.
        int cspPort = store.getInt(PreferenceStore.PreferenceKey.PREVIOUS_CSP_PROXY_PORT);
        String s = String.format("Api hostname = %s, Api hostIp = %s, " +
                        "Csp hostname = %s, Csp hostIp = %s, Csp port = %s, " +
                        "Att hostname = %s, Att hostIp = %s, Att port = %s, " +
                "Verizon hostname = %s, Verizon hostIp = %s, Verizon port = %s",
                domains.apiDomain, domains.apiIp,
                domains.cspDomain, domains.cspIp, cspPort,
                domains.attDomain, domains.attIp, 8080, domains.verizonDomain, domains.verizonIp,
                SERVER_TYPE.VERIZON.getVerizonPort());
        Logger.debugExtra(LOG_TAG, "", "nativeSetProxyEndPoint -> " + s);
        nativeSetProxyEndPoint(domains.apiDomain, domains.apiIp,
                domains.cspDomain, domains.cspIp,
                cspPort,
                domains.attDomain, domains.attIp,
                8080,
                domains.verizonDomain,  domains.verizonIp, SERVER_TYPE.VERIZON.getVerizonPort());
        updateApiIps();
    }

    /**
     * Runs on the scheduler's single thread at each interval; its refreshDomains(ALL) call stamps
     * LAST_DNS each time.
     */
    private final class RefreshTask implements Runnable {
        @Override
        public void run() {
            Logger.debug(LOG_TAG, "");
            refreshDomains(SERVER_TYPE.ALL);
            applyEndpoints(SERVER_TYPE.ALL);
            notifyEligibility(SERVER_TYPE.ALL);
        }
    }

    /**
     * Injector hook that must run before start, because every other method uses the store, manager
     * and cache set here.
     */
    @Override
    public void start3() {
        ipCache = new HashMap<>();
        store = Injector.get(PreferenceStore.class);
        eligibilityManager = Injector.get(EligibilityManager.class);
    }

    /**
     * The Server Types used in the SDK DomainInfoCache
     */
    public enum SERVER_TYPE {
        /**
         * A default enum used to indicate all servers types
         */
        ALL,

        /**
         * A default enum used to indicate all Csp server
         */
        CSP,

        /**
         * A default enum used to indicate all Att server
         */
        ATT,

        /**
         *  A default enum used to indicate all Api server
         */
        API,
        /**
         * A default enum used to Squid.
         */
        SQUID,

        /**
         * A default enum used to indicate all Verizon server
         */
        VERIZON;

        /**
         * Held on the enum constant, so it is static state shared by every manager; it stays 0
         * until updateVerizonEndpoint sets it.
         */
        private int verizonPort;
        private void setVerizonPort(int verizonPort){
            this.verizonPort = verizonPort;
        }
        private int getVerizonPort(){
            return verizonPort;
        }
    }

    /**
     * Domains of the API and proxy endpoints and their resolved IP addresses
     */
    public static class DomainInfo {
        public final String apiDomain;

        /**
         * CSP endpoint domain
         */
        public String cspDomain = "";

        /**
         * AT&T proxy endpoint domain
         */
        public String attDomain = "";

        /**
         * Verizon proxy endpoint domain
         */
        public String verizonDomain = "";

        /**
         * CSP endpoint IP address for the {@link #cspDomain}.
         */
        public String cspIp = "";

        /**
         * AT&T proxy endpoint IP address for the {@link #attDomain}.
         */
        public String attIp = "";

        /**
         * Verizon proxy endpoint IP address for the {@link #verizonDomain}.
         */
        public String verizonIp = "";

        /**
         * API endpoint IP address for the {@link #apiDomain}.
         */
        public String apiIp = "";

        /**
         * A null or empty apiDomain is stored as "", while attDomain and cspDomain take whatever
         * is passed, including null, and replace the field defaults.
         */
        public DomainInfo(String attDomain, String cspDomain, String apiDomain) {
            this.attDomain = attDomain;
            this.cspDomain = cspDomain;
            this.apiDomain = TextUtils.isEmpty(apiDomain) ? "" : apiDomain;
        }

        /**
         * Returns false only when apiIp is null; an empty string counts as present.
         */
        public boolean hasApiIp() {
            return apiIp != null;
        }

        public boolean hasApiDomain() {
            return apiDomain != null;
        }
    }
}
