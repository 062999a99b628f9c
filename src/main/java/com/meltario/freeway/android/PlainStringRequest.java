package com.meltario.freeway.android;

import com.d.core.net.RequestBase.Method;
import com.d.core.net.Request;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CachePolicy;

import java.util.List;

/**
 * String request built by CatalogueRequestFactory.requestString; addHeaders adds no headers, so
 * the builder is left as the base prepares it.
 */
class PlainStringRequest extends Request<String> {
    final CatalogueRequestFactory factory;
    PlainStringRequest(CatalogueRequestFactory factory, Method method2, String url,
                       ResultListener listener, List params, CachePolicy cachePolicy) {
        super(method2, url, listener, params, cachePolicy);
        this.factory = factory;
    }

    @Override
    protected void addHeaders(Object response) {
        // does nothing.

    }


}
