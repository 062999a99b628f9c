/*
 * Builds the GET request used by getAccessToken. Its only extra header is a platform header,
 * "Android" uppercased under the English locale. It uses the five-argument base constructor, which
 * takes no email-notification flag.
 */
package com.meltario.freewaysdk.android.web;

import com.d.core.net.RequestBase;
import com.d.core.net.ResultListener;
import com.d.core.net.SocketHttpExecutor.RequestBuilder;
import com.d.core.net.cache.CachePolicy;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class PlatformHeaderRequest extends SdkWebApi.SdkJsonRequest
{
    PlatformHeaderRequest(final RequestBase.Method method, final String url, final ResultListener<JSONObject> resultListener, final List<BasicNameValuePair> params, final CachePolicy<JSONObject> parser) {
        super(method, url, resultListener, params, parser);
    }

    @Override
    protected void addHeaders(final Object builder) {
        ((RequestBuilder)builder).addHeader(new BasicNameValuePair("platform", "Android".toUpperCase(Locale.ENGLISH)));
    }
}
