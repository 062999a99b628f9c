/*
 * Process-wide singleton that turns network results into key/value maps for one registered
 * NetworkInfoListener. sendSetNetworkInfoEvent builds a "SET_NETWORK_INFO" event from extra
 * headers, the request line and response body encoded with AppUtils.gzipBase64, the client IP and
 * the payload text. sendApiEvent and sendApiEventDetails build an "API" event with response code,
 * lengths, timing values, host and encoded bodies. sendSetNetworkInfoEvent and sendApiEvent do
 * nothing while no listener is set.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.d.a.a.AppUtils;
import com.d.a.a.LogTags;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.d.core.net.Request;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.PublicIpFetcher;
import com.meltario.freewaysdk.android.web.ApiResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is used internally to report data for a monitored network action to the host application.
 *
 */
public class NetworkInfoReporter {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
            NetworkInfoReporter.class.getSimpleName());
    /**
     * volatile is needed for double-checked locking, so other threads never see a partly
     * constructed instance.
     */
    private static volatile NetworkInfoReporter instance;
    /**
     * Only one listener is held; setListener replaces any earlier one.
     */
    private NetworkInfoListener listener;

    /**
     * The lock is taken only while no instance exists; later calls return the field without
     * locking.
     */
    public static NetworkInfoReporter getInstance() {
        if (instance == null) {
            synchronized (NetworkInfoReporter.class) {
                if (instance == null) {
                    instance = new NetworkInfoReporter();
                }
            }
        }
        return instance;
    }

    public void setListener(NetworkInfoListener listener) {
        this.listener = listener;
    }

    public void clearListener(NetworkInfoListener listener) {
        this.listener = null;
    }

    public void sendSetNetworkInfoEvent(ApiResponse webRequestAndResponseInfo) {
        // A null argument is logged and no event is sent.
        if (webRequestAndResponseInfo == null) {
            Logger.debug(TAG, "", "sendSetNetworkInfoEvent=> webRequestAndResponseInfo object is null");
            return;
        }

        final String response;
        String clientIp;
        String clientIpString = null;
        String responseString = null;

        // deviceIP comes only from a present JSON body; optString yields an empty string when the
        // key is missing, which the check below treats as absent.
        if (webRequestAndResponseInfo.result != null && webRequestAndResponseInfo.result.data != null &&
                webRequestAndResponseInfo.result.data.data != null) {

            final JSONObject jsonObject = (JSONObject) webRequestAndResponseInfo.result.data.data;
            clientIpString = jsonObject.optString("deviceIP");
            responseString = ((JSONObject) webRequestAndResponseInfo.result.data.data).toString();
        }

        response = responseString;
        clientIp = clientIpString;

        // IP fallback order: the response's deviceIP, then the cached IP, then a fresh fetch,
        // which happens only when a listener is set.
        if (TextUtils.isEmpty(clientIp)) {
            // No deviceIp in the response
            // First check in the cached Ip response
            clientIp = PublicIpFetcher.getCachedIp();
        }

        String request;

        // The payload text is later sent as "failureReason".
        if (webRequestAndResponseInfo.result != null && webRequestAndResponseInfo.result.payload != null) {
            request = webRequestAndResponseInfo.result.payload.toString();

        } else {
            request = null;
        }

        // Without a listener, map building, encoding and any IP fetch are all skipped.
        if (listener != null) {

            Map<String, String> pointerToDataObject = webRequestAndResponseInfo.extraHeaders;

            Map<String, Object> mapObject = new HashMap<>();

            // Headers are copied first, so the later "request" and "response" entries replace any
            // header keys with the same names.
            if (pointerToDataObject != null) {
                // Copy the extra header keys into the data object
                mapObject.putAll(pointerToDataObject);
            }

            String gzipRequestInfo;

            // An encoding failure leaves a null value instead of dropping the event.
            try {
                gzipRequestInfo = AppUtils.gzipBase64(webRequestAndResponseInfo.requestLine);

            } catch (IOException e) {
                e.printStackTrace();
                gzipRequestInfo = null;
            }

            String gzipResponseInfo = null;

            try {
                gzipResponseInfo = AppUtils.gzipBase64(response);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // put the values into object
            mapObject.put("request", gzipRequestInfo);
            mapObject.put("response", gzipResponseInfo);

            if (TextUtils.isEmpty(clientIp)) {
                // If still public IP is null then fetch it from wire
                Logger.debug(TAG, "", "sendSetNetworkInfoEvent=> deviceIp is null so fetching MyPublicIp");
                clientIp = PublicIpFetcher.fetchPublicIp();
            }

            mapObject.put(clientIp, clientIp); // put in the public deviceIP for logs

            // put the failure reason, if any
            if (!TextUtils.isEmpty(request)) {
                mapObject.put("failureReason", request);
            }

            listener.onEvent(mapObject, "SET_NETWORK_INFO");

        }

    }


    /**
     * request is dereferenced on both branches, so it must be non-null when a listener is set. A
     * null result takes the second branch with a null exception.
     */
    public void sendApiEvent(Result<JSONObject> result, Request<JSONObject> request, String api) {
        if (listener != null) {
            if (result != null && result.event == ResultListener.Event.ERROR) {
                String exception = (result.payload != null) ? result.payload.toString() : null;
                sendApiEventDetails(result, request.getUrl(), request.getName(), api,
                        request.getBytesDone(), request.getBytesTotal(), exception);

            } else { // success
                sendApiEventDetails(result, request.getUrl(), request.getName(), api,
                        request.getBytesDone(), request.getBytesTotal(), null);
            }
        }
    }

    /**
     * Calls the listener without a null check, so callers must make sure one is set, as
     * sendApiEvent does.
     */
    public void sendApiEventDetails(Result<JSONObject> result, final String url, String request, final String api,
                                    final long responseTimeStart, final long responseTimeEnd,
                                    String exception) {

        Map<String, Object> dataMap = new HashMap<>();

        dataMap.put("api", api);
        // responseCode is null when there is no result.
        dataMap.put("responseCode", result != null ? result.arg : null);

        // responseLength is added whenever data exists, even when there is no body.
        if(result != null && result.data != null){
            if(result.data.data != null){
                String response = (result.data.data).toString();
                dataMap.put("response", encode(response));
            }
            dataMap.put("responseLength", result.data.length);
        }

        dataMap.put("hostName", AppUtils.getHost(url));
        dataMap.put("responseTimeStart", responseTimeStart);
        dataMap.put("responseTimeEnd", responseTimeEnd);
        dataMap.put("request", encode(request));
        dataMap.put("apiException", exception);

        listener.onEvent(dataMap, "API");

    }

    /**
     * Returns null when encoding throws, so callers store a null value rather than fail.
     */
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
