/*
 * Static entry points for the SDK's backend calls. Most methods build a URL from ApiUrls, made of
 * the protocol, then a host and path chosen by carrier type, then the endpoint name. Each method
 * then builds form parameters or a JSON body and wraps them in an SdkJsonRequest subclass that
 * decides the extra headers. It runs the request on one shared RequestExecutor and returns the
 * parsed result directly. All responses go through the shared JsonResponseParser. Seven of the
 * nine calls also report their result to NetworkInfoReporter; setNetworkInfo instead returns an
 * ApiResponse holding both the result and the captured request.
 */
package com.meltario.freewaysdk.android.web;

import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.net.Request;
import com.d.core.net.RequestBase;
import com.d.core.net.RequestExecutor;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CachePolicy;
import com.meltario.freewaysdk.android.CarrierFilter.CarrierType;
import com.meltario.freewaysdk.android.NetworkInfoReporter;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver.NetworkState;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SdkWebApi {
    /**
     * One executor is shared by every call in this class; execute hands the Result back to the
     * calling thread, which may be interrupted while waiting.
     */
    private static final RequestExecutor requestQueue = new RequestExecutor();
    /**
     * Log tag shared with the request subclasses and JsonResponseParser in this package, built
     * once through LogTags for the SDK_LIB module.
     */
    static final String logTag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils.decryptHexString(""));
    /**
     * Resolved once through the Injector when the class loads; ManifestRequest and
     * VerifyManifestRequest read ADD_VIA_HEADER from it on every request. It is package-private
     * and not final.
     */
    static PreferenceStore featureFlags = Injector.get(PreferenceStore.class);
    /**
     * A single parser is reused for all requests; JsonResponseParser has no fields, so nothing
     * carries over between responses.
     */
    private static final CachePolicy<JSONObject> jsonParser = new JsonResponseParser();

    /**
     * Fetches an access token with a GET. devKey and userId are always sent. sponsoredId and phone
     * are sent only when non-empty, and deviceUniqueId is sent next. extraValue is added last,
     * only when non-empty.
     */
    public static Result<JSONObject> getAccessToken(final String devKey, final String userId, final String oldUserId, final String sponsoredId, final String phone, final String operatorId, final String deviceUniqueId, final String extraValue, final CarrierType eligibilityLogicVerifierType, final boolean isEmailNotificationAllowed) throws InterruptedException {
        final String url = ApiUrls.getProtocol(true) + ApiUrls.getHostForType(eligibilityLogicVerifierType) + ApiUrls.getPathForType(eligibilityLogicVerifierType) + "getAccessToken";
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("devKey", devKey));
        params.add(new BasicNameValuePair("userId", userId));
        if (!TextUtils.isEmpty(sponsoredId)) {
            params.add(new BasicNameValuePair("sponsoredId", sponsoredId));
        }
        // Unlike sponsoredId and phone, oldUserId is checked only for null, so an empty oldUserId
        // is still sent.
        if (oldUserId != null) {
            params.add(new BasicNameValuePair("oldUserId", oldUserId));
        }
        if (!TextUtils.isEmpty(phone)) {
            params.add(new BasicNameValuePair("phone", phone));
        }
        // Formatted only for the debug log; the parameter below sends the raw deviceUniqueId.
        final String deviceMetadata = String.format(SdkUtils.decryptHexString(""), deviceUniqueId);
        Logger.debugExtra(SdkWebApi.logTag, "", "" + deviceMetadata);
        params.add(new BasicNameValuePair("deviceUniqueId", deviceUniqueId));
        if (!TextUtils.isEmpty(extraValue)) {
            params.add(new BasicNameValuePair("", extraValue));
        }
        Logger.debugExtra(SdkWebApi.logTag, "", "getAccessToken :: eligibilityLogicVerifierType -> " + eligibilityLogicVerifierType + ", Params -> " + params);
        // No listener is passed; the outcome is taken from execute's return value.
        final Request<JSONObject> request = new PlatformHeaderRequest(RequestBase.Method.GET, url, null, params, SdkWebApi.jsonParser);
        final Result<JSONObject> resultOfRequest = SdkWebApi.requestQueue.execute(request);
        // Reports the outcome under the endpoint name before returning it to the caller.
        NetworkInfoReporter.getInstance().sendApiEvent(resultOfRequest, request, "getAccessToken");
        return resultOfRequest;
    }

    /**
     * Posts device and network details and returns an ApiResponse instead of a bare Result.
     * DeviceMetadataRequest fills in the request line, headers, body and extraHeaders while it
     * builds the request, and result is set once execute returns. The device-metadata header
     * carries deviceMetadata, while deviceUniqueId travels as a form parameter.
     */
    public static ApiResponse setNetworkInfo(final String devKey, final String userId, final String oldUserId, final String sponsoredId, final String phone, final NetworkState.CarrierInfo carrierInfo, final boolean cellularNetwork, final String deviceUniqueId, final String deviceMetadata, final String extraValue, final CarrierType eligibilityLogicVerifierType, final boolean wifiNetwork, final boolean isEmailNotificationAllowed) throws InterruptedException {
        final ApiResponse apiResponse = new ApiResponse();
        final String url = ApiUrls.getProtocol(true) + ApiUrls.getHostForType(eligibilityLogicVerifierType) + ApiUrls.getPathForType(eligibilityLogicVerifierType) + "setNetworkInfo";
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("devKey", devKey));
        params.add(new BasicNameValuePair("userId", userId));
        if (!TextUtils.isEmpty(sponsoredId)) {
            params.add(new BasicNameValuePair("sponsoredId", sponsoredId));
        }
        if (oldUserId != null) {
            params.add(new BasicNameValuePair("oldUserId", oldUserId));
        }
        if (!TextUtils.isEmpty(phone)) {
            params.add(new BasicNameValuePair("phone", phone));
        }
        // MCC, MNC and roaming parameters are sent only when carrierInfo exists; without it the
        // request carries just connectionType WLAN.
        if (carrierInfo != null) {
            params.add(new BasicNameValuePair("networkMCC", carrierInfo.mcc));
            params.add(new BasicNameValuePair("networkMNC", carrierInfo.mnc));
            params.add(new BasicNameValuePair("operatorMCC", carrierInfo.simMcc));
            params.add(new BasicNameValuePair("operatorMNC", carrierInfo.simMnc));
            // WLAN is chosen only when both flags are false; either flag true gives WWAN, so
            // cellularNetwork=false with wifiNetwork=true still sends WWAN.
            params.add(new BasicNameValuePair("connectionType", (!cellularNetwork && !wifiNetwork) ? "WLAN" : "WWAN"));
            params.add(new BasicNameValuePair("roamingState", String.valueOf(carrierInfo.roaming)));
        }
        else {
            params.add(new BasicNameValuePair("connectionType", "WLAN"));
        }
        final String deviceVal = String.format(SdkUtils.decryptHexString(""), deviceUniqueId);
        Logger.debugExtra(SdkWebApi.logTag, "", "" + deviceVal);
        params.add(new BasicNameValuePair("deviceUniqueId", deviceUniqueId));
        if (!TextUtils.isEmpty(extraValue)) {
            params.add(new BasicNameValuePair("", extraValue));
        }
        Logger.debugExtra(SdkWebApi.logTag, "", "setNetworkInfo :: eligibilityLogicVerifierType -> " + eligibilityLogicVerifierType + ", Params -> " + params);
        // The same apiResponse is handed to the request so its addHeaders can record the outgoing
        // request into it.
        final Request<JSONObject> request = new DeviceMetadataRequest(RequestBase.Method.POST, url, null, params, SdkWebApi.jsonParser, isEmailNotificationAllowed, deviceMetadata, apiResponse);
        // No NetworkInfoReporter event is sent for this call; the caller gets the result through
        // apiResponse.
        apiResponse.result = SdkWebApi.requestQueue.execute(request);
        return apiResponse;
    }

    /**
     * Posts to the same setNetworkInfo endpoint, but sends eligibility, operator id and the msisdn
     * instead of user and device identifiers. deviceMetadata and customAttributes travel as
     * headers through CustomAttributeRequest rather than as parameters.
     */
    public static Result<JSONObject> setOperatorNetworkInfo(final String msisdn, final boolean isEligible, final int operatorId, final String deviceMetadata, final String customAttributes, final NetworkState.CarrierInfo carrierInfo, final CarrierType eligibilityLogicVerifierType, final boolean cellularNetwork) throws InterruptedException {
        final String url = ApiUrls.getProtocol(true) + ApiUrls.getHostForType(eligibilityLogicVerifierType) + ApiUrls.getPathForType(eligibilityLogicVerifierType) + "setNetworkInfo";
        Logger.debugExtra(SdkWebApi.logTag, "", "isEligible: "+isEligible+" operatorId"+operatorId);
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("isEligible", String.valueOf(isEligible)));
        // The int is sent as decimal text, so operatorId 310 becomes "310".
        params.add(new BasicNameValuePair("operatorId", String.valueOf(operatorId)));
        params.add(new BasicNameValuePair(SdkUtils.decryptHexString(""), msisdn));
        if (carrierInfo != null) {
            params.add(new BasicNameValuePair("networkMCC", carrierInfo.mcc));
            params.add(new BasicNameValuePair("networkMNC", carrierInfo.mnc));
            params.add(new BasicNameValuePair("operatorMCC", carrierInfo.simMcc));
            params.add(new BasicNameValuePair("operatorMNC", carrierInfo.simMnc));
            // Here the connection type depends only on whether carrierInfo is present: any
            // carrierInfo gives WWAN and none gives WLAN.
            params.add(new BasicNameValuePair("connectionType", "WWAN"));
            params.add(new BasicNameValuePair("roamingState", String.valueOf(carrierInfo.roaming)));
        }
        else {
            params.add(new BasicNameValuePair("connectionType", "WLAN"));
        }
        Logger.debugExtra(SdkWebApi.logTag, "", "setNetworkInfo :: eligibilityLogicVerifierType -> " + eligibilityLogicVerifierType + ", Params -> " + params);
        final Request<JSONObject> request = new CustomAttributeRequest(RequestBase.Method.POST, url, null, params, SdkWebApi.jsonParser, cellularNetwork, deviceMetadata, customAttributes);
        // The result is returned without a NetworkInfoReporter event.
        final Result<JSONObject> resultOfRequest = SdkWebApi.requestQueue.execute(request);
        return resultOfRequest;
    }

    /**
     * Posts a caller-built JSON string, with no form parameters, to the setUsageStats endpoint of
     * the GENERIC carrier type. The encoding is set to JSON and statsJson becomes the body.
     */
    public static Result<JSONObject> setUsageStats(final String statsJson, final boolean isEmailNotificationAllowed) throws InterruptedException {
        final CarrierType eligibilityLogicVerifierType = CarrierType.GENERIC;
        final String url = ApiUrls.getProtocol(true) + ApiUrls.getHostForType(eligibilityLogicVerifierType) + ApiUrls.getPathForType(eligibilityLogicVerifierType) + "setUsageStats";
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        // Plain SdkJsonRequest adds no headers of its own.
        final Request<JSONObject> request = new SdkJsonRequest(RequestBase.Method.POST, url, null, null, SdkWebApi.jsonParser, isEmailNotificationAllowed);
        request.setEncoding(Request.Encoding.JSON);
        request.setBody(statsJson);
        final Result<JSONObject> resultOfRequest = SdkWebApi.requestQueue.execute(request);
        NetworkInfoReporter.getInstance().sendApiEvent(resultOfRequest, request, "setUsageStats");
        return resultOfRequest;
    }

    /**
     * Posts the token and a state value; state is added without any empty or null check.
     */
    public static Result<JSONObject> setSessionState(final String accessToken, final String state, final CarrierType eligibilityLogicVerifierType, final boolean isEmailNotificationAllowed) throws InterruptedException {
        final String url = ApiUrls.getProtocol(true) + ApiUrls.getHostForType(eligibilityLogicVerifierType) + ApiUrls.getPathForType(eligibilityLogicVerifierType) + "setSessionState";
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The token's parameter name is picked per carrier type by eligibilityParamName.
        params.add(new BasicNameValuePair(eligibilityParamName(eligibilityLogicVerifierType), accessToken));
        params.add(new BasicNameValuePair("state" , state));
        Logger.debugExtra(SdkWebApi.logTag, "", "setSessionState :: eligibilityLogicVerifierType -> " + eligibilityLogicVerifierType + ", Params -> " + params);
        final Request<JSONObject> request = new SdkJsonRequest(RequestBase.Method.POST, url, null, params, SdkWebApi.jsonParser, isEmailNotificationAllowed);
        final Result<JSONObject> resultOfRequest = SdkWebApi.requestQueue.execute(request);
        NetworkInfoReporter.getInstance().sendApiEvent(resultOfRequest, request, "setSessionState");
        return resultOfRequest;
    }

    /**
     * Posts the token plus a second fixed parameter with value "yes" to setManifest.
     * ManifestRequest adds a Via header when the feature flag is on.
     */
    public static Result<JSONObject> setManifest(final String accessToken, final CarrierType eligibilityLogicVerifierType, final boolean isEmailNotificationAllowed) throws InterruptedException {
        // getProtocol is called with false here and in verifyManifest, while the other
        // ApiUrls-based calls pass true.
        final String SCHEMA = ApiUrls.getProtocol(false);
        final String url = SCHEMA + ApiUrls.getHostForType(eligibilityLogicVerifierType) + ApiUrls.getPathForType(eligibilityLogicVerifierType) + "setManifest";
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(eligibilityParamName(eligibilityLogicVerifierType), accessToken));
        params.add(new BasicNameValuePair(SdkUtils.decryptHexString(""), "yes"));
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        final Request<JSONObject> request = new ManifestRequest(RequestBase.Method.POST, url, null, params, SdkWebApi.jsonParser, isEmailNotificationAllowed);
        final Result<JSONObject> resultOfRequest = SdkWebApi.requestQueue.execute(request);
        NetworkInfoReporter.getInstance().sendApiEvent(resultOfRequest, request, "setManifest");
        return resultOfRequest;
    }

    /**
     * Same parameters and protocol choice as setManifest, sent to verifyManifest.
     * VerifyManifestRequest adds the optional Via header.
     */
    public static Result<JSONObject> verifyManifest(final String accessToken, final CarrierType type, final boolean isEmailSendRequired) throws InterruptedException {
        final String SCHEMA = ApiUrls.getProtocol(false);
        final String url = SCHEMA + ApiUrls.getHostForType(type) + ApiUrls.getPathForType(type) + "verifyManifest";
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(eligibilityParamName(type), accessToken));
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        params.add(new BasicNameValuePair(SdkUtils.decryptHexString(""), "yes"));
        final Request<JSONObject> request = new VerifyManifestRequest(RequestBase.Method.POST, url, null, params, SdkWebApi.jsonParser, isEmailSendRequired);
        final Result<JSONObject> requestResult = SdkWebApi.requestQueue.execute(request);
        NetworkInfoReporter.getInstance().sendApiEvent(requestResult, request, "verifyManifest");
        return requestResult;
    }

    /**
     * Posts a caller-built JSON body to a fixed absolute URL that ignores ApiUrls and carrier
     * type. isDisableCompress reaches the request through the seven-argument constructor.
     */
    public static Result<JSONObject> authorizeApp(final String requestBody, final boolean isEmailNotificationAllowed, final boolean isDisableCompress) throws InterruptedException {
        final String url = "https://auth.carrier.example:22790/sd/v2/sdAuthorizeAppv2";
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        final Request<JSONObject> request = new SdkJsonRequest(RequestBase.Method.POST, url, null, null, SdkWebApi.jsonParser, isEmailNotificationAllowed, isDisableCompress);
        request.setBody(requestBody);
        request.setEncoding(Request.Encoding.JSON);
        final Result<JSONObject> requestResult = SdkWebApi.requestQueue.execute(request);
        // The full URL, rather than a short endpoint name, is used as the report label here.
        NetworkInfoReporter.getInstance().sendApiEvent(requestResult, request, url);

        return requestResult;
    }

    /**
     * Posts the token to checkEligibility. Its parameter name is fixed rather than chosen by
     * eligibilityParamName, so the carrier type changes only the URL.
     */
    public static Result<JSONObject> checkEligibility(final String accessToken, final CarrierType eligibilityLogicVerifierType, final boolean isEmailNotificationAllowed) throws InterruptedException {
        final String url = ApiUrls.getProtocol(true) + ApiUrls.getHostForType(eligibilityLogicVerifierType) + ApiUrls.getPathForType(eligibilityLogicVerifierType) + "checkEligibility";
        Logger.debugExtra(SdkWebApi.logTag, "", url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(SdkUtils.decryptHexString(""), accessToken));
        Logger.debugExtra(SdkWebApi.logTag, "", "checkEligibility :: eligibilityLogicVerifierType -> " + eligibilityLogicVerifierType + ", Params -> " + params);
        final Request<JSONObject> request = new SdkJsonRequest(RequestBase.Method.POST, url, null, params, SdkWebApi.jsonParser, isEmailNotificationAllowed);
        final Result<JSONObject> requestResult = SdkWebApi.requestQueue.execute(request);
        NetworkInfoReporter.getInstance().sendApiEvent(requestResult, request, "checkEligibility");
        return requestResult;
    }

    // Name of the request parameter that carries the token; "token" when no carrier type is given.
    private static String eligibilityParamName(final CarrierType type) {
        String string = "token";
        // The null check is needed because switching on a null enum reference throws
        // NullPointerException.
        if (type != null) {
            switch (type) {
                case ATT:
                case FREEWAY_CONNECTOR:
                case GENERIC:
                case VERIZON:
                case NONE: {
                    string = SdkUtils.decryptHexString("");
                    break;
                }
                // Carrier types not listed above keep "token".
                default:
                    break;
            }
        }
        return string;
    }

    /**
     * Base request for every call in this class. Its three constructors pass to Request either no
     * flag, an email-notification flag, or that flag plus isDisableCompress.
     */
    static class SdkJsonRequest extends Request<JSONObject>
    {
        public SdkJsonRequest(final RequestBase.Method method, final String url, final ResultListener<JSONObject> resultListener, final List<BasicNameValuePair> params, final CachePolicy<JSONObject> parser) {
            super(method, url, resultListener, params, parser);
        }

        public SdkJsonRequest(final RequestBase.Method method, final String url, final ResultListener<JSONObject> resultListener, final List<BasicNameValuePair> params, final CachePolicy<JSONObject> parser, final boolean isEmailNotificationAllowed) {
            super(method, url, resultListener, params, parser, isEmailNotificationAllowed);
        }

        public SdkJsonRequest(final RequestBase.Method method, final String url, final ResultListener<JSONObject> resultListener, final List<BasicNameValuePair> params, final CachePolicy<JSONObject> parser, final boolean isEmailNotificationAllowed, final boolean isDisableCompress) {
            super(method, url, resultListener, params, parser, isEmailNotificationAllowed, isDisableCompress);
        }

        // Adds no extra headers by default; subclasses add their own.
        @Override
        protected void addHeaders(final Object builder) {
        }
    }
}
