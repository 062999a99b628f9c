/*
 * Holds what one network-info call produced: the parsed result, plus the request line, headers,
 * body and extra headers that DeviceMetadataRequest records while the request is built.
 */
package com.meltario.freewaysdk.android.web;

import com.d.core.net.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiResponse {
    public Result<JSONObject> result;
    public String requestHeaders;
    public String requestLine;
    public String requestBody;
    public Map<String, String> extraHeaders;

    public ApiResponse() {
        this.extraHeaders = new HashMap<String, String>();
    }
}
