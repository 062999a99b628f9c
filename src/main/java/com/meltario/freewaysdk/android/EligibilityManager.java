/*
 * Runs the SDK's eligibility loop as a state machine on its own HandlerThread: public calls post
 * Command messages, and handleMessage moves a VerifierRequest from START_ELIGIBILITY_PROCESS
 * through IDENTIFY_VERIFIER, which takes the next carrier type from CarrierFilter, to the
 * generic/connector, ATT or Verizon check, and on to HANDLE_INELIGIBLITY once no type is left.
 * Each check asks the server for a token or network info, persists the answer in PreferenceStore
 * and configures one OPERATOR enum constant with a verifier whose callbacks return through
 * onEligibilityStateChanged and onVerifierResult. The observable eligibilityStatus holds the
 * SponsorshipStatus, and updating it also delivers the one-shot InitializationCallback.
 * Connectivity callbacks restore a cached operator for the new network or restart the loop. start3
 * must run before startEligibilityCheck because it injects the stores the commands use, and native
 * methods receive the mode, proxy protocol and Verizon auth.
 */
package com.meltario.freewaysdk.android;

import static com.meltario.freewaysdk.android.base.SdkLogTags.ELIGIBILITY_TAG;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.d.core.app.ContextApplication;
import com.d.a.a.LogTags;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freewaysdk.android.AbstractEligibilityVerifier.EligibilityState;
import com.meltario.freewaysdk.android.CarrierFilter.CarrierType;
import com.meltario.freewaysdk.android.OperatorVerifierInfoCache.CachedVerifierInfo;
import com.meltario.freewaysdk.android.base.Command;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver.ConnectionType;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver.NetworkState;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver.NetworkState.CarrierInfo;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.MobileNetworkManager;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.base.PreferenceStore.PreferenceKey;
import com.meltario.freewaysdk.android.base.SdkConfig;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.base.SdkSettings;
import com.meltario.freewaysdk.android.base.SdkState;
import com.meltario.freewaysdk.android.base.SessionStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.PublicIpFetcher;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.freewaysdk.android.utils.MeltarioUtils;
import com.meltario.freewaysdk.android.web.ApiResponse;
import com.meltario.freewaysdk.android.web.ApiUrls;
import com.meltario.freewaysdk.android.web.SdkWebApi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This module handles the eligibility flow, where it handles all its internal commands and also
 * monitors the network status.
 */
