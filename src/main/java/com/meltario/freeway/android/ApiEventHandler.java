/*
 * Turns one finished API call into a metrics event. sendEvent takes the URL's last path segment as
 * the API name and drops calls named setUsageStats. For any other name it builds a property map of
 * name, status code, host, request and response bodies (gzipped then Base64-encoded), timings and
 * length. It then asks for null values to be removed and hands the map to the MetricsTracker taken
 * from the Injector. The singleton is created lazily with double-checked locking on a volatile
 * field.
 */
package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.d.core.net.cache.CacheEntry;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.events.MetricsTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports API calls to the metrics tracker.
 */
public class ApiEventHandler {

    /**
     * Set to setUsageStats by the constructor and compared with each API name, so those calls
     * produce only a log line.
     */
    private final String excludedApi;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ApiEventHandler instance;
    private static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB,
            "ApiEventHandler");

    public static ApiEventHandler getInstance() {
        if (instance == null) {
            synchronized (ApiEventHandler.class) {
                if (instance == null) {
                    instance = new ApiEventHandler();
                }
            }
        }
        return instance;
    }

    public ApiEventHandler() {
        excludedApi = "setUsageStats";
    }

    /**
     * Send data to the metrics tracker
     *
     * @param response  response of the api hit
     * @param url       The api url
     * @param requestId Request body sent to the server
     */
    public void sendEvent(CacheEntry<JSONObject> response, int responseCode, String url, String requestId, long timeStart, long timeEnd, String exception) {
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        // The same segment is used both for the exclusion check and as the api property.
        String apiName = com.d.a.a.AppUtils.getLastPathSegment(url);

        if (excludedApi.equals(apiName)) {
            FileLogger.logInfo(LOG_TAG, "This event is for SetUsagestats api so not sending this");
        } else {
            //Create map with values for event tracking
            Map<String, Object> map = new HashMap<>();
            map.put(MetricsTracker.EventParam.api.toString(), apiName);
            map.put(MetricsTracker.EventParam.responseCode.toString(), responseCode);
            String hostName = com.d.a.a.AppUtils.getHost(url);
            map.put(MetricsTracker.EventParam.hostName.toString(), hostName);
            // The request is encoded even when the call failed. encode returns null on
            // IOException, which leaves a null value in the map for the removal step below.
            String requestGzip = encode(requestId);
            map.put(MetricsTracker.EventParam.request.toString(), requestGzip);
            // The body, start and end times and length are added only when a response object
            // exists. Without one the event carries no timing at all, even though the times were
            // passed in.
            if (response != null) {
                if (response.data != null) {
                    String responseGzip = encode(response.data.toString());
                    map.put(MetricsTracker.EventParam.response.toString(), responseGzip);
                }
                map.put(MetricsTracker.EventParam.responseTimeStart.toString(), timeStart);
                map.put(MetricsTracker.EventParam.responseTimeEnd.toString(), timeEnd);
                map.put(MetricsTracker.EventParam.responseLength.toString(), response.length);
            }
            map.put(MetricsTracker.EventParam.apiException.toString(), exception);
            // Called with null, so entries left null above, such as a failed encode or a null
            // exception text, are the ones it is asked to remove.
            AppUtils.removeValueFromMap(map, null);
            metricsTracker.trackEventWithProperties(MetricsTracker.EventType.API, map);
        }
    }

    /**
     * Returns null instead of throwing when gzipBase64 raises IOException, after printing the
     * stack trace, so one bad payload does not abort the event.
     */
    private String encode(String request) {
        String requestGzip = null;
        try {
            requestGzip = com.d.a.a.AppUtils.gzipBase64(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return requestGzip;
    }
}
