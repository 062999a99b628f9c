package com.meltario.vpn;

import com.d.a.a.AppUtils;
import com.d.core.net.cache.CacheEntry;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports each API call of the VPN library to the host application's sink as an "API" event.
 */
public class ApiEventReporter {
    private static volatile ApiEventReporter instance;
    private VpnStatusListener sink;

    public static ApiEventReporter getInstance() {
        if (instance == null) {
            synchronized (ApiEventReporter.class) {
                if (instance == null) {
                    instance = new ApiEventReporter();
                }
            }
        }
        return instance;
    }

    public synchronized void setSink(VpnStatusListener sink) {
        this.sink = sink;
    }

    public synchronized void clearSink(VpnStatusListener sink) {
        if (this.sink == sink) {
            this.sink = null;
        }
    }

    /**
     * Builds the event from the response entry (null when there was none), the status code, the
     * request's url and name, its byte counts and the error message, if any.
     */
    public void reportApiCall(CacheEntry<JSONObject> result, int responseCode, String url,
                              String request, long bytesDone, long bytesTotal, String exception) {
        VpnStatusListener listener = sink;
        if (listener == null) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("api", AppUtils.getLastPathSegment(url));
        dataMap.put("responseCode", responseCode);
        if (result != null) {
            if (result.data != null) {
                dataMap.put("response", encode(result.data.toString()));
            }
            dataMap.put("responseLength", result.length);
        }
        dataMap.put("hostName", AppUtils.getHost(url));
        dataMap.put("responseTimeStart", bytesDone);
        dataMap.put("responseTimeEnd", bytesTotal);
        dataMap.put("request", encode(request));
        dataMap.put("apiException", exception);
        listener.onEvent(dataMap, "API");
    }

    private String encode(String data) {
        String gzipData = null;
        try {
            gzipData = AppUtils.gzipBase64(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return gzipData;
    }
}
