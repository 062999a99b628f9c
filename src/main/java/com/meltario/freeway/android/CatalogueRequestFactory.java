/*
 * Builds the request objects for this request service: JSON calls become AuthenticatedJsonRequest,
 * string calls become PlainStringRequest, and the catalogue fetch becomes a
 * CatalogueUpdateRequest. requestWithContext reads the settings carried in requestOptions to build
 * the getContentCatalogue URL and the sandbox, roaming and operator query parameters. It also
 * passes the stored last catalogue update time so the request can send an If-Modified-Since
 * header. AuthenticatedJsonRequest adds the common headers, and adds the stored auth token as a
 * query parameter only when options.sandbox is set.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.d.core.net.RequestBase.Method;
import com.d.core.net.Request;
import com.d.core.net.ResultListener;
import com.d.core.net.SocketHttpExecutor;
import com.d.core.net.cache.CachePolicy;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.catalog.WebApiRequests.RequestOptions;
import com.meltario.freeway.android.catalog.WebApiRequests.RequestService;
import com.meltario.freewaysdk.android.OperatorType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CatalogueRequestFactory implements RequestService {

    /**
     * Log tag for this class, built from the COMMON_UI module and the "NetworkTaskManager" label;
     * requestWithContext logs the fired URL under it.
     */
    private static final String TAG = LogTags.formatMessage(LogModule.COMMON_UI, "NetworkTaskManager");

    @Override
    public Request<JSONObject> requestJsonWithFlag(Method method2, String url,
                                                   ResultListener<JSONObject> requestCallback,
                                                   List<BasicNameValuePair> parameters,
                                                   CachePolicy<JSONObject> cachePolicy, WebApiRequests.RequestOptions requestOptions, boolean requestSourceFlag) {
        // Uses the seven-argument constructor so requestSourceFlag reaches the base Request.
        return new AuthenticatedJsonRequest(method2, url, requestCallback, parameters, cachePolicy, requestOptions, requestSourceFlag);
    }

    @Override
    public Request<JSONObject> requestJson(Method method2, String url,
                             ResultListener<JSONObject> requestCallback,
                             List<BasicNameValuePair> parameters,
                             CachePolicy<JSONObject> cachePolicy,
                             RequestOptions requestOptions) {
        // Uses the six-argument constructor, which passes no source flag to the base Request.
        return new AuthenticatedJsonRequest(method2, url, requestCallback, parameters, cachePolicy, requestOptions);
    }

    @Override
    public Request<String> requestString(Method method2, String url,
                                         ResultListener<String> requestCallback,
                                         CachePolicy<String> cachePolicy, boolean requestSourceFlag) {
        // The string request is built with a null parameter list, so it carries no query
        // parameters from here.
        return new PlainStringRequest(this, method2, url, requestCallback, null, cachePolicy);
    }

    @Override
    public Request<JSONObject> requestWithContext(ResultListener<JSONObject> callback, Context context,
                             boolean ignoreCache, RequestOptions requestOptions,
                             List<BasicNameValuePair> parameters, boolean isRoamingUser, boolean requestSourceFlag) {

        // Scheme and base URL both come from the settings in requestOptions, so requestOptions and
        // its settings must not be null.
        String location = ApiUrls.getScheme(true) + ApiUrls.getApiUrl(requestOptions.settings, true);
        // The endpoint name is appended directly, and no separator is added here.
        location = location + "getContentCatalogue";
        FileLogger.logInfo(TAG, "FIRING :" + location);
        // The stored last update time is read before any parameters are added; when it is empty,
        // CatalogueUpdateRequest sends no If-Modified-Since header.
        String lastModified = requestOptions.settings.getString(PreferenceKey.LAST_CATALOG_UPDATE_TIME, true);
        // The parameters below are appended to the caller's own list, so the caller sees the
        // additions and a null list throws NullPointerException; sandboxKey is sent only while
        // IS_SANDBOX_KEY is true.
        if(requestOptions.settings.getBoolean(PreferenceKey.IS_SANDBOX_KEY,true)){
            parameters.add(new BasicNameValuePair("sandboxKey", requestOptions.settings.getString(PreferenceKey.SANDBOX_KEY,true)));
        }
        boolean isRichRoamDevice = Brand.isRoamfree();
        // isUserInRoaming is sent as "true" when the caller says the user is roaming or the brand
        // is Roamfree; otherwise the parameter is left out rather than sent as false.
        if (isRoamingUser || isRichRoamDevice) {
            parameters.add(new BasicNameValuePair("isUserInRoaming", String.valueOf(true)));
        }
        // Exactly one operatorId/type pair is added, from one of three sources: the sponsored
        // operator on Roamfree devices, the force-eligible operator when IS_APP_FORCE_ELIGIBLE is
        // set, and otherwise the stored operator id and type.
        if (isRichRoamDevice) {
            parameters.add(new BasicNameValuePair("operatorId", String.valueOf(AppUtils.getSponsoredOperatorId())));
            parameters.add(new BasicNameValuePair("type", AppUtils.getSponsoredOperatorName()));
        } else {
            if(requestOptions.settings.getBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE,true)){
                parameters.add(new BasicNameValuePair("operatorId", String.valueOf(AppUtils.getForceEligibleOperatorId())));
                boolean isTypeSponsored = requestOptions.settings.getBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE,true);
                // The type value is the enum name, so IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE true
                // sends "SPONSORED" and false sends "NON_SPONSORED".
                OperatorType operatorType = isTypeSponsored ? OperatorType.SPONSORED : OperatorType.NON_SPONSORED;
                parameters.add(new BasicNameValuePair("type", operatorType.name()));
            } else {
                // The stored operator id is an int and is sent as its decimal string, so 12
                // becomes "12".
                parameters.add(new BasicNameValuePair("operatorId", String.valueOf(requestOptions.settings.getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG,true))));
                parameters.add(new BasicNameValuePair("type", requestOptions.settings.getString(PreferenceKey.OPERATOR_TYPE,true)));
            }
        }

        // Always a GET. WebApiRequests.jsonParser is passed in the cachePolicy position of
        // CatalogueUpdateRequest.
        return new CatalogueUpdateRequest(this, Method.GET, location, callback,
                parameters, WebApiRequests.jsonParser, requestOptions, requestSourceFlag, lastModified);
    }

    @Override
    public void start3() {

    }

    /**
     * JSON request that puts the common headers on the builder in addHeaders, and the auth token
     * on the query parameters when options.sandbox is set.
     */
    public static class AuthenticatedJsonRequest extends Request<JSONObject> {
        public AuthenticatedJsonRequest(Method method, String url,
                                        ResultListener<JSONObject> callback,
                                        List<BasicNameValuePair> queryParams,
                                        CachePolicy<JSONObject> cachePolicy,
                                        RequestOptions options,
                                        boolean requestSourceFlag) {
            // Keeps requestSourceFlag on the base request; the rest of the body matches the
            // six-argument constructor.
            super(method, url, callback, queryParams, cachePolicy, requestSourceFlag);
            // When options.cached and Fonts.isTunnelConnected() are both true, addHeaders runs
            // during construction with the Fonts.selectProxy() result. A subclass override runs
            // here before the subclass's own fields are assigned.
            if (options.cached && Fonts.isTunnelConnected()) {
                addHeaders(Fonts.selectProxy());
            }
            // The token is added after any header step, and it is added to the same list that was
            // handed to super.
            addAuthToken(queryParams, options);
        }

        public AuthenticatedJsonRequest(Method method, String url,
                                        ResultListener<JSONObject> callback,
                                        List<BasicNameValuePair> queryParams,
                                        CachePolicy<JSONObject> cachePolicy,
                                        RequestOptions options) {
            super(method, url, callback, queryParams, cachePolicy);
            // The same tunnel check as the flagged constructor: headers are added at construction
            // only when options.cached is set and the tunnel is connected.
            if (options.cached && Fonts.isTunnelConnected()) {
                addHeaders(Fonts.selectProxy());
            }
            addAuthToken(queryParams, options);
        }

        // Adds the common request headers.
        @Override
        protected void addHeaders(Object builder) {
            // The argument must be a SocketHttpExecutor.RequestBuilder, or the cast throws
            // ClassCastException. x-tf-access is sent only when hasProxy() is true.
            SocketHttpExecutor.RequestBuilder builder2 = (SocketHttpExecutor.RequestBuilder) builder;
            if (hasProxy()) {
                builder2.addHeader(new BasicNameValuePair("x-tf-access", "yes"));
            }
            // The language header takes the current locale from AppUtils each time headers are
            // added.
            builder2.addHeader(new BasicNameValuePair("accept-language", AppUtils.getCurrentLocale()));
            builder2.addHeader(new BasicNameValuePair("platform", "ANDROID"));
        }

        /**
         * Protected, so a subclass can override it; the constructors call it, so an override runs
         * before the subclass's fields are set. When sandbox is true, a null queryParams list
         * throws NullPointerException.
         */
        protected void addAuthToken(List<BasicNameValuePair> queryParams, RequestOptions options) {
            if (options.sandbox) {
                queryParams.add(new BasicNameValuePair("token", options.settings.getString(
                                PreferenceStore.PreferenceKey.APP_AUTH_TOKEN,
                                true
                        )
                ));
            }
        }
    }
}
