/*
 * Static facade that an app calls to run the SDK. initialize sets up the shared managers through
 * Injector once per process, checks the OS version and connectivity, then launches an initializer
 * whose Future is handed to the caller's listener. Later calls such as startSponsorship,
 * stopSponsorship, close, setUserId and most keys of applyParameters first ask SdkState whether
 * the operation is allowed in the current state, then touch the managers, native code or settings.
 * All state lives in static fields shared by every call, so applyParameters can queue an endpoint
 * change that the next initialize applies. Native methods depend on the library loaded in the
 * static initializer.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.d.core.app.ContextApplication;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.base.SdkSettings;
import com.meltario.freewaysdk.android.base.SdkState;
import com.meltario.freewaysdk.android.base.SessionStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.freewaysdk.android.web.ApiUrls;
import com.meltario.freewaysdk.android.web.SdkInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;

/**
 * Entry point for the Freeway SDK session.
 */
public class Session {

    /**
     * Tag used by most log calls here, formatted once at class load from the SDK module and the
     * string SdkUtils.decryptHexString returns.
     */
    static final String logTag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils.decryptHexString(""));
    /**
     * Separate tag for the lines that report the initializer's Future, built from the simple name
     * of EligibilityStatusListener.
     */
    private final static String initLogTag = SdkLogTags.LOG_PREFIX + EligibilityStatusListener.class.getSimpleName();
    /**
     * The four manager fields stay null until initManagers runs on the first initialize call with
     * valid arguments; several methods below check eligibilityManager for null before using it.
     */
    private static EligibilityManager eligibilityManager;
    private static DomainCacheManager domainCacheManager;
    private static PreferenceStore settingsStore;
    private static StatsManager statsManager;
    /**
     * Context stored by initialize once the OS version check passes; the network-monitoring branch
     * of applyParameters reads it to query the connection state.
     */
    private static Context appContext;
    /**
     * Guards initManagers so it runs once per process; close does not reset it, so a later
     * initialize reuses the same managers.
     */
    private static boolean initialized = false;
    /**
     * Set by the generic-host key of applyParameters and read by the next initialize, which clears
     * stored preferences when the stored endpoint no longer matches the generic host.
     */
    private static boolean endpointChanged = false;
    /**
     * Package-visible flags written by applyParameters; debugFlag is forwarded to
     * setSponsorshipEnabled and roamingFlag to setDataCollectionEnabled on the eligibility
     * manager.
     */
    static boolean debugFlag = false;
    static boolean roamingFlag = false;
    /**
     * Starts out true and is written only by one applyParameters key, from a parsed boolean.
     */
    private static boolean sponsorshipEnabled = true;
    /**
     * Passed to native code in the static initializer right after the library loads.
     */
    private static String brandName = LogTags.getAppTag();

    static {
        // Class initialization caps logging at ERROR until readLogLevelFile or applyParameters
        // changes it.
        Logger.setLevel(LogLevel.ERROR);
        Logger.debug(logTag, "");

        // Native methods of this class can only be bound after this load; if it throws
        // UnsatisfiedLinkError, class initialization fails and Session cannot be used at all.
        System.loadLibrary("");
        // Must follow loadLibrary because nativeSetBrandName is itself a native method.
        nativeSetBrandName(brandName);
    }

    /**
     * Receives the UID that SdkUtils.getAppUid derives from the context during initialize.
     */
    private static native void setAppUID(int uid);

    /**
     * Called from the static initializer with the brandName field.
     */
    private static native void nativeSetBrandName(String brandName);

    // Closes an existing Freeway session
    private static native void closeSession();

    /**
     * Sets the application context before binding a ServiceRegistry, then pulls four singletons
     * from Injector; the get calls come after the bind so they resolve against the registry just
     * installed.
     */
    private static void initManagers(Context ctx) {
        ContextApplication.setContext(ctx);
        Injector.bind(new ServiceRegistry(ctx));

        eligibilityManager = Injector.get(EligibilityManager.class);
        settingsStore = Injector.get(PreferenceStore.class);
        domainCacheManager = Injector.get(DomainCacheManager.class);
        statsManager = Injector.get(StatsManager.class);
    }


    /**
     * Initializes Freeway using an App Id.
     *
     * @param appId               application ID.
     * @param userId              Unique Id of the user of the app.
     * @param eligibilityListener the client implementation of the eligibility callback.
     * @param ctx                 {@link android.content.Context} app context.
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode initialize(final String appId, final String userId, final EligibilityStatusListener eligibilityListener, Context ctx) {
        // Same as the five-argument overload with a null sdkKey.
        return initialize(appId, userId, null, eligibilityListener, ctx);
    }

    // Reads a log level override from a file on external storage, if present
    private static void readLogLevelFile() {
        // Reads the first line of a file under external storage and maps it to a LogLevel,
        // defaulting to ERROR when no comparison matches. br stays null when the file is absent,
        // which skips parsing entirely.
        BufferedReader br = null;
        try {
            String path = Environment.getExternalStorageDirectory() + SdkUtils.decryptHexString("");
            File file = new File(path);
            if (file != null && file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis));
            }
            // An empty file makes readLine return null, so the equals call throws; the catch below
            // logs it and the level stays as it was.
            if (br != null) {
                String logLevelString = br.readLine();
                LogLevel logLevel = LogLevel.ERROR;
                if (logLevelString.equals("")) {
                    logLevel = LogLevel.NONE;
                } else if (logLevelString.equals("")) {
                    logLevel = LogLevel.ERROR;
                } else if (logLevelString.equals("")) {
                    logLevel = LogLevel.DEBUG;
                }
                // setLogLevel returns NONE for any non-null level, so the confirmation log runs
                // whenever a line was parsed.
                if (ErrorCode.NONE == setLogLevel(logLevel)) {
                    Log.i(logTag, logLevel + " " + SdkUtils.decryptHexString(""));
                }
            }
        } catch (Exception e) {
            // Any exception while locating, opening or reading the file is logged and the caller
            // continues.
            Logger.printStackTrace(e);
        } finally {
            // The reader, and the file stream it wraps, is closed even when parsing throws; a
            // failing close is only logged.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }
        }
    }


    /**
     * Initializes Freeway using an App Id.
     *
     * @param appId               application ID.
     * @param userId              Unique Id of the user of the app.
     * @param eligibilityListener the client implementation of the eligibility callback.
     * @param ctx                 {@link android.content.Context} app context.
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode initialize(final String appId, final String userId, final String sdkKey, final EligibilityStatusListener eligibilityListener, Context ctx) {

        // Captured first so every duration logged below, on success and on each early return,
        // counts from call entry.
        long initStartTime = System.currentTimeMillis();
        ErrorCode err = ErrorCode.NONE;

        // The file override is applied before arguments are validated, so it takes effect even
        // when this call then fails.
        readLogLevelFile();

        Logger.debugExtra(logTag, "", " " + initStartTime);
        // Only class names of the listener and context are logged, each guarded against null.
        Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""), appId, userId, sdkKey,
                eligibilityListener == null ? null : eligibilityListener.getClass().getName(),
                ctx == null ? null : ctx.getClass().getName()));

        // All three inputs are required: a non-null listener, a non-null context and a non-empty
        // appId. For example appId "" skips everything below and returns INVALID_ARGUMENT from the
        // else branch.
        if (null != eligibilityListener && null != ctx && !TextUtils.isEmpty(appId)) {
            // Managers and the WebView setup run once per process; initialized is set even if this
            // call then returns early for an old OS or no connectivity.
            if (!initialized) {
                initManagers(ctx);
                enableWebChromeClient(ctx);
                initialized = true;
            }

            // Devices below JELLY_BEAN get UNSUPPORTED_OS_VERSION; this check comes after manager
            // setup, so the managers exist even on such devices.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                long endTime = System.currentTimeMillis();
                Logger.errorExtra(logTag, "", " " + endTime);
                Logger.errorExtra(logTag, "", SdkUtils.formatDuration(endTime - initStartTime));

                Logger.errorExtra(logTag, "", String.format(SdkUtils.decryptHexString(""),
                        appId, userId, sdkKey,
                        eligibilityListener == null ? null : eligibilityListener.getClass().getName(),
                        ctx == null ? null : ctx.getClass().getName(), ErrorCode.INVALID_ARGUMENT));
                return ErrorCode.UNSUPPORTED_OS_VERSION;
            }

            // Stored only once the OS check passes.
            appContext = ctx;

            long beginTime = System.currentTimeMillis();
            // An offline device returns DEVICE_OFFLINE before SdkState changes, so a later
            // initialize starts from the same state.
            if (!ConnectivityUtil.isConnected()) {
                long endTime = System.currentTimeMillis();
                Logger.debugExtra(logTag, "", " " + endTime);
                Logger.errorExtra(logTag, "", ErrorCode.DEVICE_OFFLINE.toString());
                Logger.debugExtra(logTag, "", SdkUtils.formatDuration(endTime - initStartTime));

                Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""), appId, userId, sdkKey,
                        eligibilityListener == null ? null : eligibilityListener.getClass().getName(),
                        ctx == null ? null : ctx.getClass().getName(), ErrorCode.DEVICE_OFFLINE));
                return ErrorCode.DEVICE_OFFLINE;
            }

            // Applies an endpoint set through applyParameters: if the stored API endpoint differs,
            // ignoring case, from the generic host, every stored preference is cleared and the new
            // host is stored. When they already match the flag stays true, so the comparison
            // repeats on the next initialize. settingsStore is non-null here because initManagers
            // ran above.
            if (endpointChanged) {
                String base = settingsStore.getString(PreferenceStore.PreferenceKey.API_SERVER_ENDPOINT);
                if (!ApiUrls.getHostForType(CarrierFilter.CarrierType.GENERIC).equalsIgnoreCase(base)) {
                    settingsStore.clearAll();
                    endpointChanged = false;
                    settingsStore.setString(PreferenceStore.PreferenceKey.API_SERVER_ENDPOINT, ApiUrls.getHostForType(CarrierFilter.CarrierType.GENERIC));
                }
            }
            // This duration, counted from beginTime, covers only the connectivity check and the
            // endpoint step.
            long endTime = System.currentTimeMillis();
            Logger.debugExtra(logTag, "", SdkUtils.formatDuration(endTime - beginTime));

            // SdkState decides whether initialization is allowed now; any other code skips the
            // start and is returned after the summary log.
            err = SdkState.checkState(SdkState.StateOp.INITIALIZE);
            if (err == ErrorCode.NONE) {
                // State moves to INITIALIZING before the initializer is launched, so calls checked
                // against SdkState while it runs see that state.
                SdkState.setState(SdkState.SdkStateValue.INITIALIZING);

                // The native layer receives the OS API level and the app UID before the
                // initializer starts.
                setAndroidSdkApiLevel(android.os.Build.VERSION.SDK_INT);
                setAppUID(SdkUtils.getAppUid(ctx));

                // start returns a Future for the initialization work, which the log lines allow to
                // be null; the listener receives it through onTaskChanged.
                Future initFuture = new SdkInitializer(eligibilityListener, initStartTime, ctx).start(appId, userId, sdkKey);
                Logger.debugExtra(initLogTag, "", String.format(SdkUtils.decryptHexString(""), initFuture == null ? null : SdkUtils.decryptHexString("")));
                endTime = System.currentTimeMillis();
                Logger.debugExtra(logTag, "", " " + endTime);
                Logger.debugExtra(logTag, "", " " + (endTime - initStartTime));
                eligibilityListener.onTaskChanged(initFuture);
                Logger.debugExtra(initLogTag, "", String.format(SdkUtils.decryptHexString(""), initFuture == null ? null : SdkUtils.decryptHexString("")));
            }
            // Reached both when initialization started and when the state check refused it; err
            // carries the outcome.
            endTime = System.currentTimeMillis();
            Logger.debugExtra(logTag, "", " " + endTime);
            Logger.debugExtra(logTag, "", SdkUtils.formatDuration(endTime - initStartTime));

            Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""), appId, userId, sdkKey,
                        eligibilityListener == null ? null : eligibilityListener.getClass().getName(),
                        ctx == null ? null : ctx.getClass().getName(), err));
        } else {
            // Invalid-argument path: only logs and returns, leaving every static field untouched.
            long endTime = System.currentTimeMillis();
            Logger.debugExtra(logTag, "", " " + endTime);
            Logger.debugExtra(logTag, "", SdkUtils.formatDuration(endTime - initStartTime));
            Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""), appId, userId, sdkKey,
                    eligibilityListener == null ? null : eligibilityListener.getClass().getName(),
                    ctx == null ? null : ctx.getClass().getName(), ErrorCode.INVALID_ARGUMENT));
            err = ErrorCode.INVALID_ARGUMENT;
        }
        
        return err;
    }

    /**
     * On API 21 and later, creates a WebView and sets a WebChromeClient on it.
     */
    private static void enableWebChromeClient(Context ctx) {
        // Runs only on API 21 or later; any Throwable from creating the WebView is logged so
        // initialization continues.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The WebView is a local that is not kept; only its creation and the
                // WebChromeClient assignment happen here.
                WebView wv = new WebView(ctx);
                wv.setWebChromeClient(new WebChromeClient());
            } catch (Throwable e) {
                Logger.printStackTrace(e);
            }
        }
    }

    /**
     * Closes a Freeway session.
     *
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode close() {
        // Native teardown and stopSponsorship(false) run before the state check, so they happen on
        // every call, even when CLOSE is refused.
        Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString("")));
        long start = System.currentTimeMillis();

        closeSession();

        // Passes waitForResult false; the returned code is discarded.
        stopSponsorship(false);
        OperatorDetector.getInstance().clearEventHistory();

        // The remaining teardown runs only when SdkState allows CLOSE.
        ErrorCode err = SdkState.checkState(SdkState.StateOp.CLOSE);
        if (err == ErrorCode.NONE) {
            SessionStore.clear();
            // Manager cleanup is skipped when initManagers never ran; the manager fields are not
            // cleared, so the next initialize reuses them.
            if (null != eligibilityManager) {
                eligibilityManager.closeWithStatus(null);
                domainCacheManager.stop();
                eligibilityManager.resetForceEligible();
                statsManager.setActive(true);
            }
            SdkState.setState(SdkState.SdkStateValue.UNIITIALIZED);

            Logger.debug(logTag, "");
        }

        // Duration covers native close, the stop and the state-gated cleanup.
        long end = System.currentTimeMillis();
        Logger.debugExtra(logTag, "", SdkUtils.formatDuration(end - start));
        Logger.debugExtra(logTag, "", "" + String.format(SdkUtils.decryptHexString(""), err));

        return err;
    }

    /**
     * Start a sponsored session.
     *
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode startSponsorship() {
        Logger.debugExtra(logTag, "", "" + String.format(SdkUtils.decryptHexString("")));
        // The public start never forces, so both the state check and the state update apply.
        ErrorCode err = startSponsorshipInternal(false);
        Logger.debugExtra(logTag, "", "" + String.format(SdkUtils.decryptHexString(""), err));
        return err;
    }

    /**
     * Start a sponsored session.
     *
     * @param force run even if the state check fails, and skip the state update.
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    protected static ErrorCode startSponsorshipInternal(boolean force) {
        // With force true the eligibility manager is asked to start even if SdkState refuses, and
        // on success neither the state update nor the session-state post happens. For example a
        // refused check with force true returns whatever startSponsoredSession returns and leaves
        // SdkState unchanged.
        long start = System.currentTimeMillis();
        ErrorCode err = SdkState.checkState(SdkState.StateOp.START_SPONSORSHIP);
        if (err == ErrorCode.NONE || force) {
            err = eligibilityManager.startSponsoredSession();
            if (err == ErrorCode.NONE && !force) {
                // On an unforced success the state advances to START_SPONSORSHIP and the START
                // session state is posted, subject to the policy in startEligibilityCheck.
                SdkState.setState(SdkState.SdkStateValue.START_SPONSORSHIP);
                startEligibilityCheck(EligibilityManager.SessionState.START);
                Logger.debug(logTag, "");
            }
        }
        long end = System.currentTimeMillis();
        Logger.debugExtra(logTag, "", SdkUtils.formatDuration(end - start));
        return err;
    }

    /**
     * Stop a sponsored session.
     *
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode stopSponsorship(boolean waitForResult) {
        Logger.debugExtra(logTag, "", "" + String.format(SdkUtils.decryptHexString(""), waitForResult));
        // The public stop never forces; waitForResult is passed through to the eligibility
        // manager.
        ErrorCode err = stopSponsorshipInternal(waitForResult, false);
        Logger.debugExtra(logTag, "", "" + String.format(SdkUtils.decryptHexString(""), waitForResult, err));
        return err;

    }

    /**
     * Stop a sponsored session.
     *
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    protected static ErrorCode stopSponsorshipInternal(boolean waitForResult, boolean force) {
        // Mirrors startSponsorshipInternal, except that force is also handed to
        // stopSponsoredSession along with waitForResult.
        long start = System.currentTimeMillis();
        ErrorCode err = SdkState.checkState(SdkState.StateOp.STOP_SPONSORSHIP);
        if (err == ErrorCode.NONE || force) {
            err = eligibilityManager.stopSponsoredSession(waitForResult, force);
            if ((err == ErrorCode.NONE) && !force) {
                // Only an unforced success advances SdkState to STOP_SPONSORSHIP and posts the
                // STOP session state.
                SdkState.setState(SdkState.SdkStateValue.STOP_SPONSORSHIP);
                startEligibilityCheck(EligibilityManager.SessionState.STOP);
                Logger.debug(logTag, "");
            }
        }
        long end = System.currentTimeMillis();
        Logger.debugExtra(logTag, "", SdkUtils.formatDuration(end - start));
        return err;
    }


    /**
     * Returns the end user's eligibility status.
     *
     * @return SponsorshipStatus enum {@link com.meltario.freewaysdk.android.SponsorshipStatus}.
     */
    public static SponsorshipStatus getEligibility() {
        Logger.debugExtra(logTag, "", "" + String.format(SdkUtils.decryptHexString("")));
        long start = System.currentTimeMillis();
        // Falls back to INELIGIBLE_UNKNOWN before initialization; if the manager itself returns
        // null, null is returned.
        SponsorshipStatus status = SponsorshipStatus.INELIGIBLE_UNKNOWN;
        if (eligibilityManager != null) {
            status = eligibilityManager.getEligibilityStatus();
            if (status != null) {
                Logger.debugExtra(logTag, "", status.toString());
            }
        }

        long end = System.currentTimeMillis();
        Logger.debugExtra(logTag, "", SdkUtils.formatDuration(end - start));
        Logger.debugExtra(logTag, "", "" + String.format(SdkUtils.decryptHexString(""), status));
        return status;
    }

    /**
     * Resets the end user's eligibility when the carrier list changed or when forced.
     *
     * @param carrierList string list of carrier codes
     * @param force       whether to reset even if the carrier list is unchanged
     */
    public static void refreshEligibility(String carrierList, boolean force) {
        // setCarrierList is the left operand, so the list is stored on every call, even when force
        // is true; its result tells whether the list changed. A change or force restarts
        // eligibility only when SdkState is ready and the manager exists.
        if (CarrierFilter.setCarrierList(carrierList) || force) {

            if (SdkState.isReady() && null != eligibilityManager) {
                eligibilityManager.resetAndRestartEligibility();
            }
        }
    }

    /**
     * Sets the User ID.
     *
     * @param userId unique user ID
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode setUserId(String userId) {
        // Accepted only in states where SdkState allows INITIALIZE; the ID is then saved to
        // SessionStore, otherwise the state error is returned and nothing is saved.
        ErrorCode err = SdkState.checkState(SdkState.StateOp.INITIALIZE);
        if (err == ErrorCode.NONE) {
            SessionStore.saveSession(userId);
        }
        Logger.debugExtra(logTag, "", "" + err + "" + userId);
        return err;
    }


    /**
     * Passes the given ID to the eligibility manager.
     *
     * @param domain the value to be set
     */
    public static void setAppId(final String domain) {
        // Ignored before initialization and for null or empty input; the value is handed to the
        // manager's setUserId as the name stands.
        if (null != eligibilityManager && !TextUtils.isEmpty(domain)) {
            eligibilityManager.setUserId(domain);
        }
    }

    /**
     * Registers an eligibility listener.
     *
     * @param listener the EligibilityListener.
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode registerListener(final SponsorshipStatusListener listener) {
        Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""), listener == null ? null : listener.getClass().getName()));
        long start = System.currentTimeMillis();
        // A null listener yields INVALID_ARGUMENT; any state refusal is reported as INVALID_STATE
        // whatever code checkState gave.
        ErrorCode err = ErrorCode.INVALID_ARGUMENT;
        if (null != listener) {
            err = SdkState.checkState(SdkState.StateOp.REGISTER);
            if (err == ErrorCode.NONE) {
                Logger.debugExtra(logTag, "", listener.getClass().getName());
                eligibilityManager.setEligibilityListener(listener);
            } else {
                err = ErrorCode.INVALID_STATE;
            }
        }

        long end = System.currentTimeMillis();
        Logger.debugExtra(logTag, "", SdkUtils.formatDuration(end - start));
        Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""), (listener != null) ? listener.getClass().getName() : null, err));
        return err;
    }

    /**
     * Apply various name-value pair configuration flags.
     *
     * @param parameters the list of string Name-Value pair parameters.
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    public static ErrorCode applyParameters(ArrayList<BasicNameValuePair> parameters) {
        // Arrays.asList wraps the whole list as a single element, so it prints as a nested list in
        // the log.
        Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""), (parameters == null) ? null : Arrays.asList(parameters)));

        // A null list returns INVALID_ARGUMENT at once. Otherwise each pair is matched by name
        // against strings from decryptHexString; most branches assign result, so the returned code
        // reflects the last pair that set it, not the first failure. For example an unknown name
        // followed by an accepted generic-host pair returns NONE.
        ErrorCode result = parameters == null ? ErrorCode.INVALID_ARGUMENT : ErrorCode.NONE;
        if (result == ErrorCode.NONE) {
            long start = System.currentTimeMillis();
            for (BasicNameValuePair nameValuePair : parameters) {
                // A null pair stops the loop with INVALID_ARGUMENT; pairs after it are not
                // applied, while pairs before it keep their effects.
                if (null == nameValuePair) {
                    result = ErrorCode.INVALID_ARGUMENT;
                    break;
                }
                String param = nameValuePair.getName();
                if (!TextUtils.isEmpty(param)) {

                    // Log-level key: the value is upper-cased with the English locale, so matching
                    // ignores case and does not vary with the device locale. An unknown value
                    // reports INVALID_ARGUMENT yet still applies ERROR, since logLevel starts at
                    // ERROR and setLogLevel runs on both paths. A matching value leaves result as
                    // it was.
                    if (param.equals(SdkUtils.decryptHexString(""))) {
                        String strLogLevel = nameValuePair.getValue();
                        if (!TextUtils.isEmpty(strLogLevel)) {
                            strLogLevel = strLogLevel.toUpperCase(Locale.ENGLISH);
                            LogLevel logLevel = LogLevel.ERROR;
                            if (strLogLevel.equals(SdkUtils.decryptHexString(""))) {
                                logLevel = LogLevel.NONE;
                            } else if (strLogLevel.equals(SdkUtils.decryptHexString(""))) {
                                logLevel = LogLevel.ERROR;
                            } else if (strLogLevel.equals(SdkUtils.decryptHexString(""))) {
                                logLevel = LogLevel.DEBUG;
                            } else {
                                result = ErrorCode.INVALID_ARGUMENT;
                                Logger.errorExtra(logTag, "", strLogLevel);
                            }
                            setLogLevel(logLevel);
                        } else {
                            // An empty value changes nothing but reports INVALID_ARGUMENT.
                            Logger.errorExtra(logTag, "", strLogLevel);
                            result = ErrorCode.INVALID_ARGUMENT;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Force-eligible key: needs the FORCE_ELIGIBLE state and a non-null
                        // settingsStore, which exists only after initManagers; either failing, or
                        // a missing manager, gives INVALID_STATE. Boolean.parseBoolean turns
                        // anything but a case-insensitive "true", including null, into false.
                        String sponsored = nameValuePair.getValue();
                        boolean flag = Boolean.parseBoolean(sponsored);
                        result = SdkState.checkState(SdkState.StateOp.FORCE_ELIGIBLE);
                        if (result == ErrorCode.NONE && settingsStore != null) {
                            if (eligibilityManager != null) {
                                eligibilityManager.setForceEligible(flag);
                            } else {
                                result = ErrorCode.INVALID_STATE;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }

                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Generic-host key, allowed only where SdkState permits INITIALIZE. It
                        // sets endpointChanged so the next initialize compares this host with the
                        // stored endpoint and clears preferences if they differ.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                // Normalizes the value: lower-cases it, applies the replace, and
                                // when indexOf finds its search string keeps only the text
                                // starting three characters past that position, then trims. The
                                // same steps repeat in the other host and IP branches below; a
                                // null or empty value skips them and is passed on as is.
                                String base = baseUrl.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                baseUrl = base;
                            }
                            ApiUrls.setGenericHost(baseUrl);
                            endpointChanged = true;
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Network-monitoring key under the FORCE_ROAMING state check: enabling
                        // needs a metered connection as reported by ConnectivityUtil, while
                        // disabling only needs the manager. For example value "true" on an
                        // unmetered connection reports INVALID_STATE and changes nothing.
                        String strEnable = nameValuePair.getValue();
                        boolean enable = Boolean.parseBoolean(strEnable);
                        result = SdkState.checkState(SdkState.StateOp.FORCE_ROAMING);
                        if (result == ErrorCode.NONE) {
                            boolean bConnected = ConnectivityUtil.getConnectionState(appContext).isMetered();
                            if (eligibilityManager != null && (bConnected || !enable)) {
                                eligibilityManager.setNetworkMonitoring(enable);
                            } else {
                                Logger.errorExtra(logTag, "", param);
                                result = ErrorCode.INVALID_STATE;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Sets debugFlag and passes it to setSponsorshipEnabled; before
                        // initialization only the flag is stored.
                        String domain = nameValuePair.getValue();
                        boolean flag = Boolean.parseBoolean(domain);
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            Session.debugFlag = flag;
                            if (eligibilityManager != null) {
                                eligibilityManager.setSponsorshipEnabled(debugFlag);
                            }
                        } else {
                            result = ErrorCode.INVALID_STATE;
                            Logger.errorExtra(logTag, "", param);
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Sets roamingFlag and passes it to setDataCollectionEnabled; before
                        // initialization only the flag is stored.
                        String domain = nameValuePair.getValue();
                        boolean flag = Boolean.parseBoolean(domain);
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            Session.roamingFlag = flag;
                            if (eligibilityManager != null) {
                                eligibilityManager.setDataCollectionEnabled(Session.roamingFlag);
                            }
                        } else {
                            result = ErrorCode.INVALID_STATE;
                            Logger.errorExtra(logTag, "", param);
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Base-URL key: same state check and normalization as the generic-host
                        // branch, but endpointChanged is not set, so no stored preferences are
                        // cleared later.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                String base = baseUrl.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                baseUrl = base;
                            }
                            ApiUrls.setBaseUrl(baseUrl);
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Connector-host key, normalized the same way and passed to
                        // ApiUrls.setConnectorHost.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                String base = baseUrl.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                baseUrl = base;
                            }
                            ApiUrls.setConnectorHost(baseUrl);
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // One more normalized host key, passed to its own ApiUrls setter with the
                        // same state rule.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                String base = baseUrl.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                baseUrl = base;
                            }
                            ApiUrls.setAttHost(baseUrl);
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Endpoint key: passed to SdkSettings without normalization; an empty
                        // value reports INVALID_ARGUMENT and leaves the setting as it was.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                SdkSettings.setEndpoint(baseUrl);
                            } else {
                                result = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Account-ID key: same rules as the endpoint key, with an empty value
                        // rejected.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String strBase = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strBase)) {
                                SdkSettings.setAccountId(strBase);
                            } else {
                                result = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Domain key: any value, empty or null included, is passed through once
                        // the state check passes.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            SdkSettings.setDomain(nameValuePair.getValue());
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Host key with false as the second argument; a twin branch below passes
                        // true, and the port, IP and local-port keys follow the same false and
                        // true pairing.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                String base = baseUrl.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                baseUrl = base;
                            }
                            SdkSettings.setHost(baseUrl, false);
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }

                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Port key: the value must parse as a decimal int, so "8080" works while
                        // "80a" reports INVALID_ARGUMENT; no range is checked here.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String strBase = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strBase)) {
                                try {
                                    SdkSettings.setPort(Integer.parseInt(strBase), false);
                                } catch (NumberFormatException e) {
                                    result = ErrorCode.INVALID_ARGUMENT;
                                }
                            } else {
                                Logger.errorExtra(logTag, "", param);
                                result = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Host key for the true variant, normalized like the others.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                String base = baseUrl.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                baseUrl = base;
                            }
                            SdkSettings.setHost(baseUrl, true);
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }

                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Port for the true variant, with the same parse rules as the false
                        // variant.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String strBase = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strBase)) {
                                try {
                                    SdkSettings.setPort(Integer.parseInt(strBase), true);
                                } catch (NumberFormatException e) {
                                    result = ErrorCode.INVALID_ARGUMENT;
                                }
                            } else {
                                Logger.errorExtra(logTag, "", param);
                                result = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // IP key, false variant: the same normalization as the host keys is
                        // applied to the address text.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String ipAddress = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(ipAddress)) {
                                String base = ipAddress.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                ipAddress = base;
                            }
                            SdkSettings.setIpAddress(ipAddress, false);
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }

                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Local-port key, false variant, parsed like the port keys.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String strBase = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strBase)) {
                                try {
                                    SdkSettings.setLocalPort(Integer.parseInt(strBase), false);
                                } catch (NumberFormatException e) {
                                    result = ErrorCode.INVALID_ARGUMENT;
                                }
                            } else {
                                Logger.errorExtra(logTag, "", param);
                                result = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // IP key, true variant, normalized the same way.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String ipAddress = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(ipAddress)) {
                                String base = ipAddress.toLowerCase().replace("", "");
                                int pos = base.indexOf("");
                                if (-1 != pos) {
                                    base = base.substring(pos + 3);
                                }
                                if (!TextUtils.isEmpty(base)) {
                                    base = base.trim();
                                }
                                ipAddress = base;
                            }
                            SdkSettings.setIpAddress(ipAddress, true);
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Local-port key, true variant.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String strBase = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strBase)) {
                                try {
                                    SdkSettings.setLocalPort(Integer.parseInt(strBase), true);
                                } catch (NumberFormatException e) {
                                    result = ErrorCode.INVALID_ARGUMENT;
                                }
                            } else {
                                Logger.errorExtra(logTag, "", param);
                                result = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Carrier-simulation key, run without a state check. A non-numeric value
                        // becomes -1, and since ordinals are never negative, -1 fails the lower
                        // bound and reports INVALID_ARGUMENT. The range test uses the ordinals of
                        // NONE and TMOBILE as bounds, and the switch maps 0 to 3 onto CarrierType
                        // values.
                        int carrier;
                        try {
                            carrier = Integer.parseInt(nameValuePair.getValue());
                        } catch (NumberFormatException e) {
                            carrier = -1;
                        }
                        // The previous carrier is read first so connection stats refresh only when
                        // the choice actually changes and SdkState allows SIMULATION; on success
                        // result is left as it was.
                        SdkUtils.CarrierType sessionCarrier = SdkUtils.getCarrier();
                        if (carrier > SdkUtils.CarrierType.NONE.ordinal() - 1 && carrier <= SdkUtils.CarrierType.TMOBILE.ordinal()) {
                            switch (carrier) {
                                case 0:
                                    SdkUtils.setCarrier(SdkUtils.CarrierType.NONE);
                                    break;
                                case 1:
                                    SdkUtils.setCarrier(SdkUtils.CarrierType.ATT);
                                    break;
                                case 2:
                                    SdkUtils.setCarrier(SdkUtils.CarrierType.ORANGE);
                                    break;
                                case 3:
                                    SdkUtils.setCarrier(SdkUtils.CarrierType.TMOBILE);
                                    break;
                                default:
                                    SdkUtils.setCarrier(SdkUtils.CarrierType.NONE);
                                    break;
                            }
                            if ((SdkState.checkState(SdkState.StateOp.SIMULATION) == ErrorCode.NONE) && null != eligibilityManager && sessionCarrier != SdkUtils.getCarrier()) {
                                eligibilityManager.refreshConnectionStats();
                            }
                        } else {
                            result = ErrorCode.INVALID_ARGUMENT;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // App-level-ID key: an empty value leaves the setting unchanged and still
                        // succeeds; unlike sibling keys, a refused state check reports
                        // INVALID_ARGUMENT.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String strUseAppLevelId = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strUseAppLevelId)) {
                                SdkSettings.setUseAppLevelId(Boolean.parseBoolean(strUseAppLevelId));
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_ARGUMENT;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // recognized parameter without any effect
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Connect-timeout key with no state check; Integer.parseInt throws
                        // NumberFormatException on null or non-numeric input, which becomes
                        // INVALID_ARGUMENT, and success leaves result unchanged.
                        try {
                            SdkSettings.setConnectTimeout(Integer.parseInt(nameValuePair.getValue()));
                        } catch (NumberFormatException e) {
                            result = ErrorCode.INVALID_ARGUMENT;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Read-timeout key, with the same rules as the connect timeout.
                        try {
                            SdkSettings.setReadTimeout(Integer.parseInt(nameValuePair.getValue()));
                        } catch (NumberFormatException e) {
                            result = ErrorCode.INVALID_ARGUMENT;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // App-ID key: stored with no state check or validation, and result is not
                        // touched.
                        SdkSettings.setAppId(nameValuePair.getValue());
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Sponsorship-enabled key: writes the sponsorshipEnabled field; an empty
                        // value reports INVALID_ARGUMENT and a refused state check INVALID_STATE.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String strEnabled = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strEnabled)) {
                                Session.sponsorshipEnabled = Boolean.parseBoolean(strEnabled);
                            } else {
                                Logger.errorExtra(logTag, "", param);
                                result = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            result = ErrorCode.INVALID_STATE;
                        }

                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Verifier-restart key: acts only when SdkState is ready, the manager
                        // exists and the value parses to true; every other case is ignored and
                        // result is left alone.
                        if (SdkState.isReady() && eligibilityManager != null) {
                            String strDebug = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(strDebug)) {
                                boolean bDoRefresh = Boolean.parseBoolean(strDebug);
                                if (bDoRefresh) {
                                    eligibilityManager.restartVerifier();
                                }
                            }
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // User-state key: a refused USER_STATE check returns the code checkState
                        // gave rather than INVALID_STATE.
                        String strState = nameValuePair.getValue();
                        boolean bActiveState = Boolean.parseBoolean(strState);
                        result = SdkState.checkState(SdkState.StateOp.USER_STATE);
                        if (result == ErrorCode.NONE ) {
                            if (eligibilityManager != null) {
                                eligibilityManager.postEventWithLog(bActiveState);
                                result = ErrorCode.NONE;
                            } else {
                                result = ErrorCode.INVALID_STATE;
                            }
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // App-data-sponsored key: sent straight to native code with no state check
                        // and counted as success.
                        String strSponsored = nameValuePair.getValue();
                        boolean bSponsored = Boolean.parseBoolean(strSponsored);
                        nativeSetIsAppDataSponsored(bSponsored);
                        result = ErrorCode.NONE;
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Secondary-host key, false variant: not normalized, and an empty value is
                        // ignored without error.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                SdkSettings.setSecondaryHost(baseUrl, false);
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else if (param.equals(SdkUtils.decryptHexString(""))) {
                        // Secondary-host key, true variant, with the same rules.
                        result = SdkState.checkState(SdkState.StateOp.INITIALIZE);
                        if (result == ErrorCode.NONE) {
                            String baseUrl = nameValuePair.getValue();
                            if (!TextUtils.isEmpty(baseUrl)) {
                                SdkSettings.setSecondaryHost(baseUrl, true);
                            }
                        } else {
                            Logger.errorExtra(logTag, "", param);
                            result = ErrorCode.INVALID_STATE;
                        }
                    } else {
                        // Unknown names report INVALID_ARGUMENT and the loop moves on to the next
                        // pair.
                        Logger.errorExtra(logTag, "", param);
                        result = ErrorCode.INVALID_ARGUMENT;
                    }
                } else {
                    // A null or empty name is rejected the same way without stopping the loop.
                    Logger.errorExtra(logTag, "", param);
                    result = ErrorCode.INVALID_ARGUMENT;
                }
            }

            long end = System.currentTimeMillis();
            // Summary logs run only when a list was given; the null-list path below logs its own
            // line.
            Logger.debugExtra(logTag, "", result.toString());
            Logger.debugExtra(logTag, "", SdkUtils.formatDuration(end - start));
            Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""),
                    parameters == null ? null : Arrays.asList(parameters), result));
        } else {
            Logger.debugExtra(logTag, "", String.format(SdkUtils.decryptHexString(""),
                    parameters == null ? null : Arrays.asList(parameters), result));
        }

        return result;
    }

    /**
     * Sets the internal log level from the client.
     *
     * @param lvl the log level.
     * @return ErrorCode enum {@link com.meltario.freewaysdk.android.ErrorCode}.
     */
    private static ErrorCode setLogLevel(LogLevel lvl) {
        // Only a null level is refused. Both the Java logger and native code are updated; the
        // native side receives the enum ordinal, so reordering LogLevel changes what native code
        // sees.
        ErrorCode err = ErrorCode.NONE;
        if (null != lvl) {
            Logger.setLevel(lvl);
            nativeSetLogLevel(lvl.ordinal());
            Log.i(logTag, lvl + " " + SdkUtils.decryptHexString(""));
        } else {
            err = ErrorCode.INVALID_ARGUMENT;
        }
        return err;
    }

    /**
     * Takes the LogLevel ordinal passed by setLogLevel.
     */
    private static native void nativeSetLogLevel(int level);

    /**
     * Set from one applyParameters key.
     */
    private static native void nativeSetIsAppDataSponsored(boolean sponsored);

    /**
     * Receives Build.VERSION.SDK_INT during initialize.
     */
    private native static void setAndroidSdkApiLevel(int osLevel);

    /**
     * Posts the session state to the eligibility manager when the SDK mode and the stored environment allow it.
     *
     * @param sessionState whether the session is being started or stopped.
     */
    private static void startEligibilityCheck(EligibilityManager.SessionState sessionState) {
        // Reads the stored environment mode and lets the SdkMode policy decide: SANDBOX posts only
        // when the mode is non-empty and equals a fixed string, PRODUCTION only when it is
        // non-empty and differs from one, NEVER blocks and ALWAYS posts. An empty mode blocks
        // posting under both SANDBOX and PRODUCTION.
        String env = settingsStore.getString(PreferenceStore.PreferenceKey.ENVIRONMENT_MODE);

        boolean allowUpdate = true;
        SdkSettings.SdkMode policy = SdkSettings.getPolicy();
        switch (policy) {
            case SANDBOX:
                if (TextUtils.isEmpty(env) || !env.toUpperCase(Locale.ENGLISH).equals(SdkUtils.decryptHexString(""))) {
                    allowUpdate = false;
                }
                break;
            case PRODUCTION:
                if (TextUtils.isEmpty(env) || env.toUpperCase(Locale.ENGLISH).equals(SdkUtils.decryptHexString(""))) {
                    allowUpdate = false;
                }
                break;
            case NEVER:
                allowUpdate = false;
                break;
            case ALWAYS:
                break;
            // Any policy value without its own case blocks the update.
            default:
                allowUpdate = false;
                break;
        }

        if (allowUpdate) {
            // Reached only from unforced start and stop successes, after SdkState has been
            // advanced.
            eligibilityManager.postSessionState(sessionState);
        }
    }

    /**
     * Delegates to the OperatorDetector singleton rather than any field of Session.
     */
    public static void addStateListener(final OperatorInfoCallback listener) {
        OperatorDetector.getInstance().setOperatorCallback(listener);
    }

    /**
     * Removal goes through the same singleton and takes the listener to remove.
     */
    public static void removeStateListener(final OperatorInfoCallback listener) {
        OperatorDetector.getInstance().clearOperatorCallback(listener);
    }

    /**
     * Registers with the NetworkInfoReporter singleton rather than any field of Session.
     */
    public static void addCallback (final NetworkInfoListener listener) {
        NetworkInfoReporter.getInstance().setListener(listener);
    }

    /**
     * Removal goes through the same singleton and takes the listener to remove.
     */
    public static void removeCallback(final NetworkInfoListener listener) {
        NetworkInfoReporter.getInstance().clearListener(listener);
    }

    /**
     * A static call on EligibilityManager, so it needs no manager instance from initManagers.
     */
    public static void setAllowedHosts(Set<String> allowedHosts) {
        EligibilityManager.setDirectDomains(allowedHosts);
    }
}
