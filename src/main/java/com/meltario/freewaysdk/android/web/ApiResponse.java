package com.meltario.freewaysdk.android.web;

import com.d.core.net.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiResponse {
    public Result<JSONObject> future;
    public String requestUrl;
    public String responseCode;
    public String responseBody;
    public Map<String, String> extraHeaders;

    public ApiResponse() {
        this.extraHeaders = new HashMap<String, String>();
    }
}
