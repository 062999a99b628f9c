/*
 * Turns an HTTP response body into a cacheable JSONObject. The body is read as text through
 * StringCachePolicy, logged, and then parsed, keeping the caller's maxAge.
 */
package com.meltario.vpn.api;

import com.d.a.a.ErrorCode;
import com.d.a.a.FileLogger;
import com.d.a.a.SdkException;
import com.d.core.net.cache.CacheEntry;
import com.d.core.net.cache.CachePolicy;
import com.d.core.net.cache.StringCachePolicy;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseParser implements CachePolicy<JSONObject> {


    @Override
    public CacheEntry<JSONObject> parse(InputStream inputStream, int maxAge) {
        CacheEntry<String> parse = new StringCachePolicy().parse(inputStream, maxAge);
        try {
            FileLogger.logInfo(WebApiClient.TAG, parse.data);
            JSONObject obj;
            // A top-level JSON array cannot be a JSONObject, so it is wrapped under the key
            // "root": the body [1,2] becomes {"root":[1,2]}.
            if (parse.data.startsWith("[")) {
                obj = new JSONObject();
                obj.put("root", new JSONArray(parse.data));
            } else {
             obj = new JSONObject(parse.data);
            }
            return new CacheEntry<>(obj, maxAge);
        } catch(JSONException e) {
            e.printStackTrace();
            // Malformed JSON reaches the caller as an SdkException with PARSE_FAILED, and the
            // JSONException is kept as its cause.
            throw new SdkException(ErrorCode.PARSE_FAILED, "Error parsing json response.", e);
        }

    }

}
