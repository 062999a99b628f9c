/*
 * Reads the response body as text through StringCachePolicy, logs it under the WebApiRequests tag
 * and returns the entry unchanged. It backs the WebApiRequests methods that return Result<String>.
 */
package com.meltario.freeway.android.catalog;

import com.d.core.net.cache.CacheEntry;
import com.d.core.net.cache.CachePolicy;
import com.d.core.net.cache.StringCachePolicy;
import com.meltario.freeway.android.AppUtils;

import java.io.InputStream;

final class StringResponseParser implements CachePolicy<String> {
    @Override
    public CacheEntry<String> parse(InputStream inputStream, int contentLength) {
        CacheEntry<String> response = new StringCachePolicy().parse(inputStream, contentLength);
        AppUtils.logLongResponse(WebApiRequests.logTag, "String Response: " + response.data);
        return response;
    }
}
