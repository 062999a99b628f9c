/*
 * Base class for verifiers that work out whether the current network is eligible and publish the
 * result. A one-thread scheduled executor runs the subclass's createTask Runnable at a fixed rate,
 * with the period read from preferences. Responses flow through onEligibilityResult or
 * handleVerificationResponse into setEligibilityState, which adjusts the timer, works out the
 * published state and posts an EligibilityNotifier to the handler. An HTTP 401 pauses the timer
 * and asks the VerifierHost for a token, and onComplete restarts it. The instance registers with
 * the host when constructed and is torn down with destroy, which unregisters it and shuts the
 * executor down.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class AbstractEligibilityVerifier implements AccessTokenCallback {

    static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils.decryptHexString(""));

    public enum EligibilityState {
        ELIGIBLE, NOT_ELIGIBLE, VERIFICATION_ERROR
    }

    private final Handler mHandler;
    /**
     * Published state that EligibilityNotifier reads; it can differ from the reported status when
     * the connected-network override applies.
     */
    EligibilityState eligibilityState = EligibilityState.NOT_ELIGIBLE;
    /**
     * Last status reported without the force flag; setEligibilityEnabled replays it.
     */
    private EligibilityState lastEligibilityState = eligibilityState;

    /**
     * Package-private so EligibilityNotifier can read it when it runs on the handler thread.
     */
    VerifierListener verifierListener;
    protected OperatorListener operatorListener;
    protected EligibilityStateListener stateListener;
    protected ModeListener modeListener;
    /**
     * Null when the six-argument constructor is used.
     */
    protected CarrierFilter.CarrierType eligibilityType;

    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> timerFuture;
    /**
     * One worker thread, so the periodic task runs on a single background thread.
     */
    private int poolSize = 1;

    /**
     * Flag from the last scheduleTimer call, which onComplete reuses when it restarts the timer.
     */
    private boolean forceCheck;
    private boolean eligibilityEnabled; // when set, a connected network is always reported as eligible
    protected PreferenceStore appConfig;
    private ConnectivityReceiver connectivityMonitor;

    protected VerifierHost verifierHost;

    /**
     * The handler must be non-null, because every setEligibilityState call posts to it; the
     * verifier registers with the host immediately.
     */
    protected AbstractEligibilityVerifier(final Handler handler, final VerifierHost verifierHost, boolean
            eligibilityEnabled, ModeListener modeListener, OperatorListener listener,
                                          EligibilityStateListener stateListener, CarrierFilter.CarrierType mccType) {
        this.appConfig = Injector.get(PreferenceStore.class);
        this.connectivityMonitor = Injector.get(ConnectivityReceiver.class);
        this.executor = new ScheduledThreadPoolExecutor(poolSize);
        this.mHandler = handler;
        this.verifierHost = verifierHost;
        this.verifierHost.register(this);
        this.eligibilityEnabled = eligibilityEnabled;
        this.modeListener = modeListener;
        this.operatorListener = listener;
        this.stateListener = stateListener;
        this.eligibilityType = mccType;
    }

    protected AbstractEligibilityVerifier(final Handler handler, final VerifierHost
            verifierHost, boolean eligibilityEnabled, ModeListener modeListener, OperatorListener listener,
                                          EligibilityStateListener stateListener) {
        this(handler, verifierHost, eligibilityEnabled, modeListener, listener, stateListener, null);
    }

    /**
     * Acts only on a real change. It replays lastEligibilityState with the force flag set, so the
     * timer and lastEligibilityState stay as they are while the published state is recomputed.
     * Example: last status NOT_ELIGIBLE on a connected network; enabling publishes ELIGIBLE, and
     * disabling publishes NOT_ELIGIBLE again.
     */
    protected void setEligibilityEnabled(boolean eligibilityEnabled) {
        if (this.eligibilityEnabled != eligibilityEnabled) {
            this.eligibilityEnabled = eligibilityEnabled;

            setEligibilityState(lastEligibilityState, true);
        }
    }

    protected EligibilityState getEligibilityState() {
        return eligibilityState;
    }

    /**
     * Order: stop the timer, drop the host and listener, then shutdownNow, which interrupts a task
     * still running, and finally the subclass hook. Afterwards the executor rejects new schedules,
     * so the verifier cannot be restarted.
     */
    protected final void destroy() {
        pauseTimer();

        verifierHost.unregister(this);
        verifierHost = null;
        verifierListener = null;

        executor.shutdownNow();

        onDestroy();
    }


    public void setVerifierListener(VerifierListener verifierListener) {
        this.verifierListener = verifierListener;
    }

    public void clearVerifierListener(final VerifierListener listener) {
        verifierListener = null;
    }

    /**
     * The old future is cancelled before timerFuture is replaced by the new one.
     */
    private void restartTimer(boolean forceCheck) {
        stopTimer();
        scheduleTimer(forceCheck);
    }

    /**
     * A period of zero or below falls back to the default. With forceCheck the first run is
     * immediate; otherwise it waits one period. Example: a period of 300 gives runs at 300, 600,
     * 900 seconds.
     */
    private void scheduleTimer(boolean forceCheck) {
        this.forceCheck = forceCheck;
        int period = appConfig.getInt(PreferenceStore.PreferenceKey.VERIFIER_TIMER);
        if (period <= 0) {
            period = NetworkTimeouts.getDefaultVerifierInterval();
        }
        int initialDelay = this.forceCheck ? 0 : period;
        timerFuture = executor.scheduleAtFixedRate(createTask(), initialDelay, period, TimeUnit.SECONDS);
    }

    /**
     * Same period rule, but with an explicit first delay in seconds; used for error retries and
     * leaves forceCheck unchanged.
     */
    private void scheduleTimerAfter(long initialDelay) {
        int period = appConfig.getInt(PreferenceStore.PreferenceKey.VERIFIER_TIMER);
        if (period <= 0) {
            period = NetworkTimeouts.getDefaultVerifierInterval();
        }
        timerFuture = executor.scheduleAtFixedRate(createTask(), initialDelay, period, TimeUnit.SECONDS);
    }

    protected boolean isTimerRunning() {
        // Running means a future is held; stopTimer clears it only when cancel succeeds.
        return timerFuture != null;
    }

    /**
     * Called on every (re)schedule; a subclass may return the same instance each time.
     */
    protected abstract Runnable createTask();

    protected void restart(boolean forceCheck) {
        restartTimer(forceCheck);
    }

    private void restartAfter(long initialDelay) {
        stopTimer();
        scheduleTimerAfter(initialDelay);
    }

    protected void pauseTimer() {
        stopTimer();
    }

    private void stopTimer() {
        if (timerFuture != null) {
            // cancel(true) interrupts the executor thread if the task is mid-run; AuthTokenTask
            // checks that flag before starting work.
            boolean isCancelled = timerFuture.cancel(true);
            if (isCancelled) {
                timerFuture = null;
            }
        }
    }

    protected abstract void onDestroy();

    protected abstract String getTag();

    /**
     * Restarts the timer that the 401 and empty-token paths paused, reusing the forceCheck flag
     * from the last scheduleTimer call.
     */
    @Override
    public void onComplete() {
        Logger.debug(LOG_TAG, "", getTag());
        restart(forceCheck);
    }

    /**
     * A null status is ignored. Forced results skip onVerifierResult but still set the state. The
     * listener is copied once, so clearing the field between the check and the call cannot cause a
     * null dereference.
     */
    protected final void onEligibilityResult(EligibilityStatusInfo status) {
        if (status != null) {
            if (!status.fromForceEligibility) {
                VerifierListener listener = verifierListener;
                if(listener != null) {
                    listener.onVerifierResult(status);
                }
            }
            setEligibilityState(status.status, status.fromForceEligibility, status.errorCode);
        }
    }

    protected final void setEligibilityState(EligibilityState eligibilityStatus, boolean isFromForceEligibility,
                                             ErrorCode... errorCode) {
        Logger.debug(LOG_TAG, "", "setEligibilityState=> ELIGIBILITY_STATUS: " + eligibilityStatus + ", isFromForceEligibility: " +
                isFromForceEligibility + ", ErrorCode: " + Arrays.toString(errorCode));

        // Forced results neither overwrite lastEligibilityState nor touch the timer.
        if (!isFromForceEligibility) {
            lastEligibilityState = eligibilityStatus;
            // set timer interval depending on the eligibility status
            handleEligibilityState(eligibilityStatus, errorCode);
        }

        // Connectivity is queried on every call, so the override follows the network state at that
        // moment.
        if (eligibilityEnabled && ConnectivityReceiver.ConnectionType.CONNECTED == connectivityMonitor.
                getNetworkState(ContextApplication.getContext()).getConnectionType()) {
            eligibilityState = EligibilityState.ELIGIBLE;

        } else {
            eligibilityState = eligibilityStatus;

        }

        Logger.debug(LOG_TAG, "", "setEligibilityState=> going to post in handler. mCurrentState: " + eligibilityState);
        // Posting moves the listener callback to the handler's thread; the notifier reads
        // eligibilityState when it runs, not the value at posting.
        mHandler.post(new EligibilityNotifier(this, errorCode));

    }

    protected void handleEligibilityState(EligibilityState eligibilityStatus,
                                          ErrorCode... errorCode) {
        // A no-op while the timer is paused, for example after a 401, so error intervals are not
        // applied until onComplete restarts the timer.
        if (!isTimerRunning()) {
            return;
        }

        if (errorCode != null && errorCode.length > 0) {
            final ErrorCode code = errorCode[0];
        }

        // Example: an interval of 30 restarts the timer with a 30-second first delay and stores 60
        // under the error-interval key.
        if (eligibilityStatus == EligibilityState.VERIFICATION_ERROR) {
            int interval = SdkUtils.getVerifierInterval(appConfig);

            Logger.debug(LOG_TAG, "", "handleTimerInterval, scheduling error timer. Time Interval = " + interval);
            restartAfter(interval);

            appConfig.setInt(PreferenceStore.PreferenceKey.VERIFIER_ERROR_TIME_INTERVAL, (interval * 2));

        } else {
            // Reset error time
            if (appConfig.getInt(PreferenceStore.PreferenceKey.VERIFIER_ERROR_TIME_INTERVAL) != NetworkTimeouts
                    .getErrorRetryInterval()) {
                appConfig.setInt(PreferenceStore.PreferenceKey.VERIFIER_ERROR_TIME_INTERVAL, NetworkTimeouts
                        .getErrorRetryInterval());
            }
        }
    }

    /**
     * status must be non-null; nothing happens if the Injector has no EligibilityManager. It
     * passes status and its shouldDirectlyConnectToCsp flag.
     */
    protected final void reportToManager(EligibilityStatusInfo status) {
        EligibilityManager em = (EligibilityManager) Injector
                .get(EligibilityManager.class);
        if (em != null) {
            em.setVerizonDataOnEligibility(status, status.shouldDirectlyConnectToCsp);
        }
    }

    /**
     * Status codes are checked before the event type, so 401 and 403 win even when the event is
     * ERROR. A 401 changes no state, and a null result counts as UNKNOWN.
     */
    protected final synchronized void handleVerificationResponse(Result<JSONObject> result) {
        if (result == null) {
            setEligibilityState(EligibilityState.VERIFICATION_ERROR, false, ErrorCode.UNKNOWN);
        } else if (result.arg == HttpURLConnection.HTTP_UNAUTHORIZED) {
            pauseTimer();
            verifierHost.requestAccessToken(null);
        } else if (result.arg == HttpURLConnection.HTTP_FORBIDDEN) {
            setEligibilityState(EligibilityState.NOT_ELIGIBLE, false);
        } else if (result.event == ResultListener.Event.ERROR) {
            setEligibilityState(EligibilityState.VERIFICATION_ERROR, false, ErrorCode.UNKNOWN);
        }

        else {
            setEligibilityState(EligibilityState.VERIFICATION_ERROR, false, SdkUtils.mapErrorCode(result.arg,
                    (ResultListener.Error) result.payload));
        }
    }

    /**
     * debugInfo must be non-null whenever result is non-null. It records the throwable message or
     * the body text, then delegates on the same monitor.
     */
    protected final synchronized void handleVerificationResponseWithLog(Result<JSONObject> result,
                                                                        OperatorDetector.OperatorState debugInfo) {

        if(result != null) {
            if (result.event == ResultListener.Event.ERROR) {
                final Object error = result.payload;
                if (error != null && error instanceof Throwable) {
                    debugInfo.errorMessage = ((Throwable) error).getMessage();
                }
            } else if (result.data != null) {
                debugInfo.errorMessage = String.valueOf(result.data.data);
            }
        }
        handleVerificationResponse(result);
    }

    /**
     * onEligibilityStateChanged arrives on the handler thread; onVerifierResult is called directly
     * on the verifying thread, and only for non-forced results.
     */
    protected interface VerifierListener {
        void onEligibilityStateChanged(EligibilityState eligibilityStatus, ErrorCode... errorCode);
        void onVerifierResult(EligibilityStatusInfo status);
    }

}
