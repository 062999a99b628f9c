/*
 * Builds the POST request used by setOperatorNetworkInfo. The response is parsed as JSON. While
 * the request is built it attaches a user-agent, a device-metadata header and a platform header,
 * and adds a custom-attribute header only when one was supplied. The values formatted through
 * SdkUtils are written only to the debug log. The headers themselves carry the raw field values.
 */
package com.meltario.freewaysdk.android.web;

import android.os.Build;
import android.text.TextUtils;

import com.d.core.net.RequestBase;
import com.d.core.net.ResultListener;
import com.d.core.net.SocketHttpExecutor.RequestBuilder;
import com.d.core.net.cache.CachePolicy;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class CustomAttributeRequest extends SdkWebApi.SdkJsonRequest
{
    final String deviceMetadata;
    final String customAttribute;
    CustomAttributeRequest(final RequestBase.Method method, final String url, final ResultListener<JSONObject> resultListener, final List<BasicNameValuePair> params, final CachePolicy<JSONObject> parser, final boolean isEmailNotificationAllowed, final String deviceMetadata, final String customAttributes) {
        super(method, url, resultListener, params, parser, isEmailNotificationAllowed);
        this.deviceMetadata = deviceMetadata;
        this.customAttribute = customAttributes;
    }

    @Override
    protected void addHeaders(final Object builder) {
        final RequestBuilder requestBuilder = (RequestBuilder)builder;
        requestBuilder.addHeader(new BasicNameValuePair("User-Agent", "Android " + Build.VERSION.RELEASE));
        // The formatted string is built only for the debug log; the header added below carries the
        // unformatted deviceMetadata.
        final String deviceVal = String.format(SdkUtils.decryptHexString(""), this.deviceMetadata);
        Logger.debugExtra(SdkWebApi.logTag, "", "" + deviceVal);
        requestBuilder.addHeader(new BasicNameValuePair("device-metadata", this.deviceMetadata));
        // Uppercasing with the English locale keeps the value "ANDROID" on every device; under a
        // Turkish default locale the lowercase i would become a dotted capital instead.
        requestBuilder.addHeader(new BasicNameValuePair("platform", "Android".toUpperCase(Locale.ENGLISH)));
        // TextUtils.isEmpty is true for both null and empty text, so the custom-attribute header
        // is left out in either case rather than being sent blank.
        if (!TextUtils.isEmpty(this.customAttribute)) {
            final String customAttrVal = String.format(SdkUtils.decryptHexString(""), this.customAttribute);
            Logger.debugExtra(SdkWebApi.logTag, "", "" + customAttrVal);
            requestBuilder.addHeader(new BasicNameValuePair("custom-attribute", this.customAttribute));
        }
    }
}
