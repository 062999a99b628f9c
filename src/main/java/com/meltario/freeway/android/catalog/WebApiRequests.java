/*
 * Most methods form their URL as ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(settings) + an
 * operation name and log it. They then get a Request from the RequestService component looked up
 * through Injector, and optionally attach a JSON body. The callback-style methods hand the request
 * to the shared executor with submit, and their results go to the ResultListener given to
 * RequestService. The Result<String> methods pass no listener and return executor.execute's result
 * instead. fetchUrl, fetchPath, fetchRawData and the string methods take a complete URL from the
 * caller, and openSession leaves the address entirely to requestWithContext.
 */
package com.meltario.freeway.android.catalog;

import android.content.Context;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.d.core.util.Injector;
import com.d.core.net.Request;
import com.d.core.net.RequestBase;
import com.d.core.net.RequestExecutor;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CachePolicy;
import com.meltario.freeway.android.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and submits http requests to the web api.
 */
public class WebApiRequests {

	/**
	 * One executor is shared by every method in this class: submit serves the listener-based calls
	 * and execute serves the ones that return Result<String>.
	 */
	private static final RequestExecutor executor = new RequestExecutor();

	/**
	 * Package-visible so the two response parsers log under the same tag as the request logging
	 * here.
	 */
	final static String logTag = LogTags.formatMessage(LogModule.SPON_LIB, "WebApiProcessor");

	/**
	 * Neither parser keeps any fields, so one instance of each is reused for every request.
	 */
	static public final CachePolicy<JSONObject> jsonParser = new JsonResponseParser();
	static public final CachePolicy<String> stringParser = new StringResponseParser();

	/**
	 * settings is read in this class for the base URL, the auth token and the sandbox key. sandbox
	 * and cached are never read here and only reach the request through the RequestService calls.
	 * Most methods also take a separate cached argument that is passed alongside options.
	 */
	public static class RequestOptions {
		public final PreferenceStore settings;
		public final boolean sandbox;
		public final boolean cached;

		public RequestOptions(PreferenceStore settings, boolean sandbox, boolean cached) {
			this.settings = settings;
			this.sandbox = sandbox;
			this.cached = cached;
		}
	}

	/**
	 * Resolved through Injector.get on each call rather than held in a field. requestJson lacks
	 * the cached flag that requestJsonWithFlag takes, and requestString takes neither options nor
	 * params.
	 */
	public static interface RequestService extends Injector.Component {
		Request<JSONObject> requestJson(RequestBase.Method method, String url,
				ResultListener<JSONObject> callback, List<BasicNameValuePair> params,
				CachePolicy<JSONObject> responseParser, RequestOptions options);

		Request<JSONObject> requestJsonWithFlag(RequestBase.Method method, String url,
				ResultListener<JSONObject> callback, List<BasicNameValuePair> params,
				CachePolicy<JSONObject> responseParser, RequestOptions options, boolean cached);

		Request<String> requestString(RequestBase.Method method, String url,
				ResultListener<String> callback, CachePolicy<String> responseParser, boolean cached);

		/**
		 * Receives no URL, so the endpoint and the full parameter set are decided by the
		 * implementation; openSession is its only caller here.
		 */
		Request<JSONObject> requestWithContext(ResultListener<JSONObject> callback, Context context, boolean usePlayerName,
				WebApiRequests.RequestOptions options, List<BasicNameValuePair> extraParams,
				boolean useAdvertisingId, boolean cached);
	}

	/**
	 * The extraParams list starts empty and nothing is added before the call.
	 */
	public static void openSession(ResultListener<JSONObject> callback, Context context, boolean usePlayerName,
								   RequestOptions options, boolean useAdvertisingId, String customAdvertisingId, boolean cached) throws InterruptedException {
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		final Request<JSONObject> request = Injector.get(RequestService.class).requestWithContext(
				callback, context, usePlayerName, options, params, useAdvertisingId, cached);
		executor.submit(request, null);
	}

