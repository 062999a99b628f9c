/*
 * Sends the VPN library's API calls. Each method builds its URL as scheme plus EndpointConfig
 * endpoint plus operation name, and parses responses with the shared JsonResponseParser. Every
 * method except sendUsageStats sends VpnSettings.label as the token. Three methods block on the
 * shared RequestExecutor and return its Result. setSessionState submits its request and reports
 * through the listener it is given.
 */
package com.meltario.vpn.api;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.net.Request;
import com.d.core.net.RequestBase;
import com.d.core.net.RequestExecutor;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CachePolicy;
import com.meltario.vpn.eligibility.VpnSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WebApiClient {

    /**
     * One executor serves both the blocking execute path and the asynchronous submit path.
     */
    private static final RequestExecutor requestQueue = new RequestExecutor();

    static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "WebApiProcessor");

    /**
     * Resolved once, when the class is initialized, and read by ViaHeaderRequest for every request
     * it sends.
     */
    static final PreferenceStore prefStore = Injector.get(PreferenceStore.class);

    private static final CachePolicy<JSONObject> parser = new JsonResponseParser();

    /**
     * A JSON request with a per-instance cache flag and no extra headers; ViaHeaderRequest extends
     * it to add one.
     */
    static class JsonRequest extends Request<JSONObject> {

        private final boolean shouldCache;

        public JsonRequest(RequestBase.Method method, String url, ResultListener<JSONObject> resultListener, List<BasicNameValuePair> params, CachePolicy<JSONObject> cachePolicy, boolean shouldCache) {
            super(method, url, resultListener, params, cachePolicy);
            this.shouldCache = shouldCache;
        }

        @Override
        public boolean isCacheable() {
            return this.shouldCache;
        }

        @Override
        protected void addHeaders(Object builder) {}

    }


    /**
     * Goes through ViaHeaderRequest, so the Via header may be added and the true passed for
     * shouldCache is overridden to not cacheable. The interrupt flag is checked only after the
     * call returns.
     */
    public static Result<JSONObject> sendManifest() throws InterruptedException {
        String url = EndpointConfig.getBaseUrl(true) + EndpointConfig.getEndpoint() + "setManifest";
        FileLogger.logInfo(TAG, "FIRING :" + url);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("accessToken", VpnSettings.label));
        params.add(new BasicNameValuePair("x-tf-access", "yes"));
        ViaHeaderRequest request = new ViaHeaderRequest(RequestBase.Method.POST, url, null, params, parser, true);

        return checkInterrupted(requestQueue.execute(request));
    }

    public static Result<JSONObject> sendUsageStats(String body) throws InterruptedException {
        // Blocked policy picks setUsageStats, otherwise an allowed policy picks setNativeUsage,
        // otherwise usageUpdates. If both checks report true, blocked wins.
        String endpoint = VpnSettings.isPolicyBlocked() ? "setUsageStats" : (VpnSettings.isPolicyAllowed() ? "setNativeUsage" : "usageUpdates");
        String url = EndpointConfig.getBaseUrl(true) + EndpointConfig.getEndpoint() + endpoint;

        FileLogger.logInfo(TAG, "FIRING :" + url);
        // No form parameters here. The caller's body string is sent as the request body, with JSON
        // encoding set.
        Request<JSONObject> request = new JsonRequest(RequestBase.Method.POST, url, null, null, parser, true);
        request.setBody(body);
        request.setEncoding(Request.Encoding.JSON);
        return checkInterrupted(requestQueue.execute(request));
    }

    public static Result<JSONObject> getPackageIds(String packages) throws InterruptedException {
        String url = EndpointConfig.getBaseUrl(true) + EndpointConfig.getEndpoint() + "getPackageIds";
        FileLogger.logInfo(TAG, "FIRING :" + url);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("accessToken", VpnSettings.label));
        // The packages string is sent as one parameter value; its format is left to the caller.
        params.add(new BasicNameValuePair("packageNames", packages));

        JsonRequest request = new JsonRequest(RequestBase.Method.POST, url, null, params, parser, true);

        return checkInterrupted(requestQueue.execute(request));
    }

    public static void setSessionState(ResultListener<JSONObject> listener, boolean start) throws InterruptedException {
        // Under a blocked policy the token parameter is named "token", otherwise "accessToken";
        // the value is the same either way.
        String tokenLabel = VpnSettings.isPolicyBlocked() ? "token" : "accessToken";
        String url = EndpointConfig.getBaseUrl(true) + EndpointConfig.getEndpoint() + "setSessionState";
        FileLogger.logInfo(TAG, "FIRING :" + url);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(tokenLabel, VpnSettings.label));
        params.add(new BasicNameValuePair("state", start ? "START" : "STOP"));
        // Only the state is logged; the access token stays out of the log
        FileLogger.logInfo(TAG, "params :" + params.get(1).toString());
        // start both selects START or STOP and makes the request cacheable, so only START requests
        // are cacheable.
        SessionRequest request = new SessionRequest(RequestBase.Method.POST, url, listener, params, parser, start);
        // The flag is checked before submitting because submit returns at once and the result
        // arrives through the listener. An interrupted caller therefore submits nothing.
        checkInterrupted(null);
        requestQueue.submit(request, null);
    }

    /**
     * A caller whose thread was interrupted (a cancelled eligibility check) gets
     * InterruptedException instead of the result.
     */
    private static <T> T checkInterrupted(T result) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return result;
    }
}
