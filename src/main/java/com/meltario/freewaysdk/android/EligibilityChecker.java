/*
 * Runs a two-step manifest eligibility check against the web API and turns each response into an
 * EligibilityStatusInfo. fetchManifest calls setManifest. Depending on which field the JSON holds,
 * it then calls verifyManifest, marks the result ELIGIBLE, or reports VERIFICATION_ERROR. A
 * missing or failed response goes to handleWebResponseFailure. Each path records the HTTP status
 * and any error in an OperatorState, which fetchManifest passes to handleOperatorChange at the
 * end. start3 must run before fetchManifest because manifestRepository is null until then;
 * setComponentValues supplies the token and connector type.
 */
package com.meltario.freewaysdk.android;

import android.util.Log;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.freewaysdk.android.web.SdkWebApi;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * All three request methods are synchronized on the instance. Java monitors are reentrant, so
 * fetchManifest can call verifyManifest while it holds the lock, and fetches on one checker run
 * one at a time.
 */
public class EligibilityChecker implements Injector.Component {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, EligibilityChecker.class.getSimpleName());

    /**
     * Sent with both web calls and shown masked in logs; null until setComponentValues runs.
     */
    private String authToken;
    private CarrierFilter.CarrierType eligibilityVerifierType;
    /**
     * Assigned in start3; fetchManifest throws NullPointerException if called before that.
     */
    private OperatorDetector manifestRepository;
    /**
     * Copied into every EligibilityStatusInfo; TokenRefreshRunnable reads it back to decide
     * whether to request a new token.
     */
    private boolean useCustomEndPoint;

    // Keeps the access token out of log output.
    private static String maskToken(String token) {
        return token == null ? null : "****";
    }

    /**
     * Replaces all three values at once; they take effect on the next fetchManifest call.
     */
    public void setComponentValues(boolean useCustomEndPoint, String authToken,
                                   CarrierFilter.CarrierType type) {
        Log.w(SdkLogTags.ELIGIBILITY_TAG, "setComponentValues:: " +
                "useCustomEndPoint = " + useCustomEndPoint + " , AuthToken = " + maskToken(authToken) + ", " +
                "EligibilityLogicVerifyType = " + type);
        this.useCustomEndPoint = useCustomEndPoint;
        this.authToken = authToken;
        this.eligibilityVerifierType = type;
    }

    @Override
    public void start3() {
        this.manifestRepository = OperatorDetector.getInstance();
    }

    /**
     * The fromForceEligibility argument is stored in state.fromWwanCapability, not in the result:
     * every result built in this class has fromForceEligibility false.
     */
    public synchronized EligibilityStatusInfo fetchManifest(boolean fromForceEligibility) {
        Log.i(TAG, "setManifest:: accessToken = " + maskToken(authToken));
        Log.w(SdkLogTags.ELIGIBILITY_TAG, "setManifest:: " +
                "useCustomEndPoint = " + useCustomEndPoint + " , AuthToken = " + maskToken(authToken) + ", " +
                "mEligibilityLogicVerifierType = " + eligibilityVerifierType);
        // This default, NOT_ELIGIBLE with no error, is what gets returned when the thread is
        // interrupted before verifyManifest.
        EligibilityStatusInfo statusInfo = new EligibilityStatusInfo();
        statusInfo.fromForceEligibility = false;
        statusInfo.errorCode = ErrorCode.NONE;
        statusInfo.usingCustomEndpoint = useCustomEndPoint;
        statusInfo.status = AbstractEligibilityVerifier.EligibilityState.NOT_ELIGIBLE;
        OperatorDetector.OperatorState state = manifestRepository.createOperatorState();
        state.fromWwanCapability = fromForceEligibility;
        state.connectorType = eligibilityVerifierType;
        state.apiName = "setManifest";
        try {
            // lets the InterruptedException handler below compile
            if (false) {
                throw new InterruptedException();
            }
            final Result<JSONObject> result = SdkWebApi.setManifest(authToken, eligibilityVerifierType, true);
            // -1 marks that no result came back at all.
            state.httpStatus = (result != null) ? result.arg : -1;
            if (result != null && result.event == ResultListener.Event.SUCCESS && result.data.data != null) {
                // The field the response holds chooses the next step: the second verify call,
                // direct ELIGIBLE, or VERIFICATION_ERROR.
                if (result.data.data.has(SdkUtils.decryptHexString(""))) {
                    // Thread.interrupted also clears the interrupt flag as it checks it.
                    if (!Thread.interrupted()) {
                        // verifyManifest works on the same state object, overwriting apiName and
                        // possibly setting supported.
                        statusInfo = verifyManifest(state);
                    }
                } else {
                    if (result.data.data.has(SdkUtils.decryptHexString(""))) {
                        state.supported = true;
                        statusInfo.status = AbstractEligibilityVerifier.EligibilityState.ELIGIBLE;
                    } else {
                        statusInfo.status = AbstractEligibilityVerifier.EligibilityState.VERIFICATION_ERROR;
                    }
                }
            } else {
                // A null result, a non-success event and a success with null data all end up here.
                statusInfo = handleWebResponseFailure(result, state);
            }
        } catch (InterruptedException e) {
            state.errorMessage = e.getMessage();
            e.printStackTrace();
        }
        // Derived after every branch, so the operator type always matches the final value of
        // supported.
        state.operatorType = state.supported ? OperatorType.SPONSORED.name() : OperatorType.NOT_SUPPORTED.name();
        Log.w(SdkLogTags.ELIGIBILITY_TAG, "setManifest::" + "Eligibility Status = " + statusInfo);

        // Called for every outcome, failures included, before the status is returned.
        manifestRepository.handleOperatorChange(state);
        return statusInfo;
    }

    /**
     * Second step: the result becomes ELIGIBLE only when the verify response holds the expected
     * field. A success without it stays NOT_ELIGIBLE with ErrorCode.NONE. The state is not
     * reported here; fetchManifest reports it afterwards.
     */
    private synchronized EligibilityStatusInfo verifyManifest(OperatorDetector.OperatorState state) {
        EligibilityStatusInfo statusInfo = new EligibilityStatusInfo();
        statusInfo.fromForceEligibility = false;
        statusInfo.errorCode = ErrorCode.NONE;
        statusInfo.usingCustomEndpoint = useCustomEndPoint;
        statusInfo.status = AbstractEligibilityVerifier.EligibilityState.NOT_ELIGIBLE;
        state.apiName = "verifyManifest";
        Log.i(TAG, "verifyManifest:: accessToken = " + maskToken(authToken));
        Log.w(SdkLogTags.ELIGIBILITY_TAG, "verifyManifest:: " +
                "useCustomEndPoint = " + useCustomEndPoint + " , AuthToken = " + maskToken(authToken) + ", " +
                "mEligibilityLogicVerifierType = " + eligibilityVerifierType);
        try {
            // lets the InterruptedException handler below compile
            if (false) {
                throw new InterruptedException();
            }
            final Result<JSONObject> result = SdkWebApi.verifyManifest(authToken, eligibilityVerifierType, true);
            state.httpStatus = (result != null) ? result.arg : -1;
            if (result != null && result.event == ResultListener.Event.SUCCESS && result.data.data != null) {
                if (result.data.data.has(SdkUtils.decryptHexString(""))) {
                    statusInfo.status = AbstractEligibilityVerifier.EligibilityState.ELIGIBLE;
                    state.supported = true;
                }
            } else {
                statusInfo = handleWebResponseFailure(result, state);
            }
        } catch (InterruptedException e) {
            state.errorMessage = e.getMessage();
            e.printStackTrace();
        }
        Log.w(SdkLogTags.ELIGIBILITY_TAG, "verifyManifest::" + "Eligibility Status = " + statusInfo);
        return statusInfo;
    }

    /**
     * First copies an error message into the state: the Throwable payload's message for ERROR
     * events, otherwise the response data as text. Cases are then checked in order. Null gives
     * VERIFICATION_ERROR/UNKNOWN, 401 gives NOT_ELIGIBLE/ACCESSTOKEN_INVALID, and 403 gives
     * NOT_ELIGIBLE. Other ERROR events give VERIFICATION_ERROR/UNKNOWN, and anything else gives
     * VERIFICATION_ERROR with a mapped code. An ERROR event with status 401 therefore reports
     * ACCESSTOKEN_INVALID, not UNKNOWN.
     */
    private final synchronized EligibilityStatusInfo handleWebResponseFailure(Result<JSONObject> result, OperatorDetector.OperatorState state) {
        if (result != null) {
            if (result.event == ResultListener.Event.ERROR) {
                final Object throwable = result.payload;
                if (throwable != null && throwable instanceof Throwable) {
                    state.errorMessage = ((Throwable) throwable).getMessage();
                }
            } else if (result.data != null) {
                state.errorMessage = String.valueOf(result.data.data);
            }
        }
        EligibilityStatusInfo statusInfo = new EligibilityStatusInfo();
        statusInfo.fromForceEligibility = false;
        statusInfo.errorCode = ErrorCode.NONE;
        statusInfo.usingCustomEndpoint = useCustomEndPoint;
        statusInfo.status = AbstractEligibilityVerifier.EligibilityState.NOT_ELIGIBLE;
        if (result == null) {
            statusInfo.status = AbstractEligibilityVerifier.EligibilityState.VERIFICATION_ERROR;
            statusInfo.errorCode = ErrorCode.UNKNOWN;
        } else if (result.arg == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Status stays NOT_ELIGIBLE; TokenRefreshRunnable reacts to this error code by pausing
            // and requesting a new token.
            statusInfo.errorCode = ErrorCode.ACCESSTOKEN_INVALID;
        } else if (result.arg == HttpURLConnection.HTTP_FORBIDDEN) {
            statusInfo.status = AbstractEligibilityVerifier.EligibilityState.NOT_ELIGIBLE;
        } else if (result.event == ResultListener.Event.ERROR) {
            statusInfo.status = AbstractEligibilityVerifier.EligibilityState.VERIFICATION_ERROR;
            statusInfo.errorCode = ErrorCode.UNKNOWN;
        } else {
            statusInfo.status = AbstractEligibilityVerifier.EligibilityState.VERIFICATION_ERROR;
            // The cast requires the payload of a non-error result to be a ResultListener.Error or
            // null; any other type throws ClassCastException.
            statusInfo.errorCode = SdkUtils.mapErrorCode(result.arg, (ResultListener.Error) result.payload);
        }
        Log.w(SdkLogTags.ELIGIBILITY_TAG, "handleWebResponseFailure::" + "Eligibility Status = " + statusInfo);
        return statusInfo;
    }

    /**
     * Read by ProxyModeListener, which enables one proxy flag only when this is true and
     * sponsorship is enabled.
     */
    public boolean isUseCustomEndPoint() {
        return useCustomEndPoint;
    }

}
