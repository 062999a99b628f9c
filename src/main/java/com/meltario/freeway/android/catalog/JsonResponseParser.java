/*
 * Turns a response stream into a JSONObject cache entry. The body is read as text by
 * StringCachePolicy and logged, then parsed by its first character. A top-level array is wrapped
 * under "root", an object is parsed directly, and empty or other text gives an empty JSONObject.
 * So a successful parse never hands back a null object. Malformed JSON is logged and rethrown as
 * an SdkException with PARSE_FAILED instead of a JSONException.
 */
package com.meltario.freeway.android.catalog;

import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.ErrorCode;
import com.d.a.a.SdkException;
import com.d.core.net.cache.CacheEntry;
import com.d.core.net.cache.CachePolicy;
import com.d.core.net.cache.StringCachePolicy;
import com.meltario.freeway.android.AppUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseParser implements CachePolicy<JSONObject> {
    @Override
    public CacheEntry<JSONObject> parse(InputStream inputStream, int contentLength) {
        CacheEntry<String> response = new StringCachePolicy().parse(inputStream, contentLength);
        try {
            JSONObject jsonObj = null;
            AppUtils.logLongResponse(WebApiRequests.logTag,"JSON Response :" + response.data);
            if(response != null && !TextUtils.isEmpty(response.data)){
                // A top-level array is wrapped under "root"
                if(response.data.startsWith("[")){
                    jsonObj = new JSONObject();
                    jsonObj.put("root", new JSONArray(response.data));
                }else if(response.data.startsWith("{")){
                    jsonObj = new JSONObject(response.data);
                }else{
                    // Non-JSON text such as "OK" is discarded here and the caller sees {}.
                    jsonObj = new JSONObject();
                }
            }else{
                jsonObj = new JSONObject();
            }
            // The entry records the contentLength that was passed in, not the size of the parsed
            // object.
            return new CacheEntry<JSONObject>(jsonObj, contentLength);
        } catch (JSONException e) {
            FileLogger.logException(e);
            throw new SdkException(ErrorCode.PARSE_FAILED, "Error parsing json response.", e);
        }
    }

}
