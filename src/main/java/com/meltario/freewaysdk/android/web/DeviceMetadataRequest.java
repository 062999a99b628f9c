/*
 * Builds the POST request used by setNetworkInfo. It adds user-agent, device-metadata and platform
 * headers, then records what it is about to send into an ApiResponse that the caller owns.
 * addHeaders runs while the request is being built, so the captured headers, request line and body
 * reflect the builder at that moment. SdkWebApi later stores the execution result in the same
 * ApiResponse and returns it.
 */
package com.meltario.freewaysdk.android.web;

import android.os.Build;

import com.d.core.net.RequestBase;
import com.d.core.net.ResultListener;
import com.d.core.net.SocketHttpExecutor.RequestBuilder;
import com.d.core.net.cache.CachePolicy;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.util.List;
import java.util.Locale;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class DeviceMetadataRequest extends SdkWebApi.SdkJsonRequest
{
    final String deviceMetadata;
    /**
     * Shared with SdkWebApi.setNetworkInfo: this request fills the request fields and
     * extraHeaders, and the caller sets result after execute returns.
     */
    final ApiResponse apiResponse;

    DeviceMetadataRequest(final RequestBase.Method method, final String url, final ResultListener<JSONObject> resultListener, final List<BasicNameValuePair> params, final CachePolicy<JSONObject> parser, final boolean isEmailNotificationAllowed, final String deviceMetadata, final ApiResponse apiResponse) {
        super(method, url, resultListener, params, parser, isEmailNotificationAllowed);
        this.deviceMetadata = deviceMetadata;
        this.apiResponse = apiResponse;
    }

    @Override
    protected void addHeaders(final Object builder) {
        final RequestBuilder requestBuilder = (RequestBuilder)builder;
        requestBuilder.addHeader(new BasicNameValuePair("User-Agent", "Android " + Build.VERSION.RELEASE));
        // Formatted only for the debug log; the header below sends the unformatted deviceMetadata.
        final String deviceVal = String.format(SdkUtils.decryptHexString(""), this.deviceMetadata);
        Logger.debugExtra(SdkWebApi.logTag, "", "" + deviceVal);
        requestBuilder.addHeader(new BasicNameValuePair("device-metadata", this.deviceMetadata));
        requestBuilder.addHeader(new BasicNameValuePair("platform", "Android".toUpperCase(Locale.ENGLISH)));
        this.apiResponse.extraHeaders.put("device-metadata", this.deviceMetadata);
        // Captured after the three headers above are added, so requestHeaders includes them; a
        // header added to the builder after this point would not appear.
        this.apiResponse.requestHeaders = requestBuilder.buildHeaders();
        // If buildRequestLine throws, the stack trace is printed and requestLine stays unset, but
        // the body is still captured below.
        try {
            this.apiResponse.requestLine = requestBuilder.buildRequestLine();
        }
        catch (MethodNotSupportedException e) {
            e.printStackTrace();
        }
        this.apiResponse.requestBody = requestBuilder.buildBody();
    }
}