	/**
	 * Sends form parameters rather than a JSON body. For example, contentId 42 and isFavorite true
	 * give the pairs contentId=42 and favoriteStatus=true.
	 */
	public static void setFavorite(ResultListener<JSONObject> callback,
								   int contentId, boolean isFavorite, RequestOptions options, boolean cached) {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "setFavorite";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("contentId", Integer.toString(contentId)));
		params.add(new BasicNameValuePair("favoriteStatus", Boolean.toString(isFavorite)));
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * The body is a JSON object built here rather than form parameters, which is why params is
	 * passed as null and the body is set after the request is created.
	 */
	public static void requestContent(ResultListener<JSONObject> callback,
									  String contentName, String contentUrl, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "contentRequest";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		JSONObject parameters = new JSONObject();

		try {
			// org.json drops a key whose value is null, so a missing stored token or a null
			// contentName leaves that field out of the body.
			parameters.put("token", options.settings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true));
			parameters.put("contentName", contentName);
			// The contentUrl field appears only when the argument is neither null nor empty.
			if (!TextUtils.isEmpty(contentUrl))
				parameters.put("contentUrl", contentUrl);
		} catch (JSONException e1) {
			// A JSONException is only printed, and the request still goes out with whatever fields
			// were added before it.
			e1.printStackTrace();
		}
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(parameters.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	public static void authenticate(ResultListener<JSONObject> callback,
									JSONObject body, RequestOptions options) {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "authenticate";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		// Uses requestJson, so no per-call cached flag is passed; the caller builds the whole
		// body.
		Request<JSONObject> request = Injector.get(RequestService.class).requestJson(RequestBase.Method.POST, url, callback, null, jsonParser, options);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	public static void verifyCode(ResultListener<JSONObject> callback,
								  JSONObject body, RequestOptions options) {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "verifyCode";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		// Same steps as authenticate, with only the operation name changed.
		Request<JSONObject> request = Injector.get(RequestService.class).requestJson(RequestBase.Method.POST, url, callback, null, jsonParser, options);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	public static void claimCampaign(ResultListener<JSONObject> callback,
									 JSONObject body, RequestOptions options, boolean cached) {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "claimCampaign";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		// Like authenticate, but goes through requestJsonWithFlag so the cached argument reaches
		// the request.
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	/**
	 * metaData is sent unchanged as the body and labelled as JSON, so the caller must pass valid
	 * JSON text; nothing parses it here.
	 */
	public static void setMetadata(ResultListener<JSONObject> callback,
								   String metaData, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "setMetadata";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setEncoding(Request.Encoding.JSON);
		request.setBody(metaData);
		executor.submit(request, null);
	}

	public static void reset(ResultListener<JSONObject> callback,
							 String token, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "reset";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		// The token comes from the caller, not from the stored auth token used by requestContent
		// and topup. The body is {"token": token}, or {} if token is null.
		JSONObject parameters = new JSONObject();

		try {
			parameters.put("token", token);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(parameters.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	public static void claimReward(ResultListener<JSONObject> callback, JSONObject body, RequestOptions options, boolean cached) {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "claimReward";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	/**
	 * GET with at most one parameter: a pair id=type, present only when type is non-empty.
	 */
	public static void getTopupDenominations(ResultListener<JSONObject> callback, String type,
											 RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "getTopupDenominations";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (!TextUtils.isEmpty(type))
			params.add(new BasicNameValuePair("id", type));

		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * The URL is used exactly as given, with no scheme or base path prepended.
	 */
	public static void fetchUrl(ResultListener<JSONObject> callback, String url, RequestOptions options, boolean cached) throws InterruptedException {
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, url, callback, null, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * The JSON body carries the stored auth token plus id, type and amount. A null value for any
	 * of these drops that key, as org.json put does.
	 */
	public static void topup(ResultListener<JSONObject> callback,
							 String id, String type, String amount, String voucherId, RequestOptions options, boolean cached) {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "topup";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		JSONObject parameters = new JSONObject();

		try {
			parameters.put("token", options.settings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true));
			parameters.put("id", id);
			parameters.put("type", type);
			parameters.put("amount", amount);
			// The voucher goes out under the key shortCode, and only when voucherId is non-empty.
			if (!TextUtils.isEmpty(voucherId))
				parameters.put("shortCode", voucherId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(parameters.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	/**
	 * ids is sent as one parameter value, so any list of ids must already be joined into that
	 * single string.
	 */
	public static void getTopupStatus(ResultListener<JSONObject> callback, String ids,
									  RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "getTopupStatus";
		FileLogger.logInfo(logTag, "Topup Id WebApiProcessorrequestTopupStatus"+ids);
		FileLogger.logInfo(logTag, "FIRING :" + url);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ids", ids));
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * Same shape as getTopupStatus against the getRewardStatus operation.
	 */
	public static void getRewardStatus(ResultListener<JSONObject> callback, String ids,
									   RequestOptions options, boolean cached) throws InterruptedException {

		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "getRewardStatus";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ids", ids));
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * The body is a caller-built JSON string that is only adjusted before sending.
	 */
	public static void logEvent(ResultListener<JSONObject> callback, String body,
								RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "logEvent";
		FileLogger.logInfo(logTag, "FIRING :" + url);

		String finalBody = body.replace("\\\\u","\\u");
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(finalBody.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	public static void checkCountrySupport(ResultListener<JSONObject> callback,
										   RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "checkCountrySupport";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The sandbox key is added when the stored IS_SANDBOX_KEY flag is true; options.sandbox is
		// not consulted.
		if(options.settings.getBoolean(PreferenceStore.PreferenceKey.IS_SANDBOX_KEY, true)){
			params.add(new BasicNameValuePair("sandboxKey", options.settings.getString(PreferenceStore.PreferenceKey.SANDBOX_KEY, true)));
		}
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * POST with form parameters rather than a JSON body: adProvider is sent as adapter and amount
	 * as earning.
	 */
	public static void promoRewardConversionCallback(ResultListener<JSONObject> callback, String adProvider, String amount, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "promoRewardConversionCallback";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("adapter", adProvider));
		params.add(new BasicNameValuePair("earning", amount));
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * Same JSON-body POST as claimReward, sent to the setUserdata operation.
	 */
	public static void setUserdata(ResultListener<JSONObject> callback, JSONObject body, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "setUserdata";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	/**
	 * Unlike its neighbours, this declares no InterruptedException even though the steps match
	 * verifySubscription.
	 */
	public static void purchaseSubscription(ResultListener<JSONObject> callback, JSONObject body, RequestOptions options, boolean cached) {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "purchaseSubscription";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	public static void verifySubscription(ResultListener<JSONObject> callback, JSONObject body, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "verifySubscription";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	/**
	 * Like setMetadata, the string is sent verbatim as a JSON-encoded body.
	 */
	public static void setUsageStats(ResultListener<JSONObject> callback, String metaData, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "setUsageStats";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, null, jsonParser, options, cached);
		request.setBody(metaData);
		request.setEncoding(Request.Encoding.JSON);
		executor.submit(request, null);
	}

	/**
	 * Coordinates travel as strings in the pairs token, lat and long, so their format is whatever
	 * the caller supplies.
	 */
	public static void getWeather(ResultListener<JSONObject> callback, String token,
								  String latitude, String longitude, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "weather";
		FileLogger.logInfo(logTag, "FIRING :" + url);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("lat", latitude));
		params.add(new BasicNameValuePair("long", longitude));

		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * path must be a full URL, since nothing is prepended; the response is parsed by jsonParser.
	 */
	public static void fetchPath(ResultListener<JSONObject> callback, String path, RequestOptions options, boolean cached) throws InterruptedException {
		FileLogger.logInfo(logTag, "FIRING :" + path);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, path, callback, null, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * Despite the raw-data naming, the body still goes through jsonParser. Text that starts with
	 * neither [ nor { therefore arrives as an empty JSONObject.
	 */
	public static void fetchRawData(ResultListener<JSONObject> callback, String path, RequestOptions options, boolean cached) {
		FileLogger.logInfo(logTag, "FIRING :" + path);
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.GET, path, callback, null, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * The value passed as token is sent under the parameter name state.
	 */
	public static void setSessionState(ResultListener<JSONObject> callback, String token, RequestOptions options, boolean cached) throws InterruptedException {
		String url = ApiUrls.getScheme(true) + ApiUrls.getApiUrlDefault(options.settings) + "setSessionState";
		FileLogger.logInfo(logTag, "FIRING :" + url);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("state", token));
		Request<JSONObject> request = Injector.get(RequestService.class).requestJsonWithFlag(RequestBase.Method.POST, url, callback, params, jsonParser, options, cached);
		executor.submit(request, null);
	}

	/**
	 * Blocks in executor.execute and returns its Result, with no listener passed to requestString.
	 * The body text comes back through stringParser unparsed.
	 */
	public static Result<String> fetchString(String url, boolean cached) throws InterruptedException {
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<String> request = Injector.get(RequestService.class).requestString(RequestBase.Method.GET, url, null, stringParser, cached);
		return executor.execute(request);
	}

	/**
	 * Synchronous POST of a JSON body whose reply is returned as text through stringParser rather
	 * than parsed into a JSONObject.
	 */
	public static Result<String> postJson(String url, JSONObject body, boolean cached) throws InterruptedException {
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<String> request = Injector.get(RequestService.class).requestString(RequestBase.Method.POST, url, null, stringParser, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		return executor.execute(request);
	}

	/**
	 * Identical steps to postJson, but without the InterruptedException declaration.
	 */
	public static Result<String> postJsonData(String url, JSONObject body, boolean cached) {
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<String> request = Injector.get(RequestService.class).requestString(RequestBase.Method.POST, url, null, stringParser, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		return executor.execute(request);
	}

	/**
	 * Identical steps to postJsonData.
	 */
	public static Result<String> sendJson(String url, JSONObject body, boolean cached) {
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<String> request = Injector.get(RequestService.class).requestString(RequestBase.Method.POST, url, null, stringParser, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		return executor.execute(request);
	}

	/**
	 * Identical steps to postJsonData, using the same POST, JSON encoding and stringParser.
	 */
	public static Result<String> submitJson(String url, JSONObject body, boolean cached) {
		FileLogger.logInfo(logTag, "FIRING :" + url);
		Request<String> request = Injector.get(RequestService.class).requestString(RequestBase.Method.POST, url, null, stringParser, cached);
		request.setBody(body.toString());
		request.setEncoding(Request.Encoding.JSON);
		return executor.execute(request);
	}

}
