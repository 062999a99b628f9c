/*
 * A JsonRequest that is never cacheable, whatever shouldCache it is given. It adds a Via header
 * when the ADD_VIA_HEADER preference is "true". The preference is read from WebApiClient's shared
 * PreferenceStore on every request, so changing it affects the next request sent.
 */
package com.meltario.vpn.api;

import com.d.core.net.RequestBase;
import com.d.core.net.ResultListener;
import com.d.core.net.SocketHttpExecutor;
import com.d.core.net.cache.CachePolicy;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class ViaHeaderRequest extends WebApiClient.JsonRequest {

    ViaHeaderRequest(RequestBase.Method method, String url, ResultListener<JSONObject> resultListener, List<BasicNameValuePair> params, CachePolicy<JSONObject> cachePolicy, boolean shouldCache) {
        super(method, url, resultListener, params, cachePolicy, shouldCache);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    protected void addHeaders(Object builder) {
        // Adds the parent's headers first; JsonRequest's version adds none.
        super.addHeaders(builder);
        // addHeaders receives the outgoing request builder here; any other type throws
        // ClassCastException.
        SocketHttpExecutor.RequestBuilder httpRequest = (SocketHttpExecutor.RequestBuilder) builder;
        PreferenceStore prefStore = WebApiClient.prefStore;

        if(prefStore.getBoolean(PreferenceStore.PreferenceKey.ADD_VIA_HEADER)) {
            httpRequest.addHeader(new BasicNameValuePair("Via", "via.gateway.example"));
        }
    }

}
