/*
 * Builds the request used by verifyManifest. It keeps the parent's headers and, when
 * ADD_VIA_HEADER is set in SdkWebApi's PreferenceStore, adds a fixed Via header. The flag is
 * checked every time headers are built, so a change applies to the next verification request.
 */
package com.meltario.freewaysdk.android.web;

import com.d.core.net.RequestBase;
import com.d.core.net.ResultListener;
import com.d.core.net.SocketHttpExecutor.RequestBuilder;
import com.d.core.net.cache.CachePolicy;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class VerifyManifestRequest extends SdkWebApi.SdkJsonRequest
{
    VerifyManifestRequest(final RequestBase.Method method, final String url, final ResultListener<JSONObject> resultListener, final List<BasicNameValuePair> params, final CachePolicy<JSONObject> parser, final boolean isEmailNotificationAllowed) {
        super(method, url, resultListener, params, parser, isEmailNotificationAllowed);
    }

    @Override
    protected void addHeaders(final Object builder) {
        // The parent adds nothing, so the only header this class can contribute is the optional
        // Via header.
        super.addHeaders(builder);
        final RequestBuilder requestBuilder = (RequestBuilder)builder;
        // When the flag is false the request goes out with no extra headers at all.
        if (SdkWebApi.featureFlags.getBoolean(PreferenceStore.PreferenceKey.ADD_VIA_HEADER)) {
            Logger.debug(SdkWebApi.logTag, "");
            requestBuilder.addHeader(new BasicNameValuePair("Via", "via.gateway.example"));
        }
    }
}