public final class EligibilityManager extends VerifierHost implements
        Handler.Callback, Injector.Component,
        AbstractEligibilityVerifier.VerifierListener,
        EligibilityStateListener,
        ModeListener,
        ConnectivityReceiver.ConnectivityListener,
        OperatorListener {

    /**
     * Static, so it is shared by every instance and handed to each verifier that setupVerifier
     * builds; when true, START_ELIGIBILITY_PROCESS skips carrier detection and posts
     * HANDLE_FORCE_ELIGIBLE, cacheOperatorAndEligibilityInfo writes nothing, and
     * isSandboxEnvironment reports false.
     */
    static boolean forceEligible;
    /**
     * Lookup table from a message's what field back to its Command: postCommand, postEventWithData
     * and the other posting methods send the command ordinal, and handleMessage indexes this array
     * with it, so both ends depend on the same Command.values() order.
     */
    private static final Command[] handlerEvents = Command.values();

    static final String TAG = LogTags
            .formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils.decryptHexString(""));

    /**
     * Set by notifyInitializationCallback to true when the client got onInitialized and to false
     * when it got onInitializationError; setSponsorshipEnabled and setDataCollectionEnabled
     * restart the loop only while it is true, and closeWithStatus clears it.
     */
    private boolean notifiedIneligible;
    /**
     * Delayed retry posted by HANDLE_INELIGIBLITY on a mobile network; it is built once and
     * reposted on later rounds, and restartEligibilityProcess drops it together with every pending
     * message before setting it back to null.
     */
    private Runnable retryRunnable;
    /**
     * OperatorDetector singleton assigned in start3; each server check and the DUMMY path of
     * SEND_AFTER_INITIALIZATION_CALLBACK hand it an OperatorState describing the attempt.
     */
    OperatorDetector eligibilityRecorder;
    /**
     * Stays null when Injector.get throws in start3, so each use below checks it before asking
     * whether to switch to, or reset from, the mobile network.
     */
    MobileNetworkManager wwanSwitcher;
    boolean eligibilityFlag;
    // Set by the network update tasks; the next operator callback reports it and clears it.
    boolean eligibilityPending;
    private boolean verizonForceFlag;
    private String developerKey;
    private String userId;
    private boolean statsRunning;
    /**
     * The OPERATOR whose verifier is active; set by setupVerifier and cleared by
     * closePreviousVerifier. Because OPERATOR constants are enum singletons, the mode,
     * eligibility, id and verifier written onto them are process-wide and outlive a single check.
     */
    OPERATOR currentOperator;
    protected PreferenceStore preferenceStore;
    protected SdkConfig configStore;
    SponsorshipStatusListener eligibilityListener;
    EligibilityChecker eligibilityChecker;
    VerizonEligibilityProcessor verizonAuthManager;
    private OperatorVerifierInfoCache operatorCache;
    private InitializationCallback initCallback;
    private ConnectivityReceiver connectivityManager;
    /**
     * Previous NetworkState, seeded in start3 and replaced at the end of onConnectionStateChanged;
     * comparing the new state against it decides whether a connectivity callback restarts the
     * eligibility loop.
     */
    private NetworkState lastConnectionState;
    private StatsManager statsManager;
    private String sponsoredId;
    DomainCacheManager domainCache;
    /**
     * Guards notifyInitializationCallback so the client hears at most one outcome per
     * startEligibilityCheck, which resets it to false.
     */
    private boolean callbackDelivered = false;
    /**
     * While true, handleMessage consumes each message without acting on it; closeWithStatus sets
     * it and startEligibilityCheck clears it before posting its first command.
     */
    private boolean sdkClosed = false;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructed this manager; operator change tasks run there rather than on the eligibility
     * thread.
     */
    Handler mainHandler = new Handler();
    private EligibilityProcessState eligibilityState = EligibilityProcessState.NONE;
    OPERATOR[] operators = OPERATOR.values();
    private Context context;
    boolean sponsorshipEnabled;
    private boolean dataCollectionEnabled;
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread, so all Command handling runs serially on that one thread, and the
     * blocking server calls made inside handleMessage delay every command queued behind them.
     */
    Handler eligibilityHandler;
    /**
     * Current SponsorshipStatus watched by statusObserver; updateEligibilityStatus writes it
     * together with the pending initialization callback, while stopSponsoredSession and the
     * constructor call setValue directly and skip that callback.
     */
    private final Observables.Value<SponsorshipStatus> eligibilityStatus;
    /**
     * Environment mode stream watched by modeObserver; setupVerifier, checkEligibilityWithServer,
     * onModeChanged and clearSessionAndRestart publish to it.
     */
    private Observables.Value<String> modeSubject;
    private final Observables.ValueObserver<SponsorshipStatus> statusObserver;
    private Observables.ValueObserver<String> modeObserver;

    /**
     * Starts the eligibility thread and wires the observers; injected collaborators such as
     * preferenceStore, connectivityManager and operatorCache stay null until start3 runs, so
     * start3 must precede startEligibilityCheck and any posted command.
     */
    public EligibilityManager(Context ctx, boolean sponsored, boolean sponsoredDataCollection) {
        context = ctx;
        sponsorshipEnabled = sponsored;
        dataCollectionEnabled = sponsoredDataCollection;

        handlerThread = new HandlerThread("Eligibility-Manager Thread");
        handlerThread.start();
        eligibilityHandler = new Handler(handlerThread.getLooper(), this);
        eligibilityStatus = Observables.create(Observables.Policy.DEFAULT);
        modeSubject = Observables.create(Observables.Policy.NEVER);
        statusObserver = new ManifestResultListener(this);
        modeObserver = new ProxyModeListener(this);
        modeSubject.addObserver(modeObserver);
        // The observer is attached before the first value is set, and the value is written with
        // setValue rather than updateEligibilityStatus, so constructing the manager delivers no
        // initialization callback.
        eligibilityStatus.addObserver(statusObserver);
        eligibilityStatus.setValue(SponsorshipStatus.INELIGIBLE_UNKNOWN);
    }

    /**
     * Register a Listener for eligibility callback.
     *
     * @param listener
     *         - Listener to receive status for eligibility.
     */
    public void setEligibilityListener(SponsorshipStatusListener listener) {
        eligibilityListener = listener;
    }

    /**
     * Removes the listener for eligibility.
     *
     * @param listener
     *         listener to remove
     */
    public void clearEligibilityListener(SponsorshipStatusListener listener) {
        // The argument is not compared with the stored listener: any call clears the single stored
        // reference, which closeWithStatus relies on by passing null.
        eligibilityListener = null;
    }

    /**
     * Start Eligibility check and updates the information to registered listener.
     */
    public void startEligibilityCheck(InitializationCallback callback, String developerKey,
            String userId, String sponsoredId) {
        // Order matters here: sdkClosed is cleared first so the START_ELIGIBILITY_PROCESS posted
        // at the end is not dropped by handleMessage, and callbackDelivered is reset so the new
        // callback can fire once.
        Logger.debug(TAG, "");
        sdkClosed = false;
        connectivityManager.addListener(this);
        initCallback = callback;
        callbackDelivered = false;
        this.developerKey = developerKey;
        this.userId = userId;
        this.sponsoredId = sponsoredId;
        // Clearing the previous verifier name and writing the -100 reset value for the previous
        // operator id keeps operator data from an earlier run out of this one;
        // resetAndRestartEligibility and clearSessionAndRestart do the same reset.
        setPreviousVerifier(null);
        preferenceStore.setString(PreferenceKey.PREVIOUS_OPERATOR_ID, "-100");
        // The mobile network manager is absent when its injection failed in start3, hence the null
        // check before clearing its cached info.
        if (wwanSwitcher != null) {
            wwanSwitcher.resetAndClearCachedInfo();
        }

        PublicIpFetcher.fetchPublicIpAsync();

        // Send a message to check for eligibility
        postCommand(Command.START_ELIGIBILITY_PROCESS);
    }

    /**
     * Closes eligibility checker stopping timer.
     */
    public void closeWithStatus(SponsorshipStatus status) {
        // sdkClosed is set before anything else so a message dispatched while this method runs is
        // ignored by handleMessage instead of acting on a half-closed manager.
        sdkClosed = true;
        // Always try to stop timer thread
        TimeKeeper.getInstance().stopTimer();
        // The verifier's timer is paused and this manager removed as its listener so the verifier
        // cannot report eligibility changes after closing.
        if (currentOperator != null) {
            AbstractEligibilityVerifier oldVerifier = currentOperator.getVerifier();
            if (oldVerifier != null) {
                oldVerifier.pauseTimer();
                oldVerifier.clearVerifierListener(this);
            }
        }
        Logger.debug(TAG, "");
        connectivityManager.removeListener(this);

        // A null status is published as INELIGIBLE_UNKNOWN; either way updateEligibilityStatus
        // also delivers a still-pending initialization callback, so closing before the first
        // result gives the client onInitializationError unless the status maps to NONE or
        // INELIGIBLE.
        if (status != null) {
            updateEligibilityStatus(status);
        } else {
            updateEligibilityStatus(SponsorshipStatus.INELIGIBLE_UNKNOWN);
        }
        // Stop all the scheduled messages for Eligibility Manager.
        if (eligibilityHandler != null) {
            // Drops every queued command and the retry runnable; commands posted afterwards, such
            // as the dispatch that follows a DEVKEY_INVALID close, are still ignored because
            // sdkClosed stays true.
            eligibilityHandler.removeCallbacksAndMessages(null);
        }
        clearEligibilityListener(null);
        // Resetting this flag means toggling sponsorship or data collection after closing does not
        // restart the loop.
        notifiedIneligible = false;
    }

    /**
     * Sends the network information to the server and resolves the eligibility logic type of the
     * current network. A cached operator is used while the request parameters did not change.
     */
    private int resolveLogicType(String developerKey,
            String userId,
            String sponsoredId,
            String sessionKey,
            CarrierInfo carrierInfo,
            boolean inWwan,
            AccessTokenCallback callback,
            String deviceId,
            String deviceInfo,
            String androidId,
            CarrierType verifierType,
            boolean forceRefresh) {

        // Returns the logic type handleGenericResult switches on: the cached operator's constant
        // on a cache hit, OPERATOR_ATT or OPERATOR_OTHERS when the server reports eligibility, the
        // server's own value when it does not, -2 when a production build got an eligible sandbox
        // answer, and -1 whenever no token was obtained. The current verifier is detached and
        // destroyed first, so any path that configures nothing leaves no operator active.
        closePreviousVerifier();
        OPERATOR verifier = null;
        // The server round trip is skipped only when isVerifierChanged finds the stored token
        // still valid for these ids and this carrier type and the cache holds an entry with a
        // known operator name for the current network; the saved operator id and type are then
        // reposted and the operator's constant logic type is returned without configuring a
        // verifier here.
        if (!isVerifierChanged(userId,
                sponsoredId,
                preferenceStore.getString(PreferenceKey.AUTH_TOKEN),
                developerKey,
                verifierType)) {
            // Check for operatorInformation, if not null, operator is
            // available in cache.
            final NetworkState currentNetworkState = connectivityManager.getNetworkState(context);
            CachedVerifierInfo operatorVerifierInfo = operatorCache
                    .getCachedVerifierInfo(currentNetworkState);
            Logger.debug(TAG,
                    "",
                    "getEligibilityVerifier=> operatorVerifierInfo: " + (operatorVerifierInfo != null
                            ? operatorVerifierInfo.toString()
                            : null));
            if (operatorVerifierInfo != null) {
                verifier = findOperatorByName(operatorVerifierInfo.operatorName);
                if (verifier != null) {
                    // Setting the previous operatorId.
                    restorePreviousOperator();
                    return verifier.getEligibilityLogicType();
                }
            }
        }

        String existingUserId = preferenceStore.getString(PreferenceKey.USER_ID);
        String generatedUserId = preferenceStore.getString(PreferenceKey.GENERATED_USER_ID);
        OperatorType operatorType = OperatorType.NOT_SUPPORTED;
        String previousGeneratedUserId;

        // Chooses the id sent to the server and keeps the stored ids consistent. With no client id
        // and a stored generated id G, G is sent with no previous id; with neither, a fresh UUID U
        // is stored, any stored client id is cleared, and U is sent with the empty old value as
        // previous; with a client id C, the generated id is cleared, C is stored when it differs,
        // and C is sent with G as previous id.
        if (TextUtils.isEmpty(userId)) {
            if (!TextUtils.isEmpty(generatedUserId)) {
                previousGeneratedUserId = null;
            } else {
                userId = SdkUtils.generateUuid();
                preferenceStore.setString(PreferenceKey.GENERATED_USER_ID, userId);
                if (!TextUtils.isEmpty(existingUserId)) {
                    preferenceStore.setString(PreferenceKey.USER_ID, null);
                }
                previousGeneratedUserId = generatedUserId;
                generatedUserId = userId;
            }
        } else {
            if (!TextUtils.isEmpty(generatedUserId)) {
                preferenceStore.setString(PreferenceKey.GENERATED_USER_ID, null);
            }

            if (!userId.equals(existingUserId)) {
                preferenceStore.setString(PreferenceKey.USER_ID, userId);
            }
            previousGeneratedUserId = generatedUserId;
            generatedUserId = userId;
        }

        // The OperatorState collects what this attempt produced, including carrier type, HTTP
        // status, error text, operator id, operator type and eligibility, and is handed to
        // eligibilityRecorder after the try block whether or not the request succeeded.
        OperatorDetector.OperatorState entry = eligibilityRecorder.createOperatorState();
        entry.connectorType = verifierType;
        entry.fromWwanCapability = forceRefresh;
        int logicName = -2;
        String environmentMode = null;
        AccessTokenData operatorVerifierInfo;
        int operatorId = -1;
        boolean isOperatorEligible = false;

        try {
            long startTime = System.currentTimeMillis();
            Logger.debug(TAG, "", " " + startTime);

            // Blocking request on the eligibility thread; the response is also passed to
            // NetworkInfoReporter before it is inspected here.
            ApiResponse response = SdkWebApi.setNetworkInfo(developerKey,
                    generatedUserId,
                    previousGeneratedUserId,
                    sponsoredId,
                    sessionKey,
                    carrierInfo,
                    inWwan,
                    deviceId,
                    deviceInfo,
                    androidId,
                    verifierType,
                    forceRefresh,
                    true);
            NetworkInfoReporter.getInstance().sendSetNetworkInfoEvent(response);
            Result futureResult = response.result;

            // -1 marks that no result object came back at all, as opposed to an HTTP status from
            // the server.
            entry.httpStatus = futureResult != null ? futureResult.arg : -1;
            long endTime = System.currentTimeMillis();
            Logger.debug(TAG, "", " " + endTime);
            Logger.debug(TAG, "", " " + (endTime - startTime));
            // A missing result, a non-SUCCESS event or an empty body counts as failure. For an
            // ERROR event with a Throwable payload its message is recorded; for other failures
            // with data, the body's text is recorded instead.
            if (futureResult == null || futureResult.event != ResultListener.Event.SUCCESS
                    || futureResult.data.data == null) {

                if (futureResult != null) {
                    if (futureResult.event == ResultListener.Event.ERROR) {
                        Object res = futureResult.payload;
                        if (res != null && res instanceof Throwable) {
                            entry.errorMessage = ((Throwable) res).getMessage();
                        }
                    } else if (futureResult.data != null) {
                        entry.errorMessage = String.valueOf(futureResult.data.data);
                    }
                }

                // Access token received is null, store it
                setPreviousVerifier(null);

                preferenceStore.setString(PreferenceKey.AUTH_TOKEN, null);
                if (futureResult == null || futureResult.event == ResultListener.Event.ERROR) {
                    operatorVerifierInfo = new AccessTokenData(ErrorCode.UNKNOWN);
                } else {
                    operatorVerifierInfo = new AccessTokenData(SdkUtils.mapErrorCode(futureResult.arg,
                            (ResultListener.Error) futureResult.payload));
                }
            } else {
                // Storing the ordinal of the carrier type lets isVerifierChanged notice when a
                // later check runs under a different carrier type and must not reuse this token.
                preferenceStore.setInt(PreferenceKey.PREVIOUS_ELIGIBILITY_LOGIC_VERIFIER_TYPE,
                        verifierType.ordinal());
                Logger.debug(TAG, "");
                String newSandboxProxy = null;
                String newProductionProxy = null;
                String accessTokenString = ((JSONObject) futureResult.data.data)
                        .optString("accessToken");
                boolean trackNonSponsoredStats = ((JSONObject) futureResult.data.data)
                        .optBoolean("trackNonSponsoredStats");
                // Get proxy
                JSONObject operatorProxyEndPointsJson = ((JSONObject) futureResult.data.data)
                        .optJSONObject("operatorProxyEndpoints");
                Logger.debug(TAG,
                        "",
                        "getEligibilityVerifier=> operatorProxyEndpointsJsonObject: " + (
                                operatorProxyEndPointsJson != null
                                        ? operatorProxyEndPointsJson.toString()
                                        : null));
                // Only the first entry of each operator-specific list is kept; for example
                // {"sandbox":["a","b"],"production":[]} yields sandbox proxy a and no production
                // proxy, which the master proxyEndpoints below then supply.
                if (operatorProxyEndPointsJson != null) {
                    JSONArray sandboxProxies = operatorProxyEndPointsJson.optJSONArray("sandbox");
                    if (sandboxProxies != null && sandboxProxies.length() > 0) {
                        newSandboxProxy = sandboxProxies.optString(0);
                    }
                    JSONArray productionProxies = operatorProxyEndPointsJson
                            .optJSONArray("production");
                    if (productionProxies != null && productionProxies.length() > 0) {
                        newProductionProxy = productionProxies.optString(0);
                    }
                }
                // Master proxies are used where the operator has none.
                JSONObject masterProxyEndPointsJson = ((JSONObject) futureResult.data.data)
                        .optJSONObject("proxyEndpoints");
                Logger.debug(TAG,
                        "",
                        "getEligibilityVerifier=> masterProxyEndpointsJson: " + (
                                masterProxyEndPointsJson != null
                                        ? masterProxyEndPointsJson.toString()
                                        : null));
                // The master values fill only a side left empty above, so operator-specific
                // endpoints win whenever both are present.
                if (masterProxyEndPointsJson != null) {
                    if (TextUtils.isEmpty(newSandboxProxy)) {
                        newSandboxProxy = masterProxyEndPointsJson.optString("sandbox");
                    }
                    if (TextUtils.isEmpty(newProductionProxy)) {
                        newProductionProxy = masterProxyEndPointsJson.optString("production");
                    }
                }

                Logger.debug(TAG,
                        "",
                        "getEligibilityVerifier=> ProxyToUse for connector: " + verifierType
                                + " sandboxProxy: " + newSandboxProxy + " ,productionProxy: "
                                + newProductionProxy);

                // adding log for track non sponsored stats
                Logger.debug(TAG,
                        "",
                        trackNonSponsoredStats ? "TRUE" : "FALSE");

                // The response's appId is stored in SdkSettings.logLevel, -1 when absent, and
                // passed to the native layer; the server time then seeds TimeKeeper.
                SdkSettings.logLevel = ((JSONObject) futureResult.data.data)
                        .optInt("appId", -1);
                nativeSetAppId(SdkSettings.logLevel);
                long serverTime = ((JSONObject) futureResult.data.data)
                        .optLong("serverTime");
                TimeKeeper.getInstance().setCurrentTime(serverTime);

                // optInt returns 0 when updateFrequency is missing, and that 0 is what gets stored
                // as VERIFIER_TIMER further down.
                int updateFrequency = ((JSONObject) futureResult.data.data)
                        .optInt("updateFrequency");
                //Check for eligibility.
                isOperatorEligible = ((JSONObject) futureResult.data.data)
                        .optBoolean("isEligible", false);
                int eligibilityLogicType = ((JSONObject) futureResult.data.data)
                        .optInt("eligibilityLogicType");
                // A generic or connector check that the server calls eligible always uses
                // OPERATOR_OTHERS, whatever logic type came back; every other case keeps the
                // server's value. Example: GENERIC, eligible, logic type 1 gives 2; ATT, eligible,
                // logic type 1 stays 1.
                if ((verifierType == CarrierType.GENERIC
                        || verifierType == CarrierType.FREEWAY_CONNECTOR) && isOperatorEligible) {
                    logicName = EligibilityManager.OPERATOR_OTHERS;
                } else {
                    logicName = eligibilityLogicType;
                }
                environmentMode = ((JSONObject) futureResult.data.data)
                        .optString("mode");

                operatorId = ((JSONObject) futureResult.data.data)
                        .optInt("operatorId", -1);
                entry.operatorId = operatorId;
                // An explicit type field decides the OperatorType through
                // OperatorType.getOperatorType; without it, only an eligible generic check becomes
                // SPONSORED and every other case stays NOT_SUPPORTED.
                if (!((JSONObject) futureResult.data.data).isNull("type")) {
                    operatorType = OperatorType.getOperatorType(
                            ((JSONObject) futureResult.data.data).optString("type"));
                } else if (verifierType == CarrierType.GENERIC && isOperatorEligible) {
                    operatorType = OperatorType.SPONSORED;
                }

                // Stores the proxy protocol found for this operator id and pushes it to the native
                // client before eligibility is finalized below.
                parseProxyConfig((JSONObject) futureResult.data.data, operatorId);

                // This upgrade runs after logicName was chosen, so a generic check answered
                // isEligible false, a type mapping to NON_SPONSORED, operatorId 5 and logic type 7
                // keeps logicName 7, and the switch below, seeing it eligible now, clamps it to
                // OPERATOR_OTHERS.
                if (!isOperatorEligible && operatorType == OperatorType.NON_SPONSORED
                        && operatorId >= 0) {
                    // Accounts enabled for non-sponsored sessions count as eligible.
                    isOperatorEligible = true;
                }

                // An empty mode counts as sandbox, which also feeds the production-build check
                // below.
                if (TextUtils.isEmpty(environmentMode)) {
                    environmentMode = "sandbox";
                }
                preferenceStore.setInt(PreferenceKey.VERIFIER_TIMER, updateFrequency);

                Logger.debug(TAG, "", eligibilityLogicType);
                SdkUtils.showToast(context, "" + eligibilityLogicType, 0, false);

                // A production build never becomes eligible in sandbox mode.
                if (!SdkSettings.isDevelopment()
                        && "SANDBOX".equalsIgnoreCase(environmentMode)
                        && isOperatorEligible) {
                    // Besides clearing eligibility, logicName goes back to -2, so no verifier is
                    // picked below and handleGenericResult moves on to the next carrier type even
                    // though a token may still be stored.
                    operatorType = OperatorType.NOT_SUPPORTED;
                    isOperatorEligible = false;
                    logicName = -2;
                }
                // Setting eligibility
                entry.supported = isOperatorEligible;
                // A token is stored only when non-empty, together with the sponsored id, developer
                // key and proxies it was issued for, which are what isVerifierChanged compares
                // later; an eligible answer without a token still ends as an UNKNOWN error.
                if (!TextUtils.isEmpty(accessTokenString)) {
                    preferenceStore.setString(PreferenceKey.AUTH_TOKEN, accessTokenString);
                    preferenceStore.setBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS,
                            trackNonSponsoredStats);
                    // Access Token received successfully, store its parameters
                    preferenceStore.setString(PreferenceKey.SPONSORED_ID, sponsoredId);
                    preferenceStore.setString(PreferenceKey.DEVELOPER_KEY, developerKey);
                    preferenceStore.setString(PreferenceKey.SANDBOX_PROXY, newSandboxProxy);
                    preferenceStore.setString(PreferenceKey.PRODUCTION_PROXY, newProductionProxy);
                    operatorVerifierInfo = new AccessTokenData(accessTokenString,
                            trackNonSponsoredStats);
                } else {
                    operatorVerifierInfo = new AccessTokenData(ErrorCode.UNKNOWN);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted request is recorded with its message and reported like any other
            // unknown failure.
            entry.errorMessage = e.getMessage();
            e.printStackTrace();
            operatorVerifierInfo = new AccessTokenData(ErrorCode.UNKNOWN);
        }

        entry.operatorType = operatorType.name();
        entry.apiName = "setNetworkInfo";
        // Recorded after the try block so failed and successful attempts both reach the recorder,
        // with apiName marking this request.
        eligibilityRecorder.handleOperatorChange(entry);

        // Without a token the method returns -1. DEVKEY_INVALID also forgets the developer key and
        // closes the manager, after which the dispatch done by handleGenericResult is ignored;
        // other errors end a running sponsorship and publish the status mapped from the error.
        if (operatorVerifierInfo.token == null) {
            // Access Token received from server is Null, notify error
            // back to caller.
            if (operatorVerifierInfo.error == ErrorCode.DEVKEY_INVALID) {
                // Access Token received from server is invalid
                // request, clear developerKey.
                preferenceStore.setString(PreferenceKey.DEVELOPER_KEY, null);

                closeWithStatus(SponsorshipStatus.INELIGIBLE_DEVKEY);
            } else {
                if (eligibilityStatus.getValue() == SponsorshipStatus.SPONSORED) {
                    // Stop the current sponsorship
                    Logger.debug(TAG, "");
                    Session.stopSponsorshipInternal(false, true);
                }
                updateEligibilityStatus(mapErrorToStatus(operatorVerifierInfo.error));
            }
            logicName = -1;
        } else {
            // In case of access token received call successful,
            // notify eligibility callback
            if (callback != null) {
                // The token callback fires as soon as a token exists, before any operator is
                // configured and even when the operator turns out ineligible.
                callback.onComplete();
            }

            if (isOperatorEligible) {
                // Only eligible answers pick a verifier: 1 gives ATT, 2 gives OTHERS, and anything
                // above 2 is treated as OTHERS with logicName rewritten to 2; values of 0 or below
                // leave verifier null and are returned unchanged.
                switch (logicName) {
                    case OPERATOR_ATT:
                        Logger.debug(TAG, "");
                        verifier = OPERATOR.ATT;
                        break;
                    case OPERATOR_OTHERS:
                        Logger.debug(TAG, "");
                        verifier = OPERATOR.OTHERS;
                        break;
                    default:
                        if (logicName > EligibilityManager.OPERATOR_OTHERS) {
                            verifier = OPERATOR.OTHERS;
                            logicName = EligibilityManager.OPERATOR_OTHERS;
                        }
                        break;
                }
            }

            // The mode is persisted even when no operator gets configured, so later reads of
            // ENVIRONMENT_MODE reflect this response.
            setEnvironmentMode(environmentMode);
            if (verifier != null) {
                configureOperator(verifier,
                        environmentMode,
                        isOperatorEligible,
                        verifierType,
                        operatorId,
                        operatorType);
            }

            // The operator id and type from the response are posted to the main thread even when
            // no verifier was configured.
            postOperatorCallback(operatorId, operatorType);

        }
        return logicName;
    }

    /**
     * Resolves the proxy protocol in order from the operatorConfig entry keyed by the operator id,
     * then clientConfig, then 2, stores it as PROXY_PROTOCOL and pushes it to the native client.
     * Example: {"operatorConfig":{"7":{"proxyProtocol":"3"}}} with id 7 gives 3; with id -1 the
     * key "-1" is looked up, the lookup falls through to clientConfig, and a value of "x" there
     * fails parsing and becomes 2. resolveLogicType passes the server's operator id,
     * checkEligibilityWithServer an EligibilityLogicType code.
     */
    private void parseProxyConfig(final JSONObject result, final int operatorId) {
        // 1. Get proxyProtocol config from proxyConfig(operatorConfig).
        String proxyProtocolValue = null;
        // resultListener serves as a found flag: it drops to 0 only when the operator entry had a
        // non-null proxyProtocol, and anything else triggers the clientConfig lookup.
        int resultListener = 1;
        if (result != null) {
            // get operator Config
            JSONObject operatorConfig = result.optJSONObject("operatorConfig");
            if (operatorConfig != null) {
                // get config for operatorId
                JSONObject operatorIdTemp = operatorConfig.optJSONObject(String.valueOf(operatorId));
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // one falls through to clientConfig.
                if (operatorIdTemp != null && !operatorIdTemp.isNull("proxyProtocol")) {
                    proxyProtocolValue = operatorIdTemp.optString("proxyProtocol");
                    Logger.debug(TAG,
                            "",
                            "parseAndSetConfigsToClient=> proxyProtocol key found in operatorConfig for operatorId = "
                                    + operatorId + " , proxyProtocol = " + proxyProtocolValue);
                    resultListener = 0;
                }
            }
            // 2. Get proxyProtocol config from proxyConfig(clientConfig).
            if (resultListener != 0) {
                Logger.debug(TAG,
                        "",
                        "parseAndSetConfigsToClient=> proxyProtocol key for operatorId = "
                                + operatorId
                                + " did not find in operatorConfig so check in clientConfig");
                // get client Config
                JSONObject clientConfig = result.optJSONObject("clientConfig");
                if (clientConfig != null && !clientConfig.isNull("proxyProtocol")) {
                    proxyProtocolValue = clientConfig.optString("proxyProtocol");
                    Logger.debug(TAG,
                            "",
                            "parseAndSetConfigsToClient=> proxyProtocol key find in clientConfig. proxyProtocol = "
                                    + proxyProtocolValue);
                }
            }
        }
        // 3. set the default protocol in case of any missing config.
        if (TextUtils.isEmpty(proxyProtocolValue)) {
            proxyProtocolValue = String.valueOf(2);
            Logger.debug(TAG,
                    "",
                    "parseAndSetConfigsToClient=> proxyProtocol key not found. proxyProtocol = "
                            + proxyProtocolValue);
        }
        // 4. set in App preference.
        int proxyProtocol;
        // Both catch branches fall back to the same default of 2, so a non-numeric setting still
        // leaves a number in PROXY_PROTOCOL.
        try {
            proxyProtocol = Integer.parseInt(proxyProtocolValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            proxyProtocol = 2;
        } catch (Exception e) {
            e.printStackTrace();
            proxyProtocol = 2;
        }
        preferenceStore.setInt(PreferenceKey.PROXY_PROTOCOL, proxyProtocol);

        // 5. set client Proxy Protocol
        applyClientConnectionConfig();
    }

    private void setEnvironmentMode(String environmentMode) {
        preferenceStore.setString(PreferenceKey.ENVIRONMENT_MODE, environmentMode);
    }

    /**
     * Returns the mode persisted by setEnvironmentMode; callers treat an empty value as sandbox.
     */
    private String getEnvironmentMode() {
        return preferenceStore.getString(PreferenceKey.ENVIRONMENT_MODE);
    }

    /**
     * Gathers session key, device info, device id and android id and asks
     * requestAccessTokenFromServer for a token on behalf of the ATT and Verizon checks. The
     * developer key comes from SdkSettings.getAccountId rather than the developerKey field, and
     * the environment mode is passed as null.
     */
    private AccessTokenData requestAccessToken(VerifierRequest request) {
        AccessTokenData tokenResult;
        String sessionKey = SessionStore.getSessionKey();
        String deviceInfo = getDeviceInfoJson();
        String deviceId = getUniqueDeviceId();
        String devKey = SdkSettings.getAccountId();
        String androidId = SdkUtils.getAndroidId(context);
        Logger.debug(ELIGIBILITY_TAG, "", "Getting AccessToken.");

        tokenResult = requestAccessTokenFromServer(devKey,
                userId,
                sponsoredId,
                sessionKey,
                deviceInfo,
                null,
                deviceId,
                androidId,
                request.callback,
                request.verifierType);

        Logger.debug(ELIGIBILITY_TAG,
                "",
                "AccessTokenData = " + (tokenResult != null ? "AccessTokenData :: token received = "
                        + (tokenResult.token != null) + ", errorCode = " + tokenResult.error : null));
        return tokenResult;
    }

    /**
     * Reports a verifier's result to the server with the stored token. On success the mode, empty
     * counting as sandbox, is stored and published and the proxy protocol refreshed, keyed by the
     * EligibilityLogicType code; a 401 clears the session and restarts the loop. It may rewrite
     * status.status, and handleAttResult and handleVerizonResult read that same object afterwards.
     */
    private void checkEligibilityWithServer(EligibilityStatusInfo status,
            int operatorCode,
            String deviceInfo,
            String operatorId,
            CarrierInfo carrierInfo,
            CarrierType verifierType) {
        if (status != null) {
            ErrorCode errorResult = ErrorCode.UNKNOWN;
            long startTime = System.currentTimeMillis();
            Logger.debug(TAG, "", " " + startTime);
            try {
                Result futureResult = SdkWebApi.setOperatorNetworkInfo(preferenceStore
                                .getString(PreferenceKey.AUTH_TOKEN),
                        status.status == EligibilityState.ELIGIBLE,
                        operatorCode,
                        deviceInfo,
                        operatorId,
                        carrierInfo,
                        verifierType,
                        true);
                int httpStatus = futureResult != null ? futureResult.arg : -1;

                if (futureResult != null && futureResult.event == ResultListener.Event.SUCCESS && futureResult.data != null
                        && futureResult.data.data != null) {

                    errorResult = ErrorCode.NONE;

                    //get environment mode
                    String environmentMode = ((JSONObject) futureResult.data.data)
                            .optString("mode");

                    //check values received
                    if (TextUtils.isEmpty(environmentMode)) {
                        environmentMode = "sandbox";
                    }

                    parseProxyConfig((JSONObject) futureResult.data.data, operatorCode);

                    // Setting NOT_ELIGIBLE on the caller's object is what makes a production
                    // build's sandbox answer fall through to the next carrier type in
                    // handleAttResult and handleVerizonResult.
                    if (!SdkSettings.isDevelopment() && "SANDBOX"
                            .equalsIgnoreCase(environmentMode)
                            && status.status == EligibilityState.ELIGIBLE) {
                        Logger.debug(ELIGIBILITY_TAG,
                                "",
                                "App is in Production build but mode received is sandbox. So taking down eligibility");
                        status.status = EligibilityState.NOT_ELIGIBLE;
                    }

                    //set all the received values state basis
                    setEnvironmentMode(environmentMode);
                    setModeValue(environmentMode);
                } else if (httpStatus == 401) {
                    // Access Token is invalid, clear all values and restart the loop.
                    clearSessionAndRestart(null);
                } else if (futureResult == null || futureResult.event == ResultListener.Event.ERROR) {
                    errorResult = ErrorCode.UNKNOWN;
                } else {
                    errorResult = SdkUtils.mapErrorCode(httpStatus,
                            (ResultListener.Error) futureResult.payload);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long endTime = System.currentTimeMillis();
            Logger.debug(TAG, "", " " + endTime);
            Logger.debug(TAG, "", " " + (endTime - startTime));
        }
    }

    /**
     * Requests an Access Token from the server, unless the cached token is still valid for the
     * given parameters.
     *
     * @return the token data or the error received.
     */
    protected final AccessTokenData requestAccessTokenFromServer(String developerKey,
            String userId,
            String sponsoredId,
            String sessionId,
            String deviceInfo,
            String environmentMode,
            String deviceId,
            String androidId,
            AccessTokenCallback callback,
            CarrierType eligibilityLogicVerifierType) {
        // Reuses the stored token when isVerifierChanged finds nothing changed, returning it with
        // the stored stats flag and no network call; otherwise it applies the same user id rules
        // as resolveLogicType and fetches a new token.
        String accessToken = preferenceStore.getString(PreferenceKey.AUTH_TOKEN);
        String previousUserId = preferenceStore.getString(PreferenceKey.USER_ID);
        String generatedUserId = preferenceStore.getString(PreferenceKey.GENERATED_USER_ID);
        AccessTokenData tokenData;
        if (!isVerifierChanged(userId,
                sponsoredId,
                accessToken,
                developerKey,
                eligibilityLogicVerifierType)) {
            // The cached token is still valid.
            tokenData = new AccessTokenData(accessToken,
                    preferenceStore.getBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS));
        } else {
            String requestUserId;
            String previousGeneratedUserId;
            // Unlike resolveLogicType, the id to send is kept in requestUserId: the stored
            // generated id, a fresh UUID that is also stored, or the client's id, each paired with
            // the generated id that preceded it as the previous id.
            if (TextUtils.isEmpty(userId)) {
                if (!TextUtils.isEmpty(generatedUserId)) {
                    previousGeneratedUserId = null;
                    requestUserId = generatedUserId;
                } else {
                    userId = SdkUtils.generateUuid();
                    preferenceStore.setString(PreferenceKey.GENERATED_USER_ID, userId);
                    if (!TextUtils.isEmpty(previousUserId)) {
                        preferenceStore.setString(PreferenceKey.USER_ID, null);
                    }
                    requestUserId = userId;
                    previousGeneratedUserId = generatedUserId;
                }
            } else {
                if (!TextUtils.isEmpty(generatedUserId)) {
                    preferenceStore.setString(PreferenceKey.GENERATED_USER_ID, null);
                }

                if (!userId.equals(previousUserId)) {
                    preferenceStore.setString(PreferenceKey.USER_ID, userId);
                }
                requestUserId = userId;
                previousGeneratedUserId = generatedUserId;
            }

            // Get new token from server and store it in the preferences.
            try {
                long startTime = System.currentTimeMillis();
                Logger.debug(TAG, "", " " + startTime);

                // Blocking request on the eligibility thread; a SUCCESS event with a non-null body
                // is the only outcome treated as a response to parse.
                Result tokenKey = SdkWebApi.getAccessToken(developerKey,
                        requestUserId,
                        previousGeneratedUserId,
                        sponsoredId,
                        sessionId,
                        environmentMode,
                        deviceId,
                        androidId,
                        eligibilityLogicVerifierType,
                        true);
                long endTime = System.currentTimeMillis();
                Logger.debug(TAG, "", " " + endTime);
                Logger.debug(TAG, "", " " + (endTime - startTime));
                if (tokenKey.event == ResultListener.Event.SUCCESS && tokenKey.data.data != null) {
                    // Recording the carrier type here is what lets the next isVerifierChanged
                    // treat a switch between ATT and VERIZON as no change.
                    preferenceStore.setInt(PreferenceKey.PREVIOUS_ELIGIBILITY_LOGIC_VERIFIER_TYPE,
                            eligibilityLogicVerifierType.ordinal());
                    Logger.debug(TAG, "");
                    String newSandboxProxy = null;
                    String newProductionProxy = null;
                    String uri = ((JSONObject) tokenKey.data.data).optString("accessToken");
                    boolean trackNonSponsoredStats = ((JSONObject) tokenKey.data.data)
                            .optBoolean("trackNonSponsoredStats");

                    // Only the master proxyEndpoints object is read here; optString yields empty
                    // strings for missing keys, and those are stored as they are on success.
                    JSONObject proxyEndpointsJson = ((JSONObject) tokenKey.data.data)
                            .optJSONObject("proxyEndpoints");
                    if (proxyEndpointsJson != null) {
                        newSandboxProxy = proxyEndpointsJson.optString("sandbox");
                        newProductionProxy = proxyEndpointsJson.optString("production");
                    }

                    // adding log for track non sponsored stats
                    Logger.debug(TAG, "", trackNonSponsoredStats ? "TRUE" : "FALSE");

                    SdkSettings.logLevel = ((JSONObject) tokenKey.data.data)
                            .optInt("appId", -1);
                    nativeSetAppId(SdkSettings.logLevel);
                    TimeKeeper.getInstance().setCurrentTime(((JSONObject) tokenKey.data.data)
                            .optLong("serverTime"));

                    JSONObject responseObject = (JSONObject) tokenKey.data.data;
                    // parseClientConfig reads client settings from the response; for a Verizon
                    // check its result also decides whether the token is accepted below.
                    ErrorCode error = SessionAuthManager.getInstance().parseClientConfig(
                            responseObject);

                    // Example: a Verizon check with a token but a client config error yields
                    // UNKNOWN and stores nothing, while an ATT check with the same response stores
                    // the token and its parameters.
                    if (!TextUtils.isEmpty(uri) && (eligibilityLogicVerifierType
                            != CarrierType.VERIZON || error == ErrorCode.NONE)) {
                        preferenceStore.setString(PreferenceKey.AUTH_TOKEN, uri);
                        preferenceStore.setBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS,
                                trackNonSponsoredStats);
                        // Access Token received successfully, store its parameters
                        preferenceStore.setString(PreferenceKey.SPONSORED_ID, sponsoredId);
                        preferenceStore.setString(PreferenceKey.DEVELOPER_KEY, developerKey);
                        preferenceStore.setString(PreferenceKey.SANDBOX_PROXY, newSandboxProxy);
                        preferenceStore.setString(PreferenceKey.PRODUCTION_PROXY, newProductionProxy);
                        tokenData = new AccessTokenData(uri, trackNonSponsoredStats);
                    } else {
                        tokenData = new AccessTokenData(ErrorCode.UNKNOWN);
                    }
                } else {
                    // A failed request clears the stored token, so the next call cannot take the
                    // reuse branch; ERROR events map to UNKNOWN and other failures go through
                    // mapErrorCode.
                    preferenceStore.setString(PreferenceKey.AUTH_TOKEN, null);
                    if (tokenKey.event == ResultListener.Event.ERROR) {
                        tokenData = new AccessTokenData(ErrorCode.UNKNOWN);
                    } else {
                        tokenData = new AccessTokenData(SdkUtils.mapErrorCode(tokenKey.arg,
                                (ResultListener.Error) tokenKey.payload));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                tokenData = new AccessTokenData(ErrorCode.UNKNOWN);
            }
        }
        return tokenData;
    }

    /**
     * Returns true when a stored token must not be reused. A carrier type change invalidates it
     * unless old and new are both ATT or VERIZON; a stored developer key, for the connector
     * SdkSettings.getEndpoint(), that differs ignoring case invalidates it; otherwise a non-empty
     * user id unequal to the stored generated id, or without a generated id any id unequal to the
     * stored client id, does; then sponsoredId must equal the stored one, empty matching only
     * empty, and an empty token always invalidates.
     */
    private boolean isVerifierChanged(String userId,
            String sponsoredId,
            String accessToken,
            String developerKey,
            CarrierType eligibilityLogicVerifierType) {
        boolean tokenInvalid = false;
        String previousUserId = preferenceStore.getString(PreferenceKey.USER_ID);
        String previousGeneratedUserId = preferenceStore.getString(PreferenceKey.GENERATED_USER_ID);

        String previousDevKey = null;
        if (eligibilityLogicVerifierType == CarrierType.FREEWAY_CONNECTOR) {
            previousDevKey = SdkSettings.getEndpoint();
        } else {
            previousDevKey = preferenceStore.getString(PreferenceKey.DEVELOPER_KEY);
        }

        String previousSponsoredId = preferenceStore.getString(PreferenceKey.SPONSORED_ID);
        int previousEligibilityLogicVerifierType = preferenceStore
                .getInt(PreferenceKey.PREVIOUS_ELIGIBILITY_LOGIC_VERIFIER_TYPE);

        // Example: previous ATT and now VERIZON keeps the token, previous GENERIC and now ATT
        // drops it. Because START_ELIGIBILITY_PROCESS resets the stored type to NONE, the first
        // token lookup of each round differs from NONE and goes to the server.
        if (previousEligibilityLogicVerifierType != eligibilityLogicVerifierType.ordinal()) {
            switch (CarrierType.values()[previousEligibilityLogicVerifierType]) {
                case ATT:
                case VERIZON:
                    switch (CarrierType.values()[eligibilityLogicVerifierType.ordinal()]) {
                        case ATT:
                        case VERIZON:
                            break;
                        default:
                            tokenInvalid = true;
                            break;
                    }
                    break;
                default:
                    tokenInvalid = true;
                    break;
            }
        }

        // Example: with a stored generated id G, an empty user id counts as unchanged since G
        // would be sent again; with only a stored client id C, an empty user id counts as a
        // change.
        if (previousDevKey != null && !previousDevKey.equalsIgnoreCase(developerKey)) {
            tokenInvalid = true;
        } else if (!TextUtils.isEmpty(previousGeneratedUserId)) {
            if (!TextUtils.isEmpty(userId) && !previousGeneratedUserId.equals(userId)) {
                tokenInvalid = true;
            }
        } else if (!TextUtils.isEmpty(previousUserId)) {
            if (!previousUserId.equals(userId)) {
                tokenInvalid = true;
            }
        }
        if (!tokenInvalid) {
            if (TextUtils.isEmpty(sponsoredId)) {
                if (!TextUtils.isEmpty(previousSponsoredId)) {
                    tokenInvalid = true;
                }
            } else if (!sponsoredId.equals(previousSponsoredId)) {
                tokenInvalid = true;
            }
        }
        if (TextUtils.isEmpty(accessToken) || tokenInvalid) {
            tokenInvalid = true;
        }
        return tokenInvalid;
    }

    /**
     * The command travels as its ordinal in Message.what, which handleMessage decodes through
     * handlerEvents.
     */
    public void postCommand(Command command) {
        eligibilityHandler.sendEmptyMessage(command.ordinal());
    }

    /**
     * The payload rides in Message.obj; the IDENTIFY and CHECK commands expect a VerifierRequest
     * there, while START_ELIGIBILITY_PROCESS accepts an AccessTokenCallback or null.
     */
    public void postEventWithData(Command command, Object data) {
        Message message = eligibilityHandler.obtainMessage(command.ordinal());
        message.obj = data;
        message.sendToTarget();
    }

    /**
     * Handled as SET_SESSION_STATE, which reports START or STOP to the server on the eligibility
     * thread.
     */
    public void postSessionState(SessionState state) {
        Message message = eligibilityHandler.obtainMessage(Command.SET_SESSION_STATE.ordinal());
        message.obj = state;
        message.sendToTarget();
    }

    /**
     * Brings the stats collector in line with the mode: collection is wanted only for production
     * mode with COLLECT_NON_SPONSORED_STATS set. statsRunning becomes true only when the third
     * branch starts collection; stopping leaves it as it is, so calls after that take the first
     * two branches.
     */
    final void updateStatsCollection(String mode) {
        boolean collect = shouldCollectStats(mode);
        if (statsRunning && collect) {
            if (!statsManager.isEnabled()) {
                statsManager.startCollecting();
            }
        } else if (statsRunning && !collect) {
            if (statsManager.isEnabled()) {
                statsManager.stopCollecting(true);
            }
        } else if (!statsRunning && collect) {
            if (!statsManager.isEnabled()) {
                statsManager.startCollecting();
                statsRunning = true;
            }
        } else if (!statsRunning && !collect && statsManager.isEnabled()) {
            statsManager.stopCollecting(true);
        }
    }

    /**
     * Clears the proxy flags before the operator of the new mode sets its own.
     */
    final void updateProxyFlags(String mode) {
        // The mode argument is not read; every ProxyType flag is cleared on the shared enum
        // constants.
        for (ProxyType type : ProxyType.values()) {
            type.setEnabled(false);
        }
    }

    /**
     * Example: "Production" with the stored flag true gives true, since the case is ignored;
     * "sandbox", a null mode, or a false flag gives false.
     */
    private boolean shouldCollectStats(String mode) {
        boolean isProduction = "production".equalsIgnoreCase(mode);
        boolean collectNonSponsored = preferenceStore
                .getBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS);
        return isProduction && collectNonSponsored;
    }

    /**
     * Runs each Command on the eligibility thread and returns true on every path, marking the
     * message handled; while sdkClosed is set it returns before reading the command.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (sdkClosed) {
            Logger.debug(TAG,
                    "",
                    "handleMessage=> sdk is closed so returning without processing Handler Message");
            return true;
        }
        final Command event = handlerEvents[msg.what];

        switch (event) {
            // Clears the queue and quits the looper, after which this handler delivers nothing
            // more, including commands posted later.
            case RELEASE: {
                // Reset and quit the looper thread
                eligibilityHandler.removeCallbacksAndMessages(null);
                eligibilityHandler.getLooper().quit();
                break;
            }
            // Without any operator, a DUMMY operator is set to sandbox, given its verifier and
            // started through START_VERIFIER like a real operator.
            case NO_OPERATOR_FOUND: {
                OPERATOR operator = OPERATOR.DUMMY;
                operator.setMode("sandbox");
                setupVerifier(operator);
                postCommand(Command.START_VERIFIER);
                break;
            }
            case START_VERIFIER: {
                Logger.warn(ELIGIBILITY_TAG, "", "<---START_VERIFIER--->");
                Logger.debug(TAG, "");
                // Without a current operator the whole process starts over; otherwise the existing
                // verifier is reattached, restarted with false, and
                // SEND_AFTER_INITIALIZATION_CALLBACK then pushes its current state.
                if (currentOperator == null) {
                    Logger.warn(ELIGIBILITY_TAG,
                            "",
                            "Current Operator Null. Sending message to start eligibility process");
                    setPreviousVerifier(null);
                    postCommand(Command.START_ELIGIBILITY_PROCESS);
                } else {
                    // Just start timer.
                    AbstractEligibilityVerifier verifier = currentOperator.getVerifier();
                    verifier.setVerifierListener(this);
                    verifier.restart(false);
                    Logger.warn(ELIGIBILITY_TAG,
                            "",
                            "Current Operator Null. Starting eligibility check timer.");
                    postCommand(Command.SEND_AFTER_INITIALIZATION_CALLBACK);
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---START_VERIFIER---/>");
                break;
            }

            case SET_SESSION_STATE: {
                // Both session commands end in isAuthTokenValid, which makes a blocking server
                // call on this thread; SET_USER_SESSION_STATE carries a Boolean from
                // postEventWithLog, SET_SESSION_STATE a SessionState.
                isSessionStartedFor((SessionState) msg.obj == SessionState.START ? "START" : "STOP");
                break;
            }
            case SET_USER_SESSION_STATE: {
                // This will hold either a true or false;
                // true : Start session. false: Stop Session.
                final boolean isSessionStarted = ((Boolean) msg.obj).booleanValue();
                isAuthTokenValid(isSessionStarted ? "START" : "STOP");
                break;
            }
            case START_ELIGIBILITY_PROCESS: {
                // Start the eligibility process, resetting all other values.
                Logger.warn(ELIGIBILITY_TAG, "", "<---START_ELIGIBILITY_PROCESS--->");
                eligibilityRecorder.resetStatusCode();
                // Forced eligibility bypasses carrier detection, token requests and the server
                // entirely.
                if (forceEligible) {
                    postCommand(Command.HANDLE_FORCE_ELIGIBLE);
                } else {
                    // Resetting the stored carrier type to NONE makes isVerifierChanged report a
                    // change for the first token lookup of this round, and markDirty makes
                    // CarrierFilter start its sequence over.
                    preferenceStore.setInt(PreferenceKey.PREVIOUS_ELIGIBILITY_LOGIC_VERIFIER_TYPE,
                            CarrierType.NONE.ordinal());

                    //Marking the flag to reinitialise the eligibility status
                    eligibilityState = EligibilityProcessState.NONE;

                    //Marking the flag to reinitialise the filter
                    CarrierFilter.markDirty();
                    // clearSessionAndRestart passes a callback here; a command posted through
                    // postCommand leaves obj null.
                    AccessTokenCallback callback = (msg.obj == null ? null
                            : (AccessTokenCallback) msg.obj);

                    Logger.debug(TAG, "");
                    // Close and reset the last operator verifier values.
                    closePreviousVerifier();
                    // Example: on mobile with no carrier info the status is set from the
                    // connection, INELIGIBLE_WWAN, and no check starts; without a connection the
                    // status becomes INELIGIBLE_NO_NETWORK, or INELIGIBLE_UNKNOWN for types such
                    // as CONNECTING.
                    final NetworkState connection = connectivityManager.getNetworkState(context);
                    if (connection.getConnectionType() == ConnectionType.CONNECTED) {
                        final CarrierInfo info = connection.getInfo();

                        boolean onWwan = connection.getType() == ConnectivityManager.TYPE_MOBILE;
                        if (onWwan && info == null) {
                            Logger.error(TAG, "");
                            Logger.warn(ELIGIBILITY_TAG, "", "InValid Operator on wwan");
                            handleConnectionState(connection);
                        } else {
                            Logger.warn(ELIGIBILITY_TAG, "", "Sending message to identify verifier");
                            //Send message to identify operator type.
                            VerifierRequest verifierReq = new VerifierRequest();
                            // A fresh VerifierRequest carries the callback and the sponsorship
                            // flag through the IDENTIFY and CHECK commands; IDENTIFY_VERIFIER
                            // fills its verifierType on each round.
                            verifierReq.callback = callback;
                            verifierReq.sponsorshipEnabled = sponsorshipEnabled;
                            postEventWithData(Command.IDENTIFY_VERIFIER, verifierReq);
                        }
                    } else {
                        Logger.warn(ELIGIBILITY_TAG, "", "No Network");
                        handleConnectionState(connection);
                    }
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---START_ELIGIBILITY_PROCESS---/>");
                break;
            }
            case IDENTIFY_VERIFIER: {
                Logger.warn(ELIGIBILITY_TAG, "", "<---IDENTIFY_VERIFIER--->");
                //Get the next verifier type to be checked
                final CarrierType carrierType = CarrierFilter.pollNext();
                // pollNext advances the filter, so each IDENTIFY_VERIFIER consumes one carrier
                // type, and the type is written into the request before dispatch so the CHECK
                // handlers and isVerifierChanged see it.
                if (msg.obj != null && msg.obj instanceof VerifierRequest) {
                    final VerifierRequest request = (VerifierRequest) msg.obj;
                    //Set the carrierType in Request
                    request.verifierType = carrierType;
                }
                switch (carrierType) {
                    // NONE has no break and falls into default, so both move on through
                    // dispatchVerifierOrIneligibility, which identifies again while the filter has
                    // types left and otherwise handles ineligibility.
                    case NONE:
                        Logger.warn(ELIGIBILITY_TAG, "", "Identified verifier = " + carrierType);
                    default:
                        dispatchVerifierOrIneligibility(msg.obj);
                        break;
                    case GENERIC:
                    case FREEWAY_CONNECTOR: {
                        Logger.warn(ELIGIBILITY_TAG, "", "Identified verifier = " + carrierType);
                        Logger.warn(ELIGIBILITY_TAG,
                                "",
                                "Sending message to check " + (carrierType == CarrierType.GENERIC
                                        ? "Generic"
                                        : "FreewaySDK connector") + " eligibility.");
                        postEventWithData(Command.CHECK_GENERIC_ELIGIBILITY, msg.obj);
                        break;
                    }
                    case ATT: {
                        Logger.warn(ELIGIBILITY_TAG, "", "Identified verifier = " + carrierType);
                        // With sponsorship disabled an ATT network goes straight to
                        // HANDLE_INELIGIBLITY, skipping any carrier types still left in the
                        // filter.
                        if (sponsorshipEnabled) {
                            Logger.warn(ELIGIBILITY_TAG,
                                    "",
                                    "Sending message to check att eligibility.");
                            postEventWithData(Command.CHECK_ATT_ELIGIBILITY, msg.obj);
                        } else {
                            Logger.warn(ELIGIBILITY_TAG,
                                    "",
                                    "Sending message to Handle Non eligibility.");
                            postEventWithData(Command.HANDLE_INELIGIBLITY, msg.obj);
                        }
                        break;
                    }
                    case VERIZON: {
                        Logger.warn(ELIGIBILITY_TAG, "", "Identified verifier = " + carrierType);
                        Logger.warn(ELIGIBILITY_TAG,
                                "",
                                "Sending message to Handle Verizon eligibility.");
                        postEventWithData(Command.CHECK_VERIZON_ELIGIBILITY, msg.obj);
                        break;
                    }
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---IDENTIFY_VERIFIER---/>");
                break;
            }
            // The token comes first; with it the eligibility checker is primed with true, the
            // token and the carrier type, and a still-allowed cached operator is started. Only
            // without a cache hit does the check run, through ProxyCallback after switching to the
            // mobile network when wwanSwitcher asks for it, or directly in handleAttResult.
            case CHECK_ATT_ELIGIBILITY: {
                Logger.warn(ELIGIBILITY_TAG, "", "<---CHECK_ATT_ELIGIBILITY--->");
                if (msg.obj != null) {
                    final VerifierRequest request = (VerifierRequest) msg.obj;

                    Logger.warn(ELIGIBILITY_TAG, "", "ProcessInfo:: Use Att");

                    // Check for accessToken and proceed for setNetworkInfo.
                    AccessTokenData operatorVerifierInfo = requestAccessToken(request);

                    if (operatorVerifierInfo != null
                            && operatorVerifierInfo.error == ErrorCode.NONE) {
                        //token received, store the required values.
                        eligibilityChecker.setComponentValues(true,
                                operatorVerifierInfo.token,
                                request.verifierType);

                        // startCachedVerifier has already configured the operator and posted
                        // START_VERIFIER when it returns true, so only the stored proxy protocol
                        // is pushed to the native client here.
                        boolean connected = startCachedVerifier();
                        if (connected) {
                            applyClientConnectionConfig();
                        }

                        if (!connected) {
                            boolean performNetworkSwitch = wwanSwitcher == null ? false
                                    : wwanSwitcher.shouldSwitchToWwanNetwork();

                            Logger.debug(ELIGIBILITY_TAG,
                                    "",
                                    "ATT:: shouldSwitchToWWANNetwork: " + performNetworkSwitch);
                            if (performNetworkSwitch) {
                                wwanSwitcher.setMobileNetwork(new ProxyCallback(this,
                                        operatorVerifierInfo,
                                        request), false);
                            } else {
                                handleAttResult(operatorVerifierInfo, request);
                            }
                        }
                    } else {
                        //In case of accessToken failure dispatch eligibility according to accessToken status.
                        ErrorCode errorCode = operatorVerifierInfo == null ? ErrorCode.UNKNOWN
                                : operatorVerifierInfo.error;
                        // DEVKEY_INVALID forgets the key and closes the manager, so the dispatch
                        // at the end of this branch is ignored. Other errors change the status
                        // only while SdkState is active, ending a running sponsorship first; the
                        // next carrier type is tried in both cases.
                        if (errorCode == ErrorCode.DEVKEY_INVALID) {
                            // Access Token received from server is invalid
                            // request, clear developerKey.
                            preferenceStore.setString(PreferenceKey.DEVELOPER_KEY, null);
                            closeWithStatus(SponsorshipStatus.INELIGIBLE_DEVKEY);
                        } else {
                            if (SdkState.isActive()) {
                                if (eligibilityStatus.getValue() == SponsorshipStatus.SPONSORED) {
                                    // Stop the current sponsorship
                                    Logger.debug(TAG, "");
                                    Session.stopSponsorshipInternal(false, true);
                                }
                                updateEligibilityStatus(mapErrorToStatus(errorCode));
                            }
                        }
                        //Dispatch after failure according to accessToken status
                        dispatchVerifierOrIneligibility((Object) request);
                    }
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---CHECK_ATT_ELIGIBILITY---/>");
                break;
            }
            // The generic and connector checks need no token up front, as resolveLogicType obtains
            // one with its network info request; a cache hit again skips the server.
            case CHECK_GENERIC_ELIGIBILITY: {
                Logger.warn(ELIGIBILITY_TAG, "", "<---CHECK_GENERIC_ELIGIBILITY--->");
                if (msg.obj != null) {

                    boolean connected = startCachedVerifier();
                    if (connected) {
                        applyClientConnectionConfig();
                    }
                    if (!connected) {
                        final VerifierRequest verifierInfo = (VerifierRequest) msg.obj;
                        boolean performNetworkSwitch = wwanSwitcher == null ? false
                                : wwanSwitcher.shouldSwitchToWwanNetwork();

                        Logger.debug(ELIGIBILITY_TAG,
                                "",
                                "CHECK_GENERIC_ELIGIBILITY:: shouldSwitchToWWANNetwork: "
                                        + performNetworkSwitch);
                        if (performNetworkSwitch) {
                            wwanSwitcher.setMobileNetwork(new GenericNetworkListener(this,
                                    verifierInfo), false);
                        } else {
                            handleGenericResult(verifierInfo);
                        }
                    }
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---CHECK_GENERIC_ELIGIBILITY---/>");
                break;
            }
            // Same flow as the ATT check except that the eligibility checker is not primed with
            // the token; the network switch goes through VerizonNetworkListener and the direct
            // path through handleVerizonResult, and failures are handled the same way.
            case CHECK_VERIZON_ELIGIBILITY: {
                Logger.warn(ELIGIBILITY_TAG, "", "<---CHECK_VERIZON_ELIGIBILITY--->");
                if (msg.obj != null) {
                    final VerifierRequest request = (VerifierRequest) msg.obj;
                    AccessTokenData accessTokenData = requestAccessToken(request);
                    if (accessTokenData != null && accessTokenData.error == ErrorCode.NONE) {
                        boolean connected = startCachedVerifier();
                        if (connected) {
                            applyClientConnectionConfig();
                        }
                        if (!connected) {
                            boolean performNetworkSwitch = wwanSwitcher == null ? false
                                    : wwanSwitcher.shouldSwitchToWwanNetwork();

                            Logger.debug(ELIGIBILITY_TAG,
                                    "",
                                    "Verizon:: shouldSwitchToWWANNetwork: " + performNetworkSwitch);
                            if (performNetworkSwitch) {
                                wwanSwitcher.setMobileNetwork(new VerizonNetworkListener(this,
                                        accessTokenData,
                                        request), false);
                            } else {
                                handleVerizonResult(accessTokenData, request);
                            }
                        }

                    } else {
                        //In case of accessToken failure dispatch eligibility according to accessToken status.
                        ErrorCode errorCode = accessTokenData == null ? ErrorCode.UNKNOWN
                                : accessTokenData.error;
                        if (errorCode == ErrorCode.DEVKEY_INVALID) {
                            // Access Token received from server is invalid
                            // request, clear developerKey.
                            preferenceStore.setString(PreferenceKey.DEVELOPER_KEY, null);
                            closeWithStatus(SponsorshipStatus.INELIGIBLE_DEVKEY);
                        } else {
                            if (SdkState.isActive()) {
                                if (eligibilityStatus.getValue() == SponsorshipStatus.SPONSORED) {
                                    // Stop the current sponsorship
                                    Logger.debug(TAG, "");
                                    Session.stopSponsorshipInternal(false, true);
                                }
                                updateEligibilityStatus(mapErrorToStatus(errorCode));
                            }
                        }
                        //Dispatch after failure according to accessToken status
                        dispatchVerifierOrIneligibility((Object) request);
                    }
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---CHECK_VERIZON_ELIGIBILITY---/>");
                break;
            }
            // No carrier type qualified: a not-eligible DUMMY operator is configured in the stored
            // mode, sandbox when empty, with operator id -2 on a mobile network and -1 otherwise,
            // that id is posted to the main thread, and SEND_AFTER_INITIALIZATION_CALLBACK reports
            // the result.
            case HANDLE_INELIGIBLITY: {
                Logger.warn(ELIGIBILITY_TAG, "", "<---HANDLE_INELIGIBLITY--->");
                // msg.obj is read as a VerifierRequest here; its verifierType and callback are
                // used below.
                final VerifierRequest request = (VerifierRequest) msg.obj;

                String mode = getEnvironmentMode();

                if (TextUtils.isEmpty(mode)) {
                    //In case of default set Environment mode to SANDBOX
                    mode = "sandbox";
                }
                boolean connectionLost = connectivityManager.getNetworkState(context).getType()
                        == ConnectivityManager.TYPE_MOBILE;
                final OperatorType operatorType = OperatorType.NOT_SUPPORTED;

                configureOperator(OPERATOR.DUMMY,
                        mode,
                        false,
                        request.verifierType,
                        connectionLost ? -2 : -1,
                        operatorType);

                postEventWithData(Command.SEND_AFTER_INITIALIZATION_CALLBACK, null);
                if (connectionLost) {
                    postOperatorCallback(-2, operatorType);
                    Logger.warn(ELIGIBILITY_TAG,
                            "",
                            "Sending message to send after initialization callback");

                    // On mobile a retry is scheduled. The runnable is created once and not at all
                    // while CarrierFilter.isAllowedEmpty is true, in which case nothing is
                    // scheduled. Example: a retry delay of 30 seconds posts it after 30000 ms.
                    // Because an existing runnable is reused, its callback stays the one from the
                    // round that created it.
                    if (retryRunnable == null && !CarrierFilter.isAllowedEmpty()) {
                        retryRunnable = new EligibilityRetryRunnable(request.callback);
                    }
                    Logger.warn(ELIGIBILITY_TAG, "", "Scheduling retry runnable");
                    if (retryRunnable != null) {
                        eligibilityHandler.postDelayed(retryRunnable,
                                NetworkTimeouts.getRetryDelaySeconds() * 1000);
                    }
                } else {
                    postOperatorCallback(-1, operatorType);
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---HANDLE_INELIGIBLITY--- />");
                break;
            }
            // Pushes a final state into the current verifier, or into a throwaway DummyVerifier
            // when there is none. An eligible operator gets ELIGIBLE; a non-production operator
            // under forced eligibility gets ELIGIBLE with the force flag; everything else gets
            // NOT_ELIGIBLE, and for the DUMMY operator an OperatorState with carrier NONE, status
            // 200 and type NOT_SUPPORTED is recorded first.
            case SEND_AFTER_INITIALIZATION_CALLBACK: {
                // Send eligibility status from the operator available.
                Logger.warn(ELIGIBILITY_TAG, "", "<---SEND_AFTER_INITIALIZATION_CALLBACK--->");
                AbstractEligibilityVerifier v;
                boolean operatorAvailable = true;
                boolean isEligible;
                if (currentOperator != null) {
                    v = currentOperator.getVerifier();
                    isEligible = currentOperator.isEligible();
                } else {
                    Logger.warn(ELIGIBILITY_TAG, "", "Operator null");
                    // Create a dummy verifier to send the eligibility.
                    v = new DummyVerifier(new Handler(),
                            this,
                            forceEligible,
                            this,
                            this,
                            this);
                    v.setVerifierListener(this);
                    isEligible = false;
                    operatorAvailable = false;
                }

                if (operatorAvailable && isEligible) {
                    Logger.warn(ELIGIBILITY_TAG, "", "Sending eligible, Operator not null");
                    v.setEligibilityState(EligibilityState.ELIGIBLE, false, new ErrorCode[0]);
                } else {
                    // Without a current operator this condition is false, so forced eligibility
                    // alone does not make the throwaway verifier eligible.
                    if (currentOperator != null && !"production"
                            .equalsIgnoreCase(currentOperator.getMode()) && forceEligible) {
                        Logger.warn(ELIGIBILITY_TAG,
                                "",
                                "Sending eligible sandbox , force eligible");
                        v.setEligibilityState(EligibilityState.ELIGIBLE, forceEligible,
                                new ErrorCode[0]);
                    } else {
                        if (currentOperator == OPERATOR.DUMMY) {

                            OperatorDetector.OperatorState entry = eligibilityRecorder
                                    .createOperatorState();
                            entry.connectorType = CarrierType.NONE;
                            entry.httpStatus = 200;
                            entry.operatorType = OperatorType.NOT_SUPPORTED.name();
                            eligibilityRecorder.handleOperatorChange(entry);
                        }
                        Logger.warn(ELIGIBILITY_TAG, "", "Sending not eligible");
                        v.setEligibilityState(EligibilityState.NOT_ELIGIBLE, false,
                                new ErrorCode[0]);
                    }
                }
                Logger.warn(ELIGIBILITY_TAG, "", "</---SEND_AFTER_INITIALIZATION_CALLBACK---/>");
                break;
            }

            // When connected, the status becomes ELIGIBLE_FOR_SPONSORSHIP unless a sponsored
            // session is running, and a sponsorship the SDK state asks for is started silently.
            // Connected or not, an eligible DUMMY operator with carrier type NONE is then
            // configured in the stored mode, with id -2 on a mobile network and -1 otherwise.
            case HANDLE_FORCE_ELIGIBLE: {
                Logger.warn(ELIGIBILITY_TAG, "", "<---HANDLE_FORCE_ELIGIBLE--->");
                NetworkState connection = connectivityManager.getNetworkState(context);
                boolean isConnected = connection
                        .getConnectionType() == ConnectionType.CONNECTED;

                if (isConnected) {
                    if (eligibilityStatus.getValue() != SponsorshipStatus.SPONSORED) {
                        Logger.warn(ELIGIBILITY_TAG, "", "HANDLE_FORCE_ELIGIBLE::Eligible");
                        updateEligibilityStatus(SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP);
                    }
                    if (SdkState.getState() == SdkState.SdkStateValue.START_SPONSORSHIP) {
                        Logger.warn(ELIGIBILITY_TAG,
                                "",
                                "HANDLE_FORCE_ELIGIBLE::Starting sponsorship");
                        //Start Sponsorship silently.
                        Session.startSponsorshipInternal(true);
                    }
                } else {
                    Logger.warn(ELIGIBILITY_TAG, "", "HANDLE_FORCE_ELIGIBLE::No network");
                    handleConnectionState(connection);
                }

                String mode = getEnvironmentMode();

                if (TextUtils.isEmpty(mode)) {
                    //In case of default set Environment mode to SANDBOX
                    mode = "sandbox";
                }
                boolean connectionLost = connectivityManager.getNetworkState(context).getType()
                        == ConnectivityManager.TYPE_MOBILE;

                configureOperator(OPERATOR.DUMMY,
                        mode,
                        true,
                        CarrierType.NONE,
                        connectionLost ? -2 : -1,
                        OperatorType.NOT_SUPPORTED);
                Logger.warn(ELIGIBILITY_TAG, "", "</---HANDLE_FORCE_ELIGIBLE---/>");
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Passes the stored proxy protocol to the native client.
     */
    private void applyClientConnectionConfig() {
        // Reads the stored value, so it sends whatever parseProxyConfig stored last, which after a
        // cache hit may come from an earlier server response.
        nativeSetClientConnectionConfig(preferenceStore.getInt(PreferenceKey.PROXY_PROTOCOL));
    }

    /**
     * Starts the cached operator and verifier if the cached verifier type is still allowed,
     * otherwise clears the cache.
     *
     * @return true if the cached verifier was started.
     */
    private boolean startCachedVerifier() {
        // The cached entry for the current network is used only when its carrier type, decoded
        // from the stored ordinal, is still allowed by CarrierFilter; the operator is then rebuilt
        // from the cache, its id and type posted, and START_VERIFIER queued. A missing or rejected
        // entry clears the whole cache, so a cached GENERIC entry while GENERIC is disallowed is
        // dropped and false returned.
        final NetworkState connection = connectivityManager.getNetworkState(context);
        CachedVerifierInfo operatorVerifierInfo = operatorCache
                .getCachedVerifierInfo(connection);
        Logger.debug(TAG,
                "",
                "startVerifierIfCacheOperatorIsValid=> operatorVerifierInfo: " + (
                        operatorVerifierInfo != null ? operatorVerifierInfo.toString() : null));
        boolean operatorIdValid;
        if (operatorVerifierInfo != null) {
            CarrierType logicVerifierType = getVerifierTypeFromOrdinal(
                    operatorVerifierInfo.eligibilityLogicType);
            Logger.debug(TAG,
                    "",
                    "startVerifierIfCacheOperatorIsValid=> Cached ELT: " + logicVerifierType);
            operatorIdValid = CarrierFilter.isAllowed(logicVerifierType);
        } else {
            operatorIdValid = false;
        }

        Logger.warn(ELIGIBILITY_TAG,
                "",
                "Saved Operator = " + operatorVerifierInfo + " , isCachedVerifierValid = "
                        + operatorIdValid);
        if (operatorIdValid) {
            configureOperator(findOperatorByName(operatorVerifierInfo.operatorName),
                    operatorVerifierInfo.appMode,
                    operatorVerifierInfo.isEligible,
                    getVerifierTypeFromOrdinal(operatorVerifierInfo.eligibilityLogicType),
                    operatorVerifierInfo.operatorId,
                    operatorVerifierInfo.operatorType);
            postOperatorCallback(operatorVerifierInfo.operatorId, operatorVerifierInfo.operatorType);
            postCommand(Command.START_VERIFIER);
        } else {
            // Clear the cached info.
            operatorCache.clearCachedInfo();
        }
        return operatorIdValid;
    }

    /**
     * Reports a verifier result to the server only when there is a result, the device is connected
     * and the operator is known; the operator is translated to its EligibilityLogicType code and
     * no operator id string is sent.
     */
    private void updateOperatorInfo(OPERATOR operatorName,
            CarrierType verifierType, EligibilityStatusInfo verifierInfo) {
        if (verifierInfo != null) {
            Logger.debug(ELIGIBILITY_TAG, "", "Enters updateOperatorInfo with EligibilityStatus: " + verifierInfo);
            NetworkState connectionDetector = connectivityManager.getNetworkState(context);
            if (connectionDetector.getConnectionType() == ConnectionType.CONNECTED
                    && operatorName != null) {
                String deviceInfo = getDeviceInfoJson();
                checkEligibilityWithServer(verifierInfo,
                        getOperatorVerifierCode(operatorName),
                        deviceInfo,
                        null,
                        connectionDetector.getInfo(),
                        verifierType);
            }
            Logger.debug(ELIGIBILITY_TAG, "", "Exits updateOperatorInfo with EligibilityStatus: " + verifierInfo);
        }
    }

    /**
     * Fetches ATT eligibility, resets the network when shouldResetNetworkCapability says the loop
     * ends here, and reports the result to the server, which may downgrade it. ELIGIBLE then
     * configures and starts the ATT operator as SPONSORED in the stored mode; NOT_ELIGIBLE with
     * ACCESSTOKEN_INVALID clears the session and restarts; anything else moves on to the next
     * carrier type.
     */
    final void handleAttResult(AccessTokenData tokenData, VerifierRequest operatorVerifierInfo) {
        EligibilityStatusInfo attEligibilityInfo = eligibilityChecker.fetchManifest(operatorVerifierInfo.forceRefresh);

        boolean isEligible = attEligibilityInfo != null
                && attEligibilityInfo.status == EligibilityState.ELIGIBLE;

        if (wwanSwitcher != null && shouldResetNetworkCapability(isEligible,
                operatorVerifierInfo)) {
            wwanSwitcher.resetNetworkToDefault();
        }

        updateOperatorInfo(OPERATOR.ATT,
                operatorVerifierInfo.verifierType,
                attEligibilityInfo);

        if (attEligibilityInfo.status == EligibilityState.ELIGIBLE) {
            Logger.warn(ELIGIBILITY_TAG, "", "Eligible On Att");
            String envMode = preferenceStore.getString(PreferenceKey.ENVIRONMENT_MODE);
            if (TextUtils.isEmpty(envMode)) {
                envMode = "sandbox";
            }
            int operatorId = SdkSettings.getConnectTimeout();
            OperatorType operatorType = OperatorType.SPONSORED;
            configureOperator(OPERATOR.ATT,
                    envMode,
                    true,
                    operatorVerifierInfo.verifierType,
                    operatorId,
                    operatorType);
            postOperatorCallback(operatorId, operatorType);
            postCommand(Command.START_VERIFIER);
        } else if (attEligibilityInfo.status == EligibilityState.NOT_ELIGIBLE
                && attEligibilityInfo.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
            Logger.warn(ELIGIBILITY_TAG, "", "Invalid access Token");
            // Restart eligibility loop
            clearSessionAndRestart(null);
        } else {
            dispatchVerifierOrIneligibility((Object) operatorVerifierInfo);
        }
    }

    /**
     * Collects network and device details and lets resolveLogicType run the server check; for the
     * connector type the key is SdkSettings.getEndpoint(), which matches what isVerifierChanged
     * compares against. Result 1 primes the eligibility checker with the stored token and starts
     * the verifier, 2 starts it directly, and any other value, such as -1 for no token or -2 for a
     * downgraded sandbox answer, moves on to the next carrier type.
     */
    final void handleGenericResult(VerifierRequest request) {

        NetworkState connectionInfo = connectivityManager.getNetworkState(context, true);
        CarrierInfo operatorCarrierInfo = connectionInfo.getInfo();
        boolean isWwan = connectionInfo
                .getType() == ConnectivityManager.TYPE_MOBILE;

        CarrierType eligibilityLogicVerifierType = request.verifierType;
        Logger.debug(TAG,
                "",
                "CHECK_GENERIC_ELIGIBILITY-> eligibilityLogicVerifierType = "
                        + eligibilityLogicVerifierType);
        String sessionKey = SessionStore.getSessionKey();
        final String deviceInfo = getDeviceInfoJson();
        final String deviceId = getUniqueDeviceId();
        String androidId = SdkUtils.getAndroidId(context);
        String devkey;
        if (eligibilityLogicVerifierType == CarrierType.FREEWAY_CONNECTOR) {
            devkey = SdkSettings.getEndpoint();
        } else {
            devkey = developerKey;
        }
        int generatedLogicType = resolveLogicType(devkey,
                userId,
                sponsoredId,
                sessionKey,
                operatorCarrierInfo,
                isWwan,
                request.callback,
                deviceId,
                deviceInfo,
                androidId,
                eligibilityLogicVerifierType,
                request.forceRefresh);

        // Any positive value counts as eligible for the network reset decision, including a
        // non-eligible server logic type such as 7 that the switch below then treats as a failure.
        boolean isEligible = generatedLogicType > 0;
        if (wwanSwitcher != null && shouldResetNetworkCapability(isEligible, request)) {
            wwanSwitcher.resetNetworkToDefault();
        }
        Logger.warn(ELIGIBILITY_TAG, "", "Eligibility Logic type = " + generatedLogicType);
        switch (generatedLogicType) {
            default:
                dispatchVerifierOrIneligibility((Object) request);
                break;
            case OPERATOR_ATT:
                Logger.warn(ELIGIBILITY_TAG, "", "Start Timer Att ");
                eligibilityChecker.setComponentValues(false,
                        preferenceStore.getString(PreferenceKey.AUTH_TOKEN),
                        request.verifierType);
                postCommand(Command.START_VERIFIER);
                break;
            case OPERATOR_OTHERS: {
                Logger.warn(ELIGIBILITY_TAG, "", "Start Timer Generic ");
                postCommand(Command.START_VERIFIER);
                break;
            }
        }
    }

    /**
     * Handles the Verizon eligibility result and, when eligible, passes the Verizon data to the
     * native module.
     *
     * @param tokenData
     * @param operatorVerifierInfo
     */
    final void handleVerizonResult(AccessTokenData tokenData, VerifierRequest operatorVerifierInfo) {
        // Mirrors handleAttResult with the Verizon processor. On ELIGIBLE the Verizon auth is
        // pushed to the native layer after configureOperator, because setVerizonDataOnEligibility
        // restarts the verifier of currentOperator, which by then is VERIZON.
        EligibilityStatusInfo verizonEligibilityInfo = verizonAuthManager.checkEligibility(
                operatorVerifierInfo.forceRefresh);
        boolean shouldReset = verizonEligibilityInfo != null
                && verizonEligibilityInfo.status == EligibilityState.ELIGIBLE;
        if (wwanSwitcher != null && shouldResetNetworkCapability(shouldReset,
                operatorVerifierInfo)) {
            wwanSwitcher.resetNetworkToDefault();
        }
        updateOperatorInfo(OPERATOR.VERIZON,
                operatorVerifierInfo.verifierType,
                verizonEligibilityInfo);

        if (verizonEligibilityInfo.status == EligibilityState.ELIGIBLE) {
            Logger.warn(ELIGIBILITY_TAG, "", "Eligible On Verizon");
            int operatorId = SdkSettings.getReadTimeout();
            String envMode = preferenceStore.getString(PreferenceKey.ENVIRONMENT_MODE);
            if (TextUtils.isEmpty(envMode)) {
                // By default environment mode will be sandbox
                envMode = "sandbox";
            }
            OperatorType operatorType = OperatorType.SPONSORED;
            configureOperator(OPERATOR.VERIZON,
                    envMode,
                    true,
                    operatorVerifierInfo.verifierType,
                    operatorId,
                    operatorType);
            // The result's direct-connect flag is passed on and kept in verizonForceFlag for later
            // updateVerizonAuth calls.
            setVerizonDataOnEligibility(verizonEligibilityInfo,
                    verizonEligibilityInfo.shouldDirectlyConnectToCsp);

            postOperatorCallback(operatorId, operatorType);

            postCommand(Command.START_VERIFIER);
        } else if (verizonEligibilityInfo.status == EligibilityState.NOT_ELIGIBLE
                && verizonEligibilityInfo.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
            Logger.warn(ELIGIBILITY_TAG, "", "Invalid access Token");
            // Restart eligibility loop
            clearSessionAndRestart(null);
        } else {
            dispatchVerifierOrIneligibility((Object) operatorVerifierInfo);
        }
    }

    /**
     * Returns true when the network can go back to default: the check was eligible, or it was not
     * and CarrierFilter.peekNext reports NONE. Example: ATT ineligible with GENERIC still queued
     * gives false, keeping the mobile network for the next check; ATT ineligible with NONE next
     * gives true. An ineligible check with a null request or carrier type gives false.
     */
    private boolean shouldResetNetworkCapability(boolean eligibilityResult,
            VerifierRequest status) {
        boolean networkProxyEnabled = true;
        if (!eligibilityResult) {
            networkProxyEnabled = false;
            if (status != null) {
                CarrierType currentVerifierType = status.verifierType;
                Logger.debug(ELIGIBILITY_TAG,
                        "",
                        "shouldResetNetworkCapability:: currentEligibilityVerifierType = "
                                + currentVerifierType);
                if (currentVerifierType != null) {
                    CarrierType nextType = CarrierFilter.peekNext();
                    Logger.debug(ELIGIBILITY_TAG,
                            "",
                            "shouldResetNetworkCapability:: nextEligibilityLogicType = "
                                    + nextType);
                    networkProxyEnabled = nextType == CarrierType.NONE;
                }
            }
        }

        Logger.debug(ELIGIBILITY_TAG,
                "",
                "shouldResetNetworkCapability = " + networkProxyEnabled);
        return networkProxyEnabled;
    }

    /**
     * Generates a UUID once and keeps it in UNIQUE_DEVICE_ID, so the same id accompanies later
     * requests until that preference is cleared.
     */
    private String getUniqueDeviceId() {
        String genUUID = preferenceStore.getString(PreferenceKey.UNIQUE_DEVICE_ID);
        String message1 = String.format(SdkUtils.decryptHexString(""), genUUID);
        Logger.debug(TAG, "", "" + message1);
        if (TextUtils.isEmpty(genUUID)) {
            genUUID = SdkUtils.generateUuid();
            String message2 = String.format(SdkUtils.decryptHexString(""), genUUID);
            Logger.debug(TAG, "", "" + message2);
            preferenceStore.setString(PreferenceKey.UNIQUE_DEVICE_ID, genUUID);
        }

        String message3 = String.format(SdkUtils.decryptHexString(""), genUUID);
        Logger.debug(TAG, "", "" + message3);
        return genUUID;
    }

    /**
     * Builds the device information sent with the server requests.
     *
     * @return DeviceInfo
     */
    private String getDeviceInfoJson() {
        // Builds a four-field JSON text with the OS name, language, OS release and manufacturer; a
        // missing locale gives an empty language, and a JSONException leaves the object with the
        // fields already added.
        JSONObject deviceInfo = new JSONObject();
        Locale locale = context.getResources().getConfiguration().locale;

        String osUpper = "Android".toUpperCase();

        String Language = locale == null ? "" : locale.getLanguage();
        String OsVersion = Build.VERSION.RELEASE;
        String Manufacturer = Build.MANUFACTURER;

        String osKey = SdkUtils.decryptHexString("");

        String langKey = SdkUtils.decryptHexString("");

        String osVerKey = SdkUtils.decryptHexString("");

        String manKey = SdkUtils.decryptHexString("");

        try {
            deviceInfo.put(osKey, osUpper);
            deviceInfo.put(langKey, Language);
            deviceInfo.put(osVerKey, OsVersion);
            deviceInfo.put(manKey, Manufacturer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfo.toString();
    }

    /**
     * Continues the carrier loop with the same request object, whose verifierType the next
     * IDENTIFY_VERIFIER overwrites; when CarrierFilter has no types left the round ends in
     * HANDLE_INELIGIBLITY.
     */
    private void dispatchVerifierOrIneligibility(Object request) {
        if (CarrierFilter.hasNext()) {
            // Initiate a new round with next operator.
            Logger.warn(ELIGIBILITY_TAG, "", "Sending message to identify verifier");
            postEventWithData(Command.IDENTIFY_VERIFIER, request);
        } else {
            // We have no other operator to check, assume ineligible.
            Logger.warn(ELIGIBILITY_TAG, "", "Sending message to Handle InEligibility.");
            postEventWithData(Command.HANDLE_INELIGIBLITY, request);
        }
    }

    /**
     * Writes mode, eligibility, id, carrier type and operator type onto the enum constant and
     * builds its verifier; a null operator, as findOperatorByName returns for unknown names,
     * changes nothing and leaves currentOperator as it was.
     */
    private void configureOperator(OPERATOR operator, String environmentMode, boolean eligible,
            CarrierType verifierType, int operatorId, OperatorType operatorType) {
        // set up the operator
        if (operator != null) {
            // setMode ignores an empty mode, so the constant then keeps the mode it had before.
            operator.setMode(environmentMode);
            operator.setEligible(eligible);
            operator.setOperatorId(operatorId);
            operator.setLogicVerifierType(verifierType);
            operator.setOperatorType(operatorType);
            // Setup new verifier for this operator
            setupVerifier(operator);
        }
    }

    /**
     * Gives the operator a new verifier matching its kind, the OTHERS one also taking the carrier
     * type, then makes it current: its name is stored as PREVIOUS_VERIFIER, the native side is
     * told, setShouldUseFreewayXorKey gets true for every carrier type except GENERIC, the
     * operator's mode is published and this manager attached as listener.
     */
    private void setupVerifier(OPERATOR operator) {
        CarrierType logicVerifierType = operator.getEligibilityLogicVerifierType();
        // Start a new verifier
        switch (operator) {
            case ATT:
                operator.setVerifier(
                        new PollingTask(new Handler(), this, forceEligible, this, this, this));
                break;
            case OTHERS:
                operator.setVerifier(
                        new CheckEligibilityVerifier(new Handler(), this, forceEligible, this,
                                this,
                                this, logicVerifierType));
                break;
            case VERIZON:
                operator.setVerifier(
                        new ManifestVerifier(new Handler(), this, forceEligible, this, this, this));
                break;
            case DUMMY:
                operator.setVerifier(
                        new DummyVerifier(new Handler(), this, forceEligible, this, this,
                                this));
                break;
            default:
                break;
        }
        // Update the last operator called
        setPreviousVerifier(operator.name());
        // update new native values.
        currentOperator = operator;
        setCurrentVerifierNative(currentOperator);

        CarrierType currentVerifierType =
                currentOperator == null ? null : currentOperator.getEligibilityLogicVerifierType();
        MeltarioUtils.setShouldUseFreewayXorKey(currentVerifierType != CarrierType.GENERIC);

        if (operator != null) {
            setModeValue(operator.getMode());
        }

        if (currentOperator.getVerifier() != null) {
            currentOperator.getVerifier().setVerifierListener(this);
        }
    }

    /**
     * Translates to the EligibilityLogicType values sent to the server, which differ from the
     * OPERATOR constants: ATT gives 2 here although OPERATOR.ATT carries 1, OTHERS gives 4,
     * VERIZON 1, and DUMMY or null -1.
     */
    private int getOperatorVerifierCode(OPERATOR operator) {
        EligibilityLogicType operatorCode = EligibilityLogicType.NONE;
        if (operator != null) {
            switch (operator) {
                case ATT:
                    operatorCode = EligibilityLogicType.ATT;
                    break;
                case OTHERS:
                    operatorCode = EligibilityLogicType.OTHERS;
                    break;
                case VERIZON:
                    operatorCode = EligibilityLogicType.VERIZON;
                    break;
                default:
                    operatorCode = EligibilityLogicType.NONE;
                    break;
            }
        }
        return operatorCode.getValue();
    }

    /**
     * Matches the exact enum name for ATT, VERIZON or OTHERS and returns null for any other text,
     * including "DUMMY"; a match also takes the stored environment mode, which setMode ignores
     * when empty.
     */
    private OPERATOR findOperatorByName(String name) {
        OPERATOR verifier = null;
        if (OPERATOR.ATT.name().equals(name)) {
            verifier = OPERATOR.ATT;
        }
        if (OPERATOR.VERIZON.name().equals(name)) {
            verifier = OPERATOR.VERIZON;
        } else if (OPERATOR.OTHERS.name().equals(name)) {
            verifier = OPERATOR.OTHERS;
        }
        if (verifier != null) {
            verifier.setMode(getEnvironmentMode());
        }
        return verifier;
    }

    /**
     * Logic type values carried by OPERATOR constants; resolveLogicType and handleGenericResult
     * switch on ATT and OTHERS, and OTHERS is also the value that larger eligible logic types are
     * clamped to.
     */
    private static final int OPERATOR_ATT = 1;
    private static final int OPERATOR_VERIZON = 1003;
    private static final int OPERATOR_OTHERS = 2;

    //Close the verifier of the current operator
    private final void closePreviousVerifier() {
        // Detaching the listener before destroy keeps the dying verifier from calling back into
        // this manager; the constant loses its verifier and currentOperator becomes null, which
        // makes a later START_VERIFIER restart the whole process.
        Logger.debug(TAG, "", "closePreviousVerifier=> Current Operator: " + currentOperator);
        if (currentOperator != null) {
            AbstractEligibilityVerifier verifierObj = currentOperator.getVerifier();
            Logger.debug(TAG, "", "closePreviousVerifier=> verifierObj: " + verifierObj);
            if (verifierObj != null) {
                verifierObj.clearVerifierListener(this);
                verifierObj.destroy();
                currentOperator.setVerifier(null);
            }
            currentOperator = null;
        }
    }

    public SponsorshipStatus getEligibilityStatus() {
        return eligibilityStatus.getValue();
    }

    /**
     * Injector start hook: resolves the collaborators and seeds lastConnectionState from the
     * current network, so it must run before the eligibility commands that read these fields. A
     * failure to inject MobileNetworkManager is only logged and leaves wwanSwitcher null.
     */
    @Override
    public void start3() {
        eligibilityRecorder = OperatorDetector.getInstance();

        preferenceStore = Injector.get(PreferenceStore.class);
        configStore = Injector.get(SdkConfig.class);
        connectivityManager = Injector.get(ConnectivityReceiver.class);
        domainCache = Injector.get(DomainCacheManager.class);
        lastConnectionState = connectivityManager.getNetworkState(ContextApplication.getContext());
        eligibilityChecker = Injector.get(EligibilityChecker.class);
        verizonAuthManager = Injector.get(VerizonEligibilityProcessor.class);

        statsManager = Injector.get(StatsManager.class);

        try {
            wwanSwitcher = Injector.get(MobileNetworkManager.class);
        } catch (Throwable e) {
            Logger.debug(TAG, "", "" + e);
        }
        // The cache is built here because it takes the preference store and connectivity receiver
        // injected just above.
        operatorCache = new OperatorVerifierInfoCache(
                preferenceStore,
                connectivityManager,
                context);
    }

    /**
     * Only ELIGIBLE_FOR_SPONSORSHIP may start: the native session starts, the status becomes
     * SPONSORED and NONE is returned. Any other status returns its error with wifi and mobile
     * ineligibility mapped to INELIGIBLE; for example INELIGIBLE_NO_NETWORK gives DEVICE_OFFLINE,
     * and SPONSORED gives NONE without starting anything.
     */
    public ErrorCode startSponsoredSession() {
        final SponsorshipStatus status = eligibilityStatus.getValue();
        ErrorCode code;

        if (status == SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP) {
            nativeStartSponsoredSession(this);
            updateEligibilityStatus(SponsorshipStatus.SPONSORED);
            code = ErrorCode.NONE;
        } else {
            // Map current eligibility status to error codes.
            code = mapStatusToError(status, false);
        }
        return code;
    }

    /**
     * With an operator present, an operator change, a non-sponsored status or a verifier no longer
     * ELIGIBLE set the status from the connection; otherwise the status drops back to
     * ELIGIBLE_FOR_SPONSORSHIP through setValue, skipping the initialization callback. The native
     * session is stopped in each case and NONE returned.
     */
    public ErrorCode stopSponsoredSession(boolean onYieldCall, boolean isOperatorChange) {
        if (currentOperator != null) {
            // No need to update eligibility on case of operator change.
            if (isOperatorChange
                    || getEligibilityStatus() != SponsorshipStatus.SPONSORED
                    ||
                    currentOperator.getVerifier().getEligibilityState()
                            != EligibilityState.ELIGIBLE) {
                handleConnectionState(
                        connectivityManager.getNetworkState(ContextApplication.getContext()));
            } else {
                eligibilityStatus.setValue(SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP);
            }
        }
        nativeStopSponsoredSession(onYieldCall);
        return ErrorCode.NONE;
    }

    /**
     * Maps eligibility status to error codes.
     *
     * @param status
     *         the status to be mapped
     * @param mapEligibleStatus
     *         flag to indicate if ineligible network statuses are mapped to
     *         {@link ErrorCode#NONE}.
     *
     * @return ErrorCode mapped to the status type.
     */
    private ErrorCode mapStatusToError(SponsorshipStatus status, boolean mapEligibleStatus) {
        // Example: INELIGIBLE_WIFI maps to NONE with the flag set, which updateEligibilityStatus
        // uses so the client hears onInitialized, and to INELIGIBLE without it, which
        // startSponsoredSession uses; statuses not listed keep NONE.
        ErrorCode error = ErrorCode.NONE;

        switch (status) {
            case ELIGIBLE_FOR_SPONSORSHIP:
            case SPONSORED:
                error = ErrorCode.NONE;
                break;
            case INELIGIBLE_NO_NETWORK:
                error = ErrorCode.DEVICE_OFFLINE;
                break;
            case INELIGIBLE_UNKNOWN:
                error = ErrorCode.UNKNOWN;
                break;
            case INELIGIBLE_WIFI:
            case INELIGIBLE_WWAN:
                if (mapEligibleStatus) {
                    error = ErrorCode.NONE;
                } else {
                    // Else fall back to eligibility verification error.
                    error = ErrorCode.INELIGIBLE;
                }
                break;
            case INELIGIBLE_DEVKEY:
                error = ErrorCode.DEVKEY_INVALID;
                break;
            case INELIGIBLE_ACCESSTOKEN:
                error = ErrorCode.ACCESSTOKEN_INVALID;
                break;
            default:
                break;
        }

        return error;
    }

    /**
     * Notifies the client of initialization call status, if it has not been delivered already. This
     * function also resets the initialization callback after the call.
     *
     * @param code
     *         the status code for the call.
     */
    private void notifyInitializationCallback(ErrorCode code) {
        // Example: a first status of INELIGIBLE_WWAN maps to NONE and gives onInitialized with
        // notifiedIneligible true; INELIGIBLE_DEVKEY gives onInitializationError(DEVKEY_INVALID).
        // callbackDelivered flips before locking so a second call returns at once, and the
        // callback reference is dropped after use.
        if (!callbackDelivered && initCallback != null) {
            callbackDelivered = true;
            synchronized (initCallback) {
                if (initCallback != null) {
                    Logger
                            .warn(ELIGIBILITY_TAG,
                                    "",
                                    "Sending after initialization callback to client");
                    if (code != ErrorCode.NONE && code != ErrorCode.INELIGIBLE) {
                        notifiedIneligible = false;
                        initCallback.onInitializationError(code);
                    } else {
                        notifiedIneligible = true;
                        initCallback.onInitialized();
                    }
                    initCallback = null;
                }
            }
        }
    }

    /**
     * Updates eligibility status and notifies the initialization callback.
     *
     * @param status
     *         the status to be updated.
     */
    private void updateEligibilityStatus(SponsorshipStatus status) {
        // Publishing before notifying means a client reading getEligibilityStatus inside its
        // initialization callback sees the new value.
        eligibilityStatus.setValue(status);
        notifyInitializationCallback(mapStatusToError(status, true));
    }

    /**
     * Called by the active verifier; the result is reported to the server for currentOperator and
     * its carrier type, and that report may rewrite the result's status.
     */
    @Override
    public void onVerifierResult(EligibilityStatusInfo verifierInfo) {
        // Update the operator info using current operator.
        final String tag = SdkLogTags.ELIGIBILITY_TAG;
        Logger.debug(tag,
                "",
                "updateOperatorInfo(Interface Imp) ELIGIBILITY_STATUS: " + verifierInfo.status + ", errorCodes: " + verifierInfo.errorCode);
        updateOperatorInfo(currentOperator,
                currentOperator.getEligibilityLogicVerifierType(),
                verifierInfo);
    }

    /**
     * Each verifier state change first caches the operator for the current network. ELIGIBLE
     * raises the status unless already sponsored and starts a requested sponsorship silently;
     * NOT_ELIGIBLE ends a sponsorship and takes its status from the first error code when
     * sponsorship and a custom endpoint are in use, otherwise from the connection;
     * VERIFICATION_ERROR ends a sponsorship and maps the first error, or UNKNOWN without one.
     * Other states only refresh the cache.
     */
    @Override
    public void onEligibilityStateChanged(EligibilityState status, ErrorCode... errorCodes) {
        final String tag = SdkLogTags.ELIGIBILITY_TAG;
        Logger.debug(tag,
                "",
                "onEligibilityVerifierCallback. ELIGIBILITY_STATUS: " + status + ", errorCodes: "
                        + Arrays.toString(errorCodes));
        Logger.debug(TAG, "");
        SponsorshipStatus existingStatus = eligibilityStatus.getValue();

        cacheOperatorAndEligibilityInfo();

        if (status == EligibilityState.ELIGIBLE) {
            if (existingStatus != SponsorshipStatus.SPONSORED) {
                updateEligibilityStatus(SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP);
                if (SdkState.getState() == SdkState.SdkStateValue.START_SPONSORSHIP) {
                    // Start sponsorship silently
                    Session.startSponsorshipInternal(true);
                }
            }
        } else if (status == EligibilityState.NOT_ELIGIBLE) {
            if (existingStatus == SponsorshipStatus.SPONSORED) {
                // Stop the current sponsorship
                Logger.debug(TAG, "");
                Session.stopSponsorshipInternal(false, true);
            }
            if (sponsorshipEnabled && eligibilityChecker.isUseCustomEndPoint() && errorCodes !=
                    null && errorCodes.length > 0) {
                updateEligibilityStatus(mapErrorToStatus(errorCodes[0]));
            } else {
                handleConnectionState(
                        connectivityManager.getNetworkState(ContextApplication.getContext()));
            }
        } else if (status == EligibilityState.VERIFICATION_ERROR) {
            if (existingStatus == SponsorshipStatus.SPONSORED) {
                // Stop the current sponsorship
                Logger.debug(TAG, "");
                Session.stopSponsorshipInternal(false, true);
            }
            if (errorCodes != null && errorCodes.length > 0) {
                updateEligibilityStatus(mapErrorToStatus(errorCodes[0]));
            } else {
                updateEligibilityStatus(SponsorshipStatus.INELIGIBLE_UNKNOWN);
            }
        }
    }

    /**
     * Only DEVICE_OFFLINE and DEVKEY_INVALID get their own status; everything else,
     * ACCESSTOKEN_INVALID included, becomes INELIGIBLE_UNKNOWN, so a pending initialization
     * callback then reports UNKNOWN.
     */
    private SponsorshipStatus mapErrorToStatus(ErrorCode errorCode) {
        SponsorshipStatus status;
        switch (errorCode) {
            case DEVICE_OFFLINE:
                status = SponsorshipStatus.INELIGIBLE_NO_NETWORK;
                break;
            case DEVKEY_INVALID:
                status = SponsorshipStatus.INELIGIBLE_DEVKEY;
                break;
            case INELIGIBLE:
            case INVALID_ARGUMENT:
            case INVALID_STATE:
            case SERVER_UNAVAILABLE:
            case UNKNOWN:
            default:
                status = SponsorshipStatus.INELIGIBLE_UNKNOWN;
                break;
        }
        return status;
    }

    /**
     * Wifi has no carrier, so the stored network and SIM codes are reset to "-1" and roaming to
     * false before the change is handled.
     */
    @Override
    public void onStateChanged(Intent intent, NetworkState info) {
        Logger.debug(TAG, "");
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            setOperatorDetails((CarrierInfo) null);
        }
        onConnectionStateChanged(info);
    }

    /**
     * Updates the eligibility status from the connection state of the device.
     *
     * @param connection
     *         the connection details of the device.
     */
    private void handleConnectionState(final NetworkState connection) {
        // Example: connected on mobile gives INELIGIBLE_WWAN, connected on wifi or any other type
        // INELIGIBLE_WIFI, NO_CONNECTION or NOT_CONNECTED INELIGIBLE_NO_NETWORK, and other
        // connection types such as CONNECTING INELIGIBLE_UNKNOWN. Each outcome goes through
        // updateEligibilityStatus, so it can also deliver the pending initialization callback.
        ConnectionType type = connection.getConnectionType();
        if (type != ConnectionType.NO_CONNECTION && type != ConnectionType.NOT_CONNECTED) {
            if (type == ConnectionType.CONNECTED) {
                updateEligibilityStatus(connection.getType() == ConnectivityManager.TYPE_MOBILE
                        ? SponsorshipStatus.INELIGIBLE_WWAN
                        : SponsorshipStatus.INELIGIBLE_WIFI);
            } else {
                updateEligibilityStatus(SponsorshipStatus.INELIGIBLE_UNKNOWN);
            }
        } else {
            updateEligibilityStatus(SponsorshipStatus.INELIGIBLE_NO_NETWORK);
        }
    }

    /**
     * A change, judged by NetworkState.equals against the last state, first updates the status: on
     * wifi through handleOperatorConnected, otherwise by restoring the cached operator for the new
     * network. A connected change then restarts the loop, while a lost or connecting network only
     * updates the status. The new state is stored last, so each comparison above sees the previous
     * one; for example wifi to mobile restores a cached eligible operator and then restarts the
     * loop.
     */
    protected void onConnectionStateChanged(NetworkState connection) {
        Logger.debug(TAG, "");

        if (lastConnectionState != null
                && lastConnectionState.getConnectionType() != null) {
            Logger.debug(TAG, "", lastConnectionState.getConnectionType().toString());
            Logger.debug(TAG, "", lastConnectionState.getType());
            Logger.debug(TAG, "", connection.getConnectionType().toString());
            Logger.debug(TAG, "", connection.getType());
        }

        if (lastConnectionState == null || !lastConnectionState.equals(connection)) {
            Logger.debug(TAG,
                    "");
            if (connection.getType() == ConnectivityManager.TYPE_WIFI) {
                handleOperatorConnected(connection);
            } else {
                updateEligibilityStatusForOperator(connection);
            }
        }

        switch (connection.getConnectionType()) {
            case CONNECTED: {
                Logger.debug(TAG, "");
                PublicIpFetcher.fetchPublicIpAsync();
                // An unchanged connected state stops here after refreshing the public IP, so
                // repeated callbacks for the same network do not restart the loop.
                if (lastConnectionState != null && lastConnectionState.equals(connection)) {
                    break;
                }
                restartEligibilityProcess();
                break;
            }

            case NOT_CONNECTED:
            case NO_CONNECTION: {
                handleConnectionState(connection);
                Logger.debug(TAG,
                        "");
                if (lastConnectionState.getConnectionType()
                        != ConnectionType.NOT_CONNECTED && lastConnectionState.getConnectionType()
                        != ConnectionType.NO_CONNECTION) {
                    Logger.debug(TAG, "");
                }
                break;
            }
            case CONNECTING: {
                Logger.debug(TAG, "");
                handleConnectionState(connection);
                break;
            }
            default:
                break;
        }
        // Preserve the last connection state.
        lastConnectionState = connection;
        if (lastConnectionState != null && lastConnectionState.getConnectionType() != null) {
            Logger.debug(TAG,
                    "",
                    lastConnectionState.getConnectionType().toString());
        }
    }

    /**
     * Stops a sponsored session, otherwise updates the status from the connection state.
     */
    private void handleOperatorConnected(final NetworkState connection) {
        // A running sponsorship is stopped and the status is not touched here; any other status is
        // set straight from the connection.
        Logger.debug(TAG,
                "");
        if (eligibilityStatus.getValue() == SponsorshipStatus.SPONSORED) {
            Session.stopSponsorshipInternal(false, true);
        } else {
            // All other states can be directly updated.
            handleConnectionState(connection);
        }
    }

    /**
     * Restores the cached eligible operator of the connection and passes its eligibility to its
     * verifier; without one the connection state is handled.
     *
     * @param connectionState
     *         current state of the connection.
     */
    private void updateEligibilityStatusForOperator(final NetworkState connectionState) {
        // Only an eligible cached entry is restored: its operator is rebuilt, its id and type
        // posted, and its verifier told ELIGIBLE at once with the force flag, so the status can
        // come back without a server round trip. A missing or ineligible entry, or an operator
        // without a verifier, falls back to handleOperatorConnected.
        final CachedVerifierInfo operatorInformation = operatorCache
                .getCachedVerifierInfo(connectionState);
        Logger.debug(TAG,
                "",
                "updateEligibilityStatus=> operatorInformation: " + (
                        operatorInformation != null ? operatorInformation.toString() : null));
        boolean operatorLost = true;
        if (operatorInformation != null && operatorInformation.isEligible) {
            // Setup and clear the old verifier, if exists.
            configureOperator(findOperatorByName(operatorInformation.operatorName),
                    operatorInformation.appMode,
                    operatorInformation.isEligible,
                    getVerifierTypeFromOrdinal(operatorInformation.eligibilityLogicType),
                    operatorInformation.operatorId,
                    operatorInformation.operatorType);
            final String operatorLog = String.format(SdkUtils.decryptHexString(""),
                    currentOperator);
            Logger.debug(TAG, "", operatorLog);
            OPERATOR previousOperator = currentOperator;
            Logger.debug(TAG, "", "updateEligibilityStatus=> currentOperator: " + previousOperator);
            if (previousOperator != null) {
                AbstractEligibilityVerifier verifier = previousOperator.getVerifier();
                String message =
                        String.format(
                                SdkUtils.decryptHexString(""),
                                operatorInformation.isEligible ? EligibilityState.ELIGIBLE
                                        : EligibilityState.NOT_ELIGIBLE);

                Logger.debug(TAG, "", message);
                Logger
                        .debug(TAG,
                                "",
                                "updateEligibilityStatus=> is verifier null: "
                                        + (verifier == null));
                if (verifier != null) {
                    postOperatorCallback(operatorInformation.operatorId,
                            operatorInformation.operatorType);
                    verifier.setEligibilityState(
                            operatorInformation.isEligible ? EligibilityState.ELIGIBLE
                                    : EligibilityState.NOT_ELIGIBLE,
                            forceEligible, new ErrorCode[0]);
                    operatorLost = false;
                }
            }
        }
        if (operatorLost) {
            handleOperatorConnected(connectionState);
        }
    }

    /**
     * Converts the given eligibility verifier type ordinal to its enum value.
     *
     * @param ordinal
     *         the verifier type ordinal
     *
     * @return the enum value of the eligibility verifier type.
     */
    private CarrierType getVerifierTypeFromOrdinal(int ordinal) {
        // Only ATT, GENERIC, VERIZON and FREEWAY_CONNECTOR are decoded; any other ordinal returns
        // NONE.
        CarrierType verifierType = CarrierType.NONE;
        if (CarrierType.ATT.ordinal() == ordinal) {
            verifierType = CarrierType.ATT;
        } else if (CarrierType.GENERIC.ordinal() == ordinal) {
            verifierType = CarrierType.GENERIC;
        } else if (CarrierType.VERIZON.ordinal() == ordinal) {
            verifierType = CarrierType.VERIZON;
        } else if (CarrierType.FREEWAY_CONNECTOR.ordinal() == ordinal) {
            verifierType = CarrierType.FREEWAY_CONNECTOR;
        }
        return verifierType;
    }

    /**
     * Caches the current operator for the current network. Skipped while eligibility is forced.
     */
    private void cacheOperatorAndEligibilityInfo() {
        // Caching needs a session key and a user id and is skipped under forced eligibility, so
        // forced results are not written to the per-network cache.
        Logger.debug(TAG, "", "cacheOperatorAndEligibilityInfo=> isForceEligible: " + forceEligible);

        if (!forceEligible && !TextUtils.isEmpty(SessionStore.getSessionKey()) && !TextUtils
                .isEmpty(userId)) {
            final NetworkState networkState = connectivityManager.getNetworkState(context);
            final OPERATOR operatorInformation = currentOperator;
            operatorCache.cacheOperatorInfo(networkState, operatorInformation);
        }
    }

    /**
     * Restarts with true only an unforced operator that has a verifier and is not DUMMY, which is
     * recognised by its logic type of -1.
     */
    public void restartVerifier() {
        if (!forceEligible && currentOperator != null && currentOperator.getVerifier() != null
                && currentOperator.getEligibilityLogicType()
                != OPERATOR.DUMMY.getEligibilityLogicType()) {
            currentOperator.getVerifier().restart(true);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Pending messages are cleared only when a retry runnable exists; otherwise queued commands
     * stay and the new START_ELIGIBILITY_PROCESS runs after them.
     */
    protected void restartEligibilityProcess() {
        if (eligibilityHandler != null && retryRunnable != null) {
            eligibilityHandler.removeCallbacksAndMessages(null);
            retryRunnable = null;
        }
        postCommand(Command.START_ELIGIBILITY_PROCESS);
    }

    /**
     * Forgets the previous verifier and the previous operator id, as startEligibilityCheck does,
     * before restarting.
     */
    protected void resetAndRestartEligibility() {
        setPreviousVerifier(null);
        preferenceStore.setString(PreferenceKey.PREVIOUS_OPERATOR_ID, "-100");
        restartEligibilityProcess();
    }

    /**
     * Forcing during a sponsored session pauses the verifier's timer and sets the status from the
     * last known connection; the flag then goes to the verifier and the native side and the loop
     * restarts, so START_ELIGIBILITY_PROCESS takes the forced path when force is true.
     */
    public void setForceEligible(boolean force) {
        forceEligible = force;
        if (currentOperator != null) {
            if (force && eligibilityStatus.getValue() == SponsorshipStatus.SPONSORED) {
                currentOperator.getVerifier().pauseTimer();
                handleConnectionState(lastConnectionState);
            }
            currentOperator.getVerifier().setEligibilityEnabled(force);
        }
        nativeSetForceEligible(force);
        restartEligibilityProcess();
    }

    /**
     * The loop restarts only when the value changes after the client was told of success or plain
     * ineligibility; before that the new value is simply read by the next
     * START_ELIGIBILITY_PROCESS.
     */
    public void setSponsorshipEnabled(boolean enabled) {
        if (notifiedIneligible && sponsorshipEnabled != enabled) {
            restartEligibilityProcess();
        }
        sponsorshipEnabled = enabled;
    }

    /**
     * Follows the same rule as setSponsorshipEnabled for the data collection flag.
     */
    public void setDataCollectionEnabled(boolean enabled) {
        if (notifiedIneligible && dataCollectionEnabled != enabled) {
            restartEligibilityProcess();
        }
        dataCollectionEnabled = enabled;
    }

    /**
     * Unlike setForceEligible it does not restart the loop; it also clears the operator cache and
     * turns sponsorship off.
     */
    public void resetForceEligible() {
        forceEligible = false;
        if (currentOperator != null) {
            currentOperator.getVerifier().setEligibilityEnabled(false);
        }
        nativeSetForceEligible(false);
        operatorCache.clearCachedInfo();
        sponsorshipEnabled = false;
    }

    public void setNetworkMonitoring(boolean enabled) {
        connectivityManager.refreshNetworkState(context, enabled);
    }

    /**
     * Sends the session state to the server; a missing or rejected token gets a new one first.
     */
    final boolean isSessionStartedFor(String sessionState) {
        return isAuthTokenValid(sessionState);
    }

    /**
     * Reports START or STOP to the server and returns true only when that call succeeds with a
     * body; nothing is sent without a current operator or with carrier type NONE. A missing token,
     * or a 401 reply, clears the session and restarts the loop with a ForwardStringCallback built
     * from this manager and the same state. Runs on the eligibility thread.
     */
    private boolean isAuthTokenValid(String sessionState) {
        boolean updated = false;
        ForwardStringCallback retryCallback = new ForwardStringCallback(this, sessionState);
        try {
            if (currentOperator == null) {
                return updated;
            }
            CarrierType verifierType;
            if (currentOperator == null) {
                verifierType = null;
            } else {
                verifierType = currentOperator.getEligibilityLogicVerifierType();
            }
            if (verifierType == null || verifierType == CarrierType.NONE) {
                return updated;
            }
            String accessToken = preferenceStore.getString(PreferenceKey.AUTH_TOKEN);
            if (TextUtils.isEmpty(accessToken)) {
                clearSessionAndRestart(retryCallback);
            } else {
                Result result = SdkWebApi.setSessionState(accessToken, sessionState,
                        verifierType, true);
                Logger.debug(TAG, "", result.arg);
                if (result.event == ResultListener.Event.SUCCESS && result.data.data != null) {
                    Logger.debug(TAG, "");
                    return true;
                }
                if (result.arg == 401) {
                    clearSessionAndRestart(retryCallback);
                    Logger.debug(TAG, "");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "");
        return updated;
    }

    /**
     * Clears the session values and restarts the eligibility loop.
     */
    @Override
    public void clearSessionAndRestart(AccessTokenCallback callback) {
        // Wipes every value tied to the token: the stored carrier type, token, stats flag,
        // proxies, previous verifier, operator cache, previous operator id and mode, then queues
        // START_ELIGIBILITY_PROCESS carrying the callback. Because it posts rather than runs, it
        // can be called from inside handleMessage without re-entering it.
        preferenceStore.setInt(PreferenceKey.PREVIOUS_ELIGIBILITY_LOGIC_VERIFIER_TYPE,
                CarrierType.NONE.ordinal());

        Logger.debug(TAG, "");

        preferenceStore.setString(PreferenceKey.AUTH_TOKEN, null);
        preferenceStore.setBoolean(PreferenceKey.COLLECT_NON_SPONSORED_STATS, false);
        preferenceStore.setString(PreferenceKey.SANDBOX_PROXY, null);
        preferenceStore.setString(PreferenceKey.PRODUCTION_PROXY, null);
        setPreviousVerifier(null);
        operatorCache.clearCachedInfo();
        preferenceStore.setString(PreferenceKey.PREVIOUS_OPERATOR_ID, "-100");
        setModeValue(null);

        Message obtainMessage = eligibilityHandler
                .obtainMessage(Command.START_ELIGIBILITY_PROCESS.ordinal());
        if (callback != null) {
            obtainMessage.obj = callback;
        }
        obtainMessage.sendToTarget();
    }

    /**
     * Stores the operator and SIM MCC and MNC values and the roaming state; null writes "-1" for
     * each code and false for roaming. The store is fetched from Injector when start3 has not set
     * it yet.
     */
    private void setOperatorDetails(CarrierInfo operatorInformation) {
        if (preferenceStore == null) {
            preferenceStore = (PreferenceStore) Injector
                    .get(PreferenceStore.class);
        }
        if (operatorInformation == null) {

            preferenceStore.setString(PreferenceKey.OPERATOR_MCC, "-1");
            preferenceStore.setString(PreferenceKey.OPERATOR_MNC, "-1");

            preferenceStore.setString(PreferenceKey.SIM_MCC, "-1");
            preferenceStore.setString(PreferenceKey.SIM_MNC, "-1");

            preferenceStore.setBoolean(PreferenceKey.PREVIOUS_OPERATOR_ROMAING_STATE, false);

        } else {
            Logger.debug(TAG, "", operatorInformation.mcc);
            Logger.debug(TAG, "", operatorInformation.mnc);
            Logger.debug(TAG, "", operatorInformation.simMcc);
            Logger.debug(TAG, "", operatorInformation.simMnc);

            preferenceStore.setString(PreferenceKey.OPERATOR_MCC, operatorInformation.mcc);
            preferenceStore.setString(PreferenceKey.OPERATOR_MNC, operatorInformation.mnc);

            preferenceStore.setString(PreferenceKey.SIM_MCC, operatorInformation.simMcc);
            preferenceStore.setString(PreferenceKey.SIM_MNC, operatorInformation.simMnc);

            preferenceStore.setBoolean(PreferenceKey.PREVIOUS_OPERATOR_ROMAING_STATE,
                    operatorInformation.roaming);
        }
    }

    private void setModeValue(String mode) {
        modeSubject.setValue(mode);
    }

    @Override
    public void onModeChanged(String mode) {
        // Normalises before publishing: empty becomes sandbox and any other value lower case, so
        // "PRODUCTION" is published as "production".
        setModeValue((TextUtils.isEmpty(mode) ? "sandbox" : mode).toLowerCase());
    }

    /**
     * Posts a session state change when the environment mode changes during a sponsored session,
     * depending on the transition policy.
     *
     * @param newMode
     *         new environment mode
     */
    final void checkSponsorshipTransition(String newMode) {
        // Acts only under a policy other than ALWAYS or NEVER, in the START_SPONSORSHIP state, and
        // when a stored mode exists and differs from the new one ignoring case; since oldMode is
        // read from the preferences, it must run before the new mode is stored.
        SdkSettings.SdkMode transitionPolicy = SdkSettings.getPolicy();
        if (transitionPolicy != SdkSettings.SdkMode.ALWAYS && transitionPolicy != SdkSettings.SdkMode.NEVER) {
            String oldMode = getEnvironmentMode();
            boolean inSponsoredSession = SdkState.getState() == SdkState.SdkStateValue.START_SPONSORSHIP;
            if (inSponsoredSession && !TextUtils.isEmpty(oldMode) && !oldMode.equalsIgnoreCase(newMode)) {
                final boolean isProd = !TextUtils.isEmpty(newMode) && newMode.equalsIgnoreCase(SdkUtils.decryptHexString(""));
                // Under PRODUCTION a true isProd posts STOP and a false one START; SANDBOX posts
                // the reverse. SET_SESSION_STATE then sends the state to the server on the
                // eligibility thread.
                switch (transitionPolicy) {
                    case PRODUCTION:
                        postSessionState(isProd ? SessionState.STOP : SessionState.START);
                        break;
                    case SANDBOX:
                        postSessionState(!isProd ? SessionState.STOP : SessionState.START);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Posts the operator callback for the given operator.
     *
     * @param operator
     *         the operator from which data is needed to be fetched.
     */
    @Override
    public void onOperatorChanged(OPERATOR operator) {
        // Posts the id and type currently stored on the constant to the main thread; a null
        // operator is ignored.
        if (operator != null) {
            postOperatorCallback(operator.getOperatorId(), operator.getOperatorType());
        }
    }

    /**
     * Gives a freshly injected StatsManager the current network state, then runs the normal
     * connectivity handling, which restarts the loop only when the state differs from the last
     * one.
     */
    public void refreshConnectionStats() {
        final StatsManager manager = Injector.get(StatsManager.class);
        if (connectivityManager != null && context != null) {
            final NetworkState networkState = connectivityManager.getNetworkState(context);
            manager.setNetworkInfo(networkState);
            onConnectionStateChanged(networkState);
        }
    }

    @Override
    public void onEligibilityState(EligibilityState state) {}

    /**
     * Reposts the operator id and type saved from an earlier run and resets them to -100 and
     * NOT_SUPPORTED, so each saved pair is reported once.
     */
    private void restorePreviousOperator() {
        int operatorId = preferenceStore.getInt(PreferenceKey.PREVIOUS_OPERATOR_ID);
        preferenceStore.setInt(PreferenceKey.PREVIOUS_OPERATOR_ID, Integer.parseInt("-100"));
        // Fetch and restore the previous operatorType from preference store.
        OperatorType previousOperatorType = OperatorType.getOperatorType(
                preferenceStore.getString(PreferenceKey.PREVIOUS_OPERATOR_TYPE));
        // Reset the previous operator type.
        preferenceStore
                .setString(PreferenceKey.PREVIOUS_OPERATOR_TYPE, OperatorType.NOT_SUPPORTED.name());
        postOperatorCallback(operatorId, previousOperatorType);
    }

    /**
     * OperatorChangeTask runs on the thread behind mainHandler, not on the eligibility thread.
     */
    private void postOperatorCallback(final int operatorId, final OperatorType operatorType) {
        mainHandler.post(new OperatorChangeTask(this, operatorId, operatorType));
    }

    private void setPreviousVerifier(String operatorName) {
        preferenceStore.setString(PreferenceKey.PREVIOUS_VERIFIER, operatorName);
    }

    /**
     * The Boolean in obj is read back by SET_USER_SESSION_STATE, true meaning START and false
     * STOP.
     */
    protected void postEventWithLog(boolean isSessionStarted) {
        Logger.debug(TAG,
                "",
                String.format("send message SET_USER_SESSION_STATE. isSessionStarted = %s",
                        Boolean.valueOf(isSessionStarted)));
        Message event = eligibilityHandler.obtainMessage(Command.SET_USER_SESSION_STATE.ordinal());
        event.obj = isSessionStarted;
        event.sendToTarget();
    }

    /**
     * Example: a stored "SANDBOX" gives true unless eligibility is forced; an empty or production
     * mode gives false.
     */
    final boolean isSandboxEnvironment() {
        return "sandbox".equalsIgnoreCase(preferenceStore.getString(PreferenceKey.ENVIRONMENT_MODE))
                && !forceEligible;
    }

    /**
     * Sends the Verizon data to the native module when eligible.
     *
     * @param statusInfo
     * @param shouldDirectlyConnectCsp
     */
    protected void setVerizonDataOnEligibility(EligibilityStatusInfo statusInfo, boolean
            shouldDirectlyConnectCsp) {
        // Acts only on an ELIGIBLE result: keeps the direct-connect flag for updateVerizonAuth,
        // builds the Verizon auth for the sandbox or production address and port, passes it to the
        // native layer with an empty CSP value, points the domain cache at the processor's proxy
        // IP and port, and restarts the current verifier.
        if (statusInfo.status == EligibilityState.ELIGIBLE) {

            verizonForceFlag = shouldDirectlyConnectCsp;

            // Check for values received based on sandbox or production.
            boolean isSandbox = isSandboxEnvironment();
            String verizonAuth = verizonAuthManager.getVerizonAuth(SdkSettings.getIpAddress(isSandbox),
                    SdkSettings.getLocalPort(isSandbox));

            Logger.debug(TAG, "", "setVerizonDataOnEligibility -> verizon Auth available = "
                    + !TextUtils.isEmpty(verizonAuth));

            nativeSetVerizonAuth(verizonAuth, "", verizonAuthManager.getVerizonAuthSdConfExpiry(),
                    shouldDirectlyConnectCsp);
            domainCache.updateVerizonEndpoint(verizonAuthManager.getHttpsProxyIP(),
                    verizonAuthManager.getSdPort());

            if (currentOperator != null) {
                AbstractEligibilityVerifier verifier = currentOperator.getVerifier();
                if (verifier != null) {
                    verifier.restart(false);
                }
            }
        }
    }

    /**
     * Updates the Verizon auth values in the native module.
     */
    public synchronized void updateVerizonAuth() {

        // Refreshes the native Verizon auth only while VERIZON is current and an auth response
        // exists; a second auth is built for the previously stored CSP proxy IP when one is
        // stored, and the direct-connect flag from the last eligible result is reused.
        String message = "Current Operator: " + currentOperator + "Is Auth Response Available: " + verizonAuthManager.isAuthResAvailable();
        Logger.debug(TAG, "", message);

        if (currentOperator == OPERATOR.VERIZON && verizonAuthManager.isAuthResAvailable()) {
            boolean isEnvironmentSandbox = isSandboxEnvironment();
            String ipAddress = SdkSettings.getIpAddress(isEnvironmentSandbox);
            int port = SdkSettings.getLocalPort(isEnvironmentSandbox);

            String verizonAuth = verizonAuthManager.getVerizonAuth(ipAddress, port);

            //previous verizon CSP proxy endpoint ip.
            String previousCspPrxoyEndpointIp = preferenceStore.getString(PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP);
            String verizonAuthCspIp = null;
            if (!TextUtils.isEmpty(previousCspPrxoyEndpointIp)) {
                verizonAuthCspIp = verizonAuthManager.getVerizonAuth(previousCspPrxoyEndpointIp, port);
            }

            long authSdConfExpiry = verizonAuthManager.getVerizonAuthSdConfExpiry();

            Logger.debug(TAG, "", "setVerizonDataOnEligibility -> verizon CSP Domain Auth available = "
                    + !TextUtils.isEmpty(verizonAuth) + " verizon CSP IP Auth available = "
                    + !TextUtils.isEmpty(verizonAuthCspIp) + "verizonAuthSdConfExpiry = " + authSdConfExpiry);
            nativeSetVerizonAuth(verizonAuth, verizonAuthCspIp, authSdConfExpiry, verizonForceFlag);
        }
    }

    /**
     * Called from native code. Marks the current operator as not eligible, updates the status from
     * the connection state and restarts the eligibility process.
     */
    private void retryEligibilityCheck() {
        // Marks the current operator not eligible, sets the status from the current connection,
        // which can deliver a pending initialization callback, then restarts the loop.
        Logger.debug(TAG,
                "",
                "retryEligibilityCheck called from native.");

        OPERATOR operator = currentOperator;
        if (operator != null) {
            operator.setEligible(false);
        }
        final NetworkState networkState = connectivityManager.getNetworkState(context);
        if (networkState != null) {
            handleConnectionState(networkState);
        }
        final String currentStatus = String.format("retryEligibilityCheck Current Status set to " + String.valueOf(eligibilityStatus.getValue()));
        Logger.debug(TAG, "", currentStatus);
        restartEligibilityProcess();
    }

    /**
     * Called from native code to get the verizon auth of the passed proxy value.
     */
    private String getVerizonAuth(String proxyAddress, int length) {
        // Forwards both arguments to the Verizon processor and returns an empty string when none
        // was injected.
        return verizonAuthManager != null ? verizonAuthManager.getVerizonAuth(proxyAddress, length)
                : "";
    }

    /**
     * Passes the domains that the native network layer connects to directly, together with the
     * eligibility endpoints.
     */
    public static void setDirectDomains(Set<String> directDomains) {
        // Copies the caller's set so the input is not modified, adds the four eligibility hosts
        // and a fixed auth host, and hands the de-duplicated list to the native layer; a null set
        // yields at most these five entries.
        Set<String> domains = new HashSet<String>();
        if (directDomains != null) {
            domains.addAll(directDomains);
        }

        // Add the eligibility endpoints.
        String endPointHost = ApiUrls.getHostForType(CarrierType.GENERIC);
        String connectorHost = ApiUrls.getHostForType(CarrierType.FREEWAY_CONNECTOR);
        String attHost = ApiUrls.getHostForType(CarrierType.ATT);
        String verizonHost = ApiUrls.getHostForType(CarrierType.VERIZON);

        domains.add(endPointHost);
        domains.add(connectorHost);
        domains.add(attHost);
        domains.add(verizonHost);

        domains.add("auth.svcs.verizon.com");

        String[] domainArray = new String[domains.size()];
        domains.toArray(domainArray);
        Logger.debug(TAG, "", "setDirectDomains=> " + domains);
        nativeSetDirectDomain(domainArray);
    }

    private native void nativeSetAppId(int appId);

    private static native void nativeSetClientConnectionConfig(int proxyProtocol);

    public static native void nativeSetDirectDomain(String[] directDomain);

    private native void nativeSetForceEligible(boolean status);

    private static native void nativeSetVerizonAuth(String verizonAuth, String verizonAuthCsp, long authSdConfExpiry, boolean shouldDirectlyConnectCsp);

    private static native void nativeStartSponsoredSession(EligibilityManager eligibilityManager);

    private static native void nativeStopSponsoredSession(boolean onYieldCall);

    private native void setCurrentVerifierNative(OPERATOR verifierName);

    final native void setModeNative(boolean isSandbox);

    /**
     * Posted on eligibilityHandler, so it runs on the eligibility thread but outside handleMessage
     * and its sdkClosed check; the IDENTIFY_VERIFIER it posts is still subject to that check. It
     * restarts carrier detection without the resets of START_ELIGIBILITY_PROCESS, so the stored
     * carrier type and current operator are left as they are.
     */
    private class EligibilityRetryRunnable implements Runnable {

        private AccessTokenCallback callback;

        public EligibilityRetryRunnable(AccessTokenCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            Logger.warn(ELIGIBILITY_TAG,
                    "",
                    "EligibilityRetryRunnable. Sending message to identify verifier");
            VerifierRequest verifierReq = new VerifierRequest();
            verifierReq.callback = callback;
            // Read at run time, so a sponsorship value changed since scheduling is the one used.
            verifierReq.sponsorshipEnabled = EligibilityManager.this.sponsorshipEnabled;
            CarrierFilter.markDirty();
            EligibilityManager.this.postEventWithData(Command.IDENTIFY_VERIFIER, verifierReq);
        }
    }

    /**
     * class containing the access token result
     */
    class AccessTokenData {

        /**
         * Result of a token request: success carries the token, error NONE and the stats flag;
         * failure carries the error, a null token and false. resolveLogicType tests the token,
         * while the CHECK commands test the error.
         */
        final String token;
        final ErrorCode error;
        final boolean trackStats;

        public AccessTokenData(String token, boolean collectOnNonSponsored) {
            this.token = token;
            this.error = ErrorCode.NONE;
            this.trackStats = collectOnNonSponsored;
        }

        public AccessTokenData(ErrorCode error) {
            this.token = null;
            this.error = error;
            this.trackStats = false;
        }
    }

    /**
     * Posted with SET_SESSION_STATE; START is sent to the server as "START" and STOP as "STOP".
     */
    public enum SessionState {
        START,
        STOP
    }

    /**
     * Operator slots, each an enum singleton holding its verifier, mode, eligibility, carrier
     * type, id and type; configureOperator rewrites them, so this state is shared process-wide.
     * ATT and OTHERS carry logic types 1 and 2 and DUMMY -1.
     */
    public enum OPERATOR {

        ATT(EligibilityManager.OPERATOR_ATT),
        VERIZON(EligibilityManager.OPERATOR_VERIZON),
        OTHERS(EligibilityManager.OPERATOR_OTHERS),
        DUMMY(-1);

        private AbstractEligibilityVerifier verifier;
        private String mode;
        private boolean eligible;
        private CarrierType logicVerifierType;
        /**
         * -1 and NOT_SUPPORTED are the defaults until configureOperator runs for the constant.
         */
        private int operatorId = -1;
        private OperatorType operatorType = OperatorType.NOT_SUPPORTED;
        private final int eligibilityLogicType;

        OPERATOR(int eligibilityLogicType) {
            this.eligibilityLogicType = eligibilityLogicType;
        }

        public int getEligibilityLogicType() {
            return eligibilityLogicType;
        }

        public void setVerifier(AbstractEligibilityVerifier verifier) {
            this.verifier = verifier;
        }

        public AbstractEligibilityVerifier getVerifier() {
            return verifier;
        }

        /**
         * Empty modes are ignored and others stored lower case, so getMode may keep an earlier
         * mode or stay null.
         */
        public void setMode(String mode) {
            if (!TextUtils.isEmpty(mode)) {
                this.mode = mode.toLowerCase();
            }
        }

        public String getMode() {
            return this.mode;
        }

        public boolean isEligible() {
            return eligible;
        }

        private void setEligible(boolean eligible) {
            this.eligible = eligible;
        }

        private void setLogicVerifierType(CarrierType logicVerifierType) {
            this.logicVerifierType = logicVerifierType;
        }

        public CarrierType getEligibilityLogicVerifierType() {
            return logicVerifierType;
        }

        public void setOperatorId(int operatorId) {
            this.operatorId = operatorId;
        }

        public int getOperatorId() {
            return operatorId;
        }

        public void setOperatorType(OperatorType operatorType) {
            this.operatorType = operatorType;
        }

        public OperatorType getOperatorType() {
            return operatorType;
        }
    }

    /**
     * Codes sent to the server through getOperatorVerifierCode; TEST has no OPERATOR mapped to it.
     */
    private enum EligibilityLogicType {
        NONE(-1), VERIZON(1), ATT(2), TEST(3), OTHERS(4);

        private int value;

        EligibilityLogicType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Carried in Message.obj from START_ELIGIBILITY_PROCESS through IDENTIFY_VERIFIER and the
     * CHECK commands to the result handlers; verifierType is overwritten on each
     * IDENTIFY_VERIFIER, forceRefresh defaults to false, and the private constructor keeps
     * creation inside this class.
     */
    class VerifierRequest {

        AccessTokenCallback callback;
        boolean sponsorshipEnabled;
        CarrierType verifierType;
        boolean forceRefresh;

        private VerifierRequest() {}
    }

    public enum EligibilityProcessState {
        NONE,
        ELIGIBLE,
        NOT_ELIGIBLE
    }

    /**
     * Per-proxy enabled flags stored on the enum constants, so they are process-wide;
     * updateProxyFlags clears all of them.
     */
    enum ProxyType {
        ATT_PROXY,
        CSP_PROXY,
        VERIZON_PROXY;

        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Eligibility callback for the clients for after initialization.
     */
    public interface InitializationCallback {

        /**
         * Called after initialization is complete.
         */
        void onInitialized();

        /**
         * Called when initialization fails.
         *
         * @param code
         *         the error of the initialization.
         */
        void onInitializationError(ErrorCode code);
    }
}
