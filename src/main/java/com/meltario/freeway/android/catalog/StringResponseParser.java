package com.meltario.freeway.android.catalog;

import com.sdk.core.net.response.CacheEntry;
import com.sdk.core.net.response.CachePolicy;
import com.sdk.core.net.response.RawStringParser;
import com.meltario.freeway.android.AppUtils;

import java.io.InputStream;

/**
 * Returns the raw parsed text unchanged and logs it; it adds no JSON handling.
 */
final class StringResponseParser implements CachePolicy<String> {
    @Override
    public CacheEntry<String> parse(InputStream inputStream, int contentLength) {
        CacheEntry<String> response = new RawStringParser().parse(inputStream, contentLength);
        AppUtils.logLongResponse(WebApiRequests.logTag, "String Response: " + response.data);
        return response;
    }
}
