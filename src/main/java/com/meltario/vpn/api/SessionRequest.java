/*
 * A JSON request whose cacheability is fixed per instance by shouldCache and which adds no
 * headers. WebApiClient uses it for session start and stop calls.
 */
package com.meltario.vpn.api;

import com.d.core.net.Request;
import com.d.core.net.RequestBase;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CachePolicy;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class SessionRequest extends Request<JSONObject> {

    final boolean shouldCache;

    /**
     * shouldCache is only stored for isCacheable; all other arguments go to Request unchanged.
     */
    SessionRequest(RequestBase.Method method, String url, ResultListener<JSONObject> resultListener, List<BasicNameValuePair> params, CachePolicy<JSONObject> cachePolicy, boolean shouldCache) {
        super(method, url, resultListener, params, cachePolicy);
        this.shouldCache = shouldCache;
    }

    @Override
    public boolean isCacheable() {
        return this.shouldCache;
    }

    @Override
    protected void addHeaders(Object builder) {}
}
