/*
 * A catalogue JSON request that adds an If-Modified-Since header, holding the last catalogue
 * update time, on top of the common headers from AuthenticatedJsonRequest.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.core.net.RequestBase.Method;
import com.d.core.net.ResultListener;
import com.d.core.net.SocketHttpExecutor;
import com.d.core.net.cache.CachePolicy;
import com.meltario.freeway.android.catalog.WebApiRequests;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class CatalogueUpdateRequest extends CatalogueRequestFactory.AuthenticatedJsonRequest {
    final CatalogueRequestFactory factory;
    final String lastModified;
    CatalogueUpdateRequest(CatalogueRequestFactory factory, Method method2, String url, ResultListener listener, List params, CachePolicy cachePolicy, WebApiRequests.RequestOptions options, boolean requestSourceFlag, String lastModified) {
        super(method2, url, listener, params, cachePolicy, options, requestSourceFlag);
        this.factory = factory;
        this.lastModified = lastModified;
    }

    @Override
    protected void addHeaders(Object response) {
        // The common headers are added first, so the conditional header goes after them on the
        // builder.
        super.addHeaders(response);
        SocketHttpExecutor.RequestBuilder builder = (SocketHttpExecutor.RequestBuilder) response;
        // TextUtils.isEmpty treats null as empty. When addHeaders runs from the super constructor,
        // lastModified is still null, so the header is skipped there instead of failing.
        if(!TextUtils.isEmpty(lastModified)) {
            builder.addHeader(new BasicNameValuePair("If-Modified-Since",lastModified));
        }
    }
}
