/*
 * Builds the scheme and endpoint parts of every API URL from static, process-wide state.
 * getBaseUrl supplies the scheme, and getEndpoint supplies the text that WebApiClient appends
 * operation names to. The two setters change what every later request uses.
 */
package com.meltario.vpn.api;

import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;

public class EndpointConfig {


    private static boolean useHttps = true;
    private static String customEndpoint = "";
    public static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "WebUrls");

    public static String getBaseUrl(boolean secure) {
        return (secure && useHttps) ? "https://" : "http://";
    }

    public static String getEndpoint() {
        // Uses the value from setCustomEndpoint when set, otherwise reads CUSTOM_ENDPOINT on each call.
        String endpoint = !TextUtils.isEmpty(customEndpoint) ? customEndpoint : Injector.get(PreferenceStore.class).getValue(PreferenceStore.PreferenceKey.CUSTOM_ENDPOINT);
        // An empty endpoint is only logged and is still returned, so a URL built from it holds
        // just the scheme and the operation name.
        if(TextUtils.isEmpty(endpoint)) {
            FileLogger.logError(TAG, "*********** in vpn lib custom api end point is not set*************");
        }
        return endpoint;
    }

    public static void setCustomEndpoint(String endpoint) {
        customEndpoint = endpoint;
    }
    public static void setUseHttps(boolean useHttps) {
        EndpointConfig.useHttps = useHttps;
    }


}
