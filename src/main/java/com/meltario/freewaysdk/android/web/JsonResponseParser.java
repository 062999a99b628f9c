/*
 * Turns a response stream into a JSONObject cache entry. StringCachePolicy first reads the body as
 * text, which is logged at debug level and then parsed. Callers therefore always receive an
 * object, even for an array response. Any JSONException is rethrown as an SdkException with
 * ErrorCode.PARSE_FAILED.
 */
package com.meltario.freewaysdk.android.web;

import com.d.a.a.ErrorCode;
import com.d.a.a.SdkException;
import com.d.core.net.cache.CacheEntry;
import com.d.core.net.cache.CachePolicy;
import com.d.core.net.cache.StringCachePolicy;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseParser implements CachePolicy<JSONObject>
{
    @Override
    public CacheEntry<JSONObject> parse(InputStream inputStream, final int contentLength) {
        final CacheEntry<String> cacheEntry = new StringCachePolicy().parse(inputStream, contentLength);
        try {
            if (cacheEntry != null && cacheEntry.data != null) {
                Logger.debugExtra(SdkWebApi.logTag, "", cacheEntry.data);
            }

            final JSONObject jsonObject;
            // A top-level array is wrapped in an object under "root".
            if (cacheEntry.data.startsWith("[")) {
                jsonObject = new JSONObject();
                jsonObject.put("root", new JSONArray(cacheEntry.data));
            }
            else {
                // A body that does not start with '[' must be a JSON object; for example " [1]"
                // with a leading space takes this path and fails to parse.
                jsonObject = new JSONObject(cacheEntry.data);
            }
            // The entry keeps the contentLength passed in, not the length of the parsed text.
            return new CacheEntry<JSONObject>(jsonObject, contentLength);
        }
        catch (JSONException e) {
            e.printStackTrace();
            // The JSONException is kept as the cause so the underlying parse error is still
            // available to whoever catches the SdkException.
            throw new SdkException(ErrorCode.PARSE_FAILED, SdkUtils.decryptHexString(""), e);
        }
    }
}
