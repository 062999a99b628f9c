/*
 * Runs the periodic eligibility check. Each timer tick executes an AuthTokenTask, which calls
 * checkEligibility with the stored token on the executor thread. A successful response is parsed
 * into proxy endpoints, mode, operator id and type, which are stored in preferences or passed to
 * listeners before ELIGIBLE or NOT_ELIGIBLE is published. Other responses go through
 * handleVerificationResponseWithLog. Each call that has a token ends by passing a debug record to
 * OperatorDetector.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.text.TextUtils;

import com.d.a.a.ConnectivityUtil;
import com.d.a.a.LogTags;
import com.d.core.app.ContextApplication;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.base.SdkSettings;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.freewaysdk.android.web.SdkWebApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The eligibility verifier that queries checkEligibility with the stored auth token and reports
 * eligibility results to listening classes.
 * 
 */
public class CheckEligibilityVerifier extends AbstractEligibilityVerifier {

	private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
			SdkUtils.decryptHexString(""));

	private final Runnable task;

	protected CheckEligibilityVerifier(final Handler handler, final VerifierHost verifierHost, boolean
			eligibilityEnabled, ModeListener modeListener,
			OperatorListener listener, EligibilityStateListener stateListener, CarrierFilter.CarrierType mccType) {

		super(handler, verifierHost, eligibilityEnabled, modeListener, listener, stateListener, mccType);
		// Created once; createTask returns this same instance for every schedule.
		this.task = new AuthTokenTask(this);
	}

	/**
	 * Makes a blocking network call on the executor thread. A null or empty token pauses the timer
	 * and requests a token; onComplete restarts the timer.
	 */
	void checkEligibility(String authToken) {
		if(TextUtils.isEmpty(authToken)) {
			pauseTimer();
			verifierHost.requestAccessToken(null);
		} else {
			final OperatorDetector operatorDetector = OperatorDetector.getInstance();
			final OperatorDetector.OperatorState debugInfo = operatorDetector.createOperatorState();
			OperatorType operatorType = OperatorType.NOT_SUPPORTED;
			try {
				long start = System.currentTimeMillis();

				Logger.debug(TAG, "", " " + start);

				Result<JSONObject> result = SdkWebApi.checkEligibility(authToken, eligibilityType, true);

				debugInfo.connectorType = eligibilityType;
				// -1 records that no result came back.
				debugInfo.httpStatus = (result != null ? result.arg : -1);

				long finish = System.currentTimeMillis();

				Logger.debug(TAG, "", " " + finish);

				Logger.debug(TAG, "", " " + (finish - start));

				Logger.debug(TAG, "", debugInfo.httpStatus);

				// Needs SUCCESS and a body; anything else, including a null result, goes to the
				// shared error handling.
				if (result != null && result.event == ResultListener.Event.SUCCESS && result.data.data != null) {

					boolean isSupported = ((JSONObject) result.data.data).optBoolean("isEligible", false);

					final JSONObject endpoints = ((JSONObject) result.data.data).optJSONObject
							("operatorProxyEndpoints");

					if (endpoints != null) {
						JSONArray hosts = endpoints.optJSONArray("sandbox");
						// Only the first entry of each list is stored; an empty entry leaves the
						// previously stored proxy in place.
						if (hosts != null && hosts.length() > 0) {
							String lastProxy = hosts.optString(0);

							if (!TextUtils.isEmpty(lastProxy)) {
								appConfig.setString(PreferenceStore.PreferenceKey.SANDBOX_PROXY, lastProxy);
							}
						}

						hosts = endpoints.optJSONArray("production");
						if (hosts != null && hosts.length() > 0) {
							String lastProxy = hosts.optString(0);

							if (!TextUtils.isEmpty(lastProxy)) {
								appConfig.setString(PreferenceStore.PreferenceKey.PRODUCTION_PROXY, lastProxy);
							}
						}
					}

					String connectorMode = ((JSONObject) result.data.data).optString("mode");
					if (modeListener != null) {
						modeListener.onModeChanged(connectorMode);
					}

					final ConnectivityUtil.ConnectionState connectionState = ConnectivityUtil.getConnectionState(ContextApplication
							.getContext());

					EligibilityManager.OPERATOR operator = EligibilityManager.OPERATOR.OTHERS;
					// Negative default chosen by whether the connection is metered; it is replaced
					// only when "operatorId" is present and non-null.
					int operatorId = connectionState.isMetered() ? -2 : -1;

					if (!((JSONObject) result.data.data).isNull("operatorId")) {
						operatorId = ((JSONObject) result.data.data).optInt("operatorId", operatorId);
					}

					// Precedence: an explicit "type" wins; otherwise a GENERIC carrier that is
					// eligible becomes SPONSORED; otherwise the type stays NOT_SUPPORTED.
					if (!((JSONObject) result.data.data).isNull("type")) {
						operatorType = OperatorType.getOperatorType(((JSONObject) result.data.data).optString("type"));
					} else if (eligibilityType == CarrierFilter.CarrierType.GENERIC && isSupported) {
						operatorType = OperatorType.SPONSORED;
					}

					// non-sponsored operators with a known id count as eligible
					if (!isSupported && operatorType == OperatorType.NON_SPONSORED && operatorId >= 0) {
						isSupported = true;
					}

					// Runs after the upgrade above, so outside development builds a SANDBOX mode
					// overrides any eligibility decided earlier.
					if(!SdkSettings.isDevelopment()){
						// check for sandbox mode
						String mode = ((JSONObject) result.data.data).optString("mode");
						if("SANDBOX".equalsIgnoreCase(mode) && isSupported){
							operatorType = OperatorType.NOT_SUPPORTED;
							isSupported = false;
						}
					}

					// The same OTHERS object is updated on each call and then handed to the
					// listener.
					operator.setOperatorId(operatorId);
					operator.setOperatorType(operatorType);

					if (operatorListener != null) {
						operatorListener.onOperatorChanged(operator);
					}

					debugInfo.supported = isSupported;

					// Not forced, so the timer and error-interval handling run.
					setEligibilityState(
							isSupported ? EligibilityState.ELIGIBLE : EligibilityState.NOT_ELIGIBLE, false);
				} else {
					handleVerificationResponseWithLog(result, debugInfo);
				}

			} catch (InterruptedException e1) {
				debugInfo.errorMessage = e1.getMessage();
				e1.printStackTrace();
			}

			// Reached on the success, error and interrupted paths alike.
			debugInfo.operatorType = operatorType.name();
			debugInfo.apiName = "checkEligibility";

			operatorDetector.handleOperatorChange(debugInfo);
		}
	}


	@Override
	protected void onDestroy() {
		// not required
	}

	@Override
	protected Runnable createTask() {
		return task;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

}
