/*
 * Sends a carrier authorization request, turns the reply into an eligibility status, and keeps the
 * parsed session data that later builds proxy auth headers. start3 has to run first, since it
 * fills the detector, the session auth manager, the response handler and the static preference
 * store that every other method relies on. checkEligibility builds the request from the manager's
 * token and the device id, sends it through SdkWebApi, and classifies the reply. It then parses
 * the session data into the handler when eligible, clears it otherwise, and reports the collected
 * OperatorState to the detector. The auth, expiry, proxy IP and port getters read the stored
 * AuthResponse and return defaults when none is held.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.d.a.a.DeviceId;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.AbstractEligibilityVerifier.EligibilityState;
import com.meltario.freewaysdk.android.CarrierFilter.CarrierType;
import com.meltario.freewaysdk.android.OperatorDetector.OperatorState;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.freewaysdk.android.web.SdkWebApi;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerizonEligibilityProcessor implements Injector.Component {

	private SessionAuthManager authManager;

	private OperatorDetector cache;

	private AuthResponseHandler responseHandler;

	/**
	 * Static, so it is shared by all instances and overwritten by each start3 call;
	 * scheduleRevalidation writes the verifier timer into it.
	 */
	private static PreferenceStore timerManager;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so
	 * toasts are shown on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Expiry as epoch milliseconds, set from revalidateBefore seconds times 1000 on each parse.
	 */
	private static long expiryMillis;

	private static final String TAG = LogTags.formatMessage(
			LogTags.LogModule.SDK_LIB,
			"VerizonEligibilityProcessor");

	/**
	 * Must be called before checkEligibility or any getter, or those fields are still null.
	 */
	@Override
	public void start3() {
		cache = OperatorDetector.getInstance();
		authManager = SessionAuthManager.getInstance();
		responseHandler = new AuthResponseHandler();
		timerManager = Injector.get(PreferenceStore.class);
	}

	/**
	 * Synchronized, so two checks on the same instance never overlap. The result starts as
	 * NOT_ELIGIBLE with NONE, and is only raised by a successful, validated reply.
	 */
	public synchronized EligibilityStatusInfo checkEligibility(
			final boolean byPassVerifier) {
		JSONObject responseData = null;
		boolean isEligible = false;
		EligibilityStatusInfo eligibilityStatusInfo = new EligibilityStatusInfo();
		eligibilityStatusInfo.fromForceEligibility = false;
		eligibilityStatusInfo.errorCode = ErrorCode.NONE;
		eligibilityStatusInfo
				.status = EligibilityState.NOT_ELIGIBLE;

		// Collects HTTP status, carrier status code and error text; it is handed to the detector
		// after the try block on both the success and failure paths.
		OperatorState operatorState = cache.createOperatorState();
		operatorState.fromWwanCapability = byPassVerifier;
		operatorState.connectorType = CarrierType.VERIZON;

		try {
			/**
			 * build the auth request
			 */
			JSONObject authRequest = buildAuthRequest();
			// No network call is made unless the request holds a non-empty reqId and
			// campaignToken; otherwise only the error message is set.
			if (isValidAuthRequest(authRequest)) {
				if (SdkLogTags.IS_DEVELOPMENT) {
					Log.i(SdkLogTags.ELIGIBILITY_TAG,
							"sendAuthReq-> authRequest = " + authRequest);
				}
				String authRequestStr = null;
				if (authRequest != null) {
					authRequestStr = authRequest.toString();
				}
				if (SdkLogTags.IS_DEVELOPMENT
						&& ContextApplication.getContext() != null) {
					showToast("Requesting Verizon Authentication");
					showToast("Request = " + authRequestStr);
				}
				Result<JSONObject> response = SdkWebApi.authorizeApp(
						authRequestStr, true, true);
				Log.i(SdkLogTags.ELIGIBILITY_TAG,
						"sendAuthReq-> response.mResult = " + (response == null ? null : response.event));

				// -1 marks that no response object came back at all.
				operatorState.httpStatus = response == null ? -1
						: response.arg;
				if ((response != null)
						&& response.event == ResultListener.Event.SUCCESS
						&& (response.data.data != null)) {
					operatorState.verizonStatusCode = ((JSONObject) response.data.data)
							.optInt("statusCode");
					Log.i(SdkLogTags.ELIGIBILITY_TAG,
							"sendAuthReq-> statusCode = "
									+ operatorState.verizonStatusCode);
					if (SdkLogTags.IS_DEVELOPMENT
							&& ContextApplication.getContext() != null) {
						showToast("Verizon Authentication responseCode = "
								+ operatorState.verizonStatusCode);

					}

					// Three outcomes: a validated reply gives ELIGIBLE and isEligible; statusCode
					// 710 gives ELIGIBLE with direct CSP connection but leaves isEligible false;
					// anything else is NOT_ELIGIBLE.
					if (responseHandler.validateEligibility(
							((JSONObject) response.data.data), operatorState)) {
						operatorState.supported = true;
						eligibilityStatusInfo
								.status = AbstractEligibilityVerifier.EligibilityState.ELIGIBLE;
						isEligible = true;
					} else if (((JSONObject) response.data.data)
							.optInt("statusCode") == 710) {
						operatorState.supported = true;
						eligibilityStatusInfo
								.status = AbstractEligibilityVerifier.EligibilityState.ELIGIBLE;
						eligibilityStatusInfo
								.shouldDirectlyConnectToCsp = true;
					} else {
						eligibilityStatusInfo
								.status = EligibilityState.NOT_ELIGIBLE;
						isEligible = false;
					}

					responseData = (JSONObject) response.data.data;
				} else {
					// Replaces the whole status info with the failure mapping; responseData stays
					// null.
					eligibilityStatusInfo = handleWebResponseFailure(response,
							operatorState);
				}

				if (SdkLogTags.IS_DEVELOPMENT) {
					Log.i(SdkLogTags.ELIGIBILITY_TAG,
							"sendAuthReq-> response.mResponse.mData = "
									+ responseData);
				}

				if (SdkLogTags.IS_DEVELOPMENT
						&& ContextApplication.getContext() != null) {
					showToast("Verizon Authentication response = "
							+ responseData);

				}

				// parse the auth response
				if (isEligible) {
					// Only a validated reply is parsed, so in the 710 case the handler is cleared
					// and the getters return their defaults.
					responseHandler
							.parseAuthResponse((JSONObject) response.data.data);

				} else {
					responseHandler.clearAuthResponse();

				}
			} else {
				operatorState.errorMessage = "Invalid Auth Request";
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Dropped on interruption so the getters do not hand out an earlier session.
			responseHandler.clearAuthResponse();
			operatorState.errorMessage = e.getMessage();
		}
		// supported is true only for the validated and 710 cases, which map to SPONSORED.
		operatorState
				.operatorType = operatorState.supported ? OperatorType.SPONSORED
						.name() : OperatorType.NOT_SUPPORTED.name();
		Log.w(SdkLogTags.ELIGIBILITY_TAG,
				"sendAuthReq::Eligibility Status = " + eligibilityStatusInfo);
		cache.setStatusCode(operatorState.verizonStatusCode);
		operatorState.apiName = "sdAuthorizeAppv2";
		cache.handleOperatorChange(operatorState);
		return eligibilityStatusInfo;
	}

	/**
	 * Empty messages are skipped; the toast itself runs later on the handler's thread.
	 */
	private void showToast(final String msg) {

		if (handler != null) {
			if (!TextUtils.isEmpty(msg)) {
				handler.post(new ToastRunnable(this, msg));
			}
		}
	}

	/**
	 * Produces {"sdAuthReq":[{"reqId":"1","campaignToken":...,"deviceID":...}]}. With org.json,
	 * putting a null token removes the key, which then fails isValidAuthRequest.
	 */
	private JSONObject buildAuthRequest() {

		JSONObject pAuthRequest = new JSONObject();
		try {
			JSONArray pAuthReqElements = new JSONArray();
			pAuthRequest.put("sdAuthReq", pAuthReqElements);
			String campaignToken = authManager.getToken();
			JSONObject authReq = new JSONObject();
			pAuthReqElements.put(authReq);

			authReq.put("reqId", String.valueOf(1));
			authReq.put("campaignToken", campaignToken);
			String androidId = DeviceId
					.getDeviceId(ContextApplication.getContext());
			// A missing device id does not block the request, because validation checks only reqId
			// and campaignToken.
			if (androidId != null) {
				authReq.put("deviceID", androidId);
			} else {
				Logger.debugExtra(TAG, "", "androidId is null in eventMetaDataCache");
			}

		} catch (JSONException e) {

			// On an exception the partly built object is still returned and isValidAuthRequest
			// decides whether it is sent.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return pAuthRequest;

	}

	private boolean isValidAuthRequest(JSONObject pAuthReqMsg) {
		boolean isValidParams = false;
		if (pAuthReqMsg != null) {
			if (pAuthReqMsg.length() > 0) {
				JSONArray sdArray = pAuthReqMsg.optJSONArray("sdAuthReq");
				if (sdArray != null) {
					if (sdArray.length() > 0) {
						JSONObject sdObject = sdArray.optJSONObject(0);
						if (sdObject != null) {
							// The null fallback makes a missing key read as null, which
							// TextUtils.isEmpty treats as empty.
							String reqId = sdObject.optString("reqId", null);
							String campaignToken = sdObject.optString(
									"campaignToken", null);
							if (!TextUtils.isEmpty(reqId)
									&& !TextUtils.isEmpty(campaignToken)) {
								isValidParams = true;
							}
						}
					}
				}
			}
		}

		Logger.debugExtra(TAG, "", "isValidAuthRequest=> isValidAuthRequest: " + isValidParams);
		return isValidParams;
	}

	private final synchronized EligibilityStatusInfo handleWebResponseFailure(
			final Result<JSONObject> result,
			final OperatorState operatorState) {

		// For an ERROR event the message comes from a Throwable payload; for any other event it is
		// the string form of the data.
		if (result != null) {
			if (result.event == ResultListener.Event.ERROR) {
				if (result.payload != null
						&& result.payload instanceof Throwable) {
					operatorState
							.errorMessage = ((Throwable) result.payload)
									.getMessage();
				}
			} else {
				if (result.data != null) {
					operatorState
							.errorMessage = String.valueOf(result.data.data);
				}
			}
		}

		EligibilityStatusInfo statusInfo = new EligibilityStatusInfo();

		statusInfo.fromForceEligibility = false;
		statusInfo.errorCode = ErrorCode.NONE;
		statusInfo.status = EligibilityState.NOT_ELIGIBLE;

		// Status codes are checked before the event, so an ERROR result with 401 still yields
		// ACCESSTOKEN_INVALID with NOT_ELIGIBLE, and 403 yields NOT_ELIGIBLE with NONE. Null and
		// other ERROR results give VERIFICATION_ERROR with UNKNOWN, and the rest go through
		// mapErrorCode.
		if (result == null) {
			statusInfo.status = EligibilityState.VERIFICATION_ERROR;
			statusInfo.errorCode = ErrorCode.UNKNOWN;
		} else if (result.arg == 401) {
			statusInfo.errorCode = ErrorCode.ACCESSTOKEN_INVALID;
		} else if (result.arg == 403) {
			statusInfo.status = EligibilityState.NOT_ELIGIBLE;
		} else if (result.event == ResultListener.Event.ERROR) {
			statusInfo.status = EligibilityState.VERIFICATION_ERROR;
			statusInfo.errorCode = ErrorCode.UNKNOWN;
		} else {
			statusInfo.status = EligibilityState.VERIFICATION_ERROR;
			statusInfo.errorCode = SdkUtils.mapErrorCode(result.arg,
					(ResultListener.Error) result.payload);
		}

		Log.w(SdkLogTags.ELIGIBILITY_TAG,
				"handleWebResponseFailure::Eligibility Status = " + statusInfo);

		return statusInfo;

	}

	/**
	 * True only once start3 has created the handler and a parsed response is held.
	 */
	protected boolean isAuthResAvailable() {

		boolean isAuthResAvailable = false;
		AuthResponse authResponse = null;
		if (responseHandler != null) {
			authResponse = responseHandler.getAuthResponse();
			isAuthResAvailable = authResponse != null;
		}

		if (!isAuthResAvailable) {
			Logger.debugExtra(TAG, "",
					String.format(
							"isAuthResAvailable -> isAuthResAvailable = [%s] mRequestResponseHandler = [%s]"
									+ ", authResponse = [%s]",
							isAuthResAvailable, ((responseHandler == null) ? "null"
									: "not null"),
							((authResponse == null) ? "null" : "not null")));
		}

		return isAuthResAvailable;
	}

	/**
	 * Returns "" when no session is held and null when buildAuthHeader fails; domainPort is only
	 * logged.
	 */
	protected String getVerizonAuth(String domain, int domainPort) {

		String auth = "";
		if (isAuthResAvailable()) {
			auth = authManager.buildAuthHeader(
					responseHandler.getAuthResponse(), domain);
		}

		Logger.debugExtra(TAG, "",
				String.format(
						"getVerizonAuth -> Auth = [%s] for Domain %s, Port %d",
						(TextUtils.isEmpty(auth) ? "not found" : "found"),
						domain, domainPort));

		return auth;
	}

	/**
	 * The value is epoch seconds (scheduleRevalidation multiplies it by 1000 to compare with the
	 * clock); 0 means no session.
	 */
	protected long getVerizonAuthSdConfExpiry() {

		long verizonAuthSdConfExpiry = 0;
		if (isAuthResAvailable()) {
			verizonAuthSdConfExpiry = responseHandler.getAuthResponse()
					.getRevalidateBefore();
		}

		Logger.debugExtra(
				TAG,
				"",
				String.format(
						"getVerizonAuthSdConfExpiry -> verizonAuthSdConfExpiry = [%d]",
						verizonAuthSdConfExpiry));

		return verizonAuthSdConfExpiry;
	}

	protected String getHttpsProxyIP() {

		String httpsProxyIP = null;
		if (isAuthResAvailable()) {
			httpsProxyIP = responseHandler.getAuthResponse()
					.getHttpsProxyIPValue();
		}

		Logger.debugExtra(TAG, "", String.format(
				"getHttpsProxyIP -> httpsProxyIP = [%s]", httpsProxyIP));

		return httpsProxyIP;
	}

	/**
	 * -1 means no session is held.
	 */
	protected int getSdPort() {

		int sdPort = -1;
		if (isAuthResAvailable()) {
			sdPort = responseHandler.getAuthResponse().getSdPortValue();
		}

		Logger.debugExtra(TAG, "",
				String.format("getSdPort -> sdPort = [%d]", sdPort));

		return sdPort;
	}

	/**
	 * Filled by parseAuthResponse; SessionAuthManager reads instanceId, sessionVer, sessionId and
	 * sessionToken from it to build the auth header.
	 */
	public static class AuthResponse {

		int reqId = -1;

		int authRespCode = -1;

		String instanceId = null;

		String httpsProxyIP = null;

		int sdPort = -1;

		long revalidateBefore = -1;
		int sessionVer = -1;
		long sessionId = -1;
		String sessionToken;

		public String getHttpsProxyIPValue() {
			return httpsProxyIP;
		}

		public long getRevalidateBefore() {
			return revalidateBefore;
		}

		public int getSdPortValue() {
			return sdPort;
		}
	}

	public class AuthResponseHandler {

		private AuthResponse authResponse;

		private AuthResponse getAuthResponse() {
			return authResponse;
		}

		/**
		 * Only the first array element is parsed, and it replaces any earlier response. Missing
		 * keys read as 0 or "" from optInt and optString, which overrides the -1 and null
		 * defaults.
		 */
		private void parseAuthResponse(JSONObject response) {
			JSONArray sdAuthRespArray = response.optJSONArray("sdAuthResp");
			if (sdAuthRespArray != null) {
				if (sdAuthRespArray.length() > 0) {
					try {
						JSONObject sdAuthResp = sdAuthRespArray
								.getJSONObject(0);
						if (sdAuthResp != null) {
							authResponse = new AuthResponse();
							authResponse.reqId = sdAuthResp.optInt("reqId");
							authResponse.authRespCode = sdAuthResp
									.optInt("authRespCode");
							authResponse.instanceId = sdAuthResp
									.optString("instanceId");
							authResponse.httpsProxyIP = sdAuthResp
									.optString("httpsProxyIP");
							authResponse.sdPort = sdAuthResp.optInt("sdPort");

							authResponse.revalidateBefore = sdAuthResp
									.optLong("revalidateBefore");

							authResponse.sessionVer = sdAuthResp
									.optInt("sessionVer");
							authResponse.sessionId = sdAuthResp
									.optLong("sessionId");
							authResponse.sessionToken = sdAuthResp
									.optString("sessionToken");

							scheduleRevalidation(authResponse.revalidateBefore);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * totalSecs is the number of seconds left until expiry. Example: 600 left with a timeout
		 * of 30 gives 300, half the remaining time. With 40 left, 30 is not below 20, so 30 is
		 * used. Once the expiry has passed, totalSecs is negative and a non-negative timeout is
		 * chosen.
		 */
		private void scheduleRevalidation(long verizonAuthSdConfExpiry) {
			expiryMillis = verizonAuthSdConfExpiry * 1000;
			// Integer division truncates, and the cast to int keeps the value in seconds.
			final int totalSecs = (int) ((verizonAuthSdConfExpiry * 1000 - new Date()
					.getTime()) / 1000);
			final long networkTimeout = NetworkTimeouts.getTimeout();
			long scheduleAt = 0;
			if (networkTimeout < totalSecs / 2) {
				scheduleAt = totalSecs / 2;
			} else {
				scheduleAt = networkTimeout;
			}
			timerManager.setLong(
					PreferenceStore.PreferenceKey.VERIFIER_TIMER,
					scheduleAt);
		}

		/**
		 * Needs top-level statusCode 200 and at least one element. Every element must carry a
		 * non-empty instanceId and authRespCode 1200. The loop stops at the first failing element,
		 * so authResponseCode holds the code of the last element checked.
		 */
		private boolean validateEligibility(final JSONObject response,
				final OperatorState operatorState) {
			boolean isEnabled = false;

			if (response.optInt("statusCode") == 200) {
				JSONArray sdAuthRespArray = response
						.optJSONArray("sdAuthResp");
				if (sdAuthRespArray != null) {
					if (sdAuthRespArray.length() > 0) {
						try {
							for (int indx = 0; indx < sdAuthRespArray.length(); indx++) {
								JSONObject sdAuthResp = sdAuthRespArray
										.getJSONObject(indx);
								if (sdAuthResp != null) {
									final int authRespCode = sdAuthResp
											.optInt("authRespCode");
									isEnabled = !TextUtils.isEmpty(sdAuthResp
											.optString("instanceId"))
											&& (authRespCode == 1200);
									operatorState
											.authResponseCode = authRespCode;
									if (!isEnabled) {
										break;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return isEnabled;
		}

		private void clearAuthResponse() {
			authResponse = null;
		}
	}

}
