/*
 * Connects the app to the sponsorship Session SDK and the VPN facade, and keeps the result of each
 * eligibility check in PreferenceStore. The Injector calls start3 first to fetch the shared
 * dependencies. After that, initializeSdk checks the cached operator, sends identity and
 * connection parameters to the Session, registers this object for every callback, and starts
 * initialization. SdkInitCallback then decides whether the SDK counts as initialized. Later
 * callbacks drive the state: onSponsorshipStatus maps each SDK status to the local
 * SponsorshipStatus, saves eligibility and notifies listeners, and onOperatorDetected stores the
 * operator and picks between a metadata fetch and a catalog refresh. stopSdk undoes the
 * registration and clears the stored state.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.ConnectivityUtil.ConnectionState;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.CarrierInfo.Carrier;
import com.meltario.freeway.android.ConfigParams.ParamKey;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.freeway.android.catalog.StatsCollector;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.events.TrackingOptions.Provider;
import com.meltario.freeway.android.util.StepListener;
import com.meltario.freeway.android.util.StepListener.Step;
import com.meltario.freeway.android.util.FreewayTypes.GatewayEndpoint;
import com.meltario.freewaysdk.android.EligibilityStatusListener;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.NetworkInfoListener;
import com.meltario.freewaysdk.android.OperatorDetector.ConnectorKey;
import com.meltario.freewaysdk.android.OperatorInfoCallback;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.freewaysdk.android.Session;
import com.meltario.vpn.VpnStatusListener;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FreewaySDKManager class is the main connecting class which connects freeway sdk with
 * freeway-android-lib.<br>
 * This class is responsible for initializing the freeway sdk and starting the eligibility
 * checking thread.<br>
 * This has all the apis which are needed to connect with freeway sdk, Verizon sdk and
 * StatsCollector<br>
 * This class is initialized through {@link Injector}
 */

public class FreewaySdkManager implements Injector.Component, NetworkInfoListener, OperatorInfoCallback, com.meltario.freewaysdk.android.SponsorshipStatusListener, VpnStatusListener {

    /**
     * Read from preferences in start3. initializeSdk then replaces it with null whenever no auth
     * token is stored, and Session.initialize receives that value.
     */
    private static String userId = null;
    private static final String TAG = LogTags.formatMessage(
            LogTags.LogModule.SPON_LIB, "FreewaySDKManager");
    private static final String[] EMPTY_ARRAY = new String[0];
    /**
     * initializeSdk sets this to Integer.MIN_VALUE, so the first onOperatorDetected call after
     * init treats any real id as a change. saveOperatorId keeps it current.
     */
    private int operatorId;
    /**
     * Only SdkInitCallback sets this to true, and only when initialization returns ErrorCode.NONE.
     * stopSdk clears it. It gates onSponsorshipStatus, startEligibilityThread and the session
     * state sent by resolveSessionStatus.
     */
    private boolean sdkInitialized;
    /**
     * Holds the last code received by onStatusCode, and stays -1 until that callback first runs.
     */
    private int verizonStatusCode = -1;
    private PreferenceStore preferences;
    /**
     * Set when initialization reports an invalid access token. retryAfterTokenInvalid clears it
     * before reconnecting, so each flag leads to at most one reconnect.
     */
    private boolean pendingTokenRefresh = false;
    /**
     * Set at init start. Whichever of onOperatorDetected or SdkInitCallback sees it non-zero first
     * logs the elapsed time and resets it to 0, so each init is timed only once.
     */
    private long initStartTime = 0L; // milliseconds
    /**
     * Local view of sponsorship, written by the SDK callbacks. updateOperatorEligibility turns it
     * into the stored IS_ELIGIBILE flag.
     */
    private SponsorshipStatus sponsorshipStatus = SponsorshipStatus.NON_SPONSORED;
    private SponsorshipStatus lastSponsorshipStatus = null;
    private CatalogManager sponsorManager;
    private ConfigParams campaignIds;
    private SessionStateManager eligibilityChecker;
    private MetricsTracker analyticsTracker;
    private boolean isAppSponsored;
    private final String mccKey = "mcc";
    private final String mncKey = "mnc";
    /**
     * Kept here so pushDirectDomains can send the same host set again, both during initializeSdk
     * and after setDirectDomains replaces it.
     */
    private Set<String> directDomains = new HashSet<>();
    final Context context;
    /**
     * When false, requestMetadata does not load anything and only records that a metadata fetch is
     * owed. resumeMetadataCheck turns it back on and runs the load.
     */
    private boolean checkForOffers = true;
    /**
     * Starts true, so the first resumeMetadataCheck fetches metadata. loadOffersOrConfig clears it
     * on every load.
     */
    private boolean needsMetadataUpdate = true;
    /**
     * Passes the raw SDK status to every registered listener. statusListener is different: it is a
     * single listener that receives the mapped local status.
     */
    private final ListenerRegistry<com.meltario.freewaysdk.android.SponsorshipStatusListener, com.meltario.freewaysdk.android.SponsorshipStatus> statusNotifier;
    private SponsorshipStatusListener statusListener;
    private StepListener progressListener;

    /**
     * Only the context and the notifier are set here. Preferences and the other dependencies
     * arrive in start3, which must run before any method that reads preferences.
     */
    public FreewaySdkManager(Context context) {
        this.context = context;
        this.statusNotifier = new ResultDispatcher(this);
    }

    public void setCheckForOffers(boolean checkForOffers) {
        this.checkForOffers = checkForOffers;
    }

    public void setStatusListener(SponsorshipStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void clearStatusListener() {
        this.statusListener = null;
    }

    /**
     * Persisting IS_ELIGIBILE as false makes isEligibleForSponsorship return false until a later
     * status update stores true again.
     */
    public void resetEligibility() {
        FileLogger.logInfo(TAG, "resetEligibility because cached operator is not same");
        this.sponsorshipStatus = SponsorshipStatus.NON_SPONSORED;
        this.preferences.putBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILE, false, true);

    }

    public void setProgressListener(StepListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The listener is cleared only if it is the same instance, so a stale caller cannot remove a
     * listener set after it.
     */
    public void removeProgressListener(StepListener progressListener) {
        if (this.progressListener == progressListener) {
            this.progressListener = null;
        }
    }

    /**
     * Same as the two-argument form, with the progress step reported.
     */
    public void initializeSdk(EligibilityStatusListener listener) {
        this.initializeSdk(listener, true);
    }

    /**
     * The order matters: the cached operator is checked, identity and parameters are sent,
     * listeners are registered, and only then is Session.initialize called. The SDK therefore
     * starts with current settings and its callbacks reach this object.
     */
    public void initializeSdk(EligibilityStatusListener listener, boolean notifyProgress) {
        FileLogger.logInfo(TAG, "initializeSDK api call");
        // Integer.MIN_VALUE, a starting value that forces the next onOperatorDetected to treat its
        // id as new.
        this.operatorId = -2147483648;
        this.initStartTime = System.currentTimeMillis();
        AppUtils.logApiTiming(0L, this.initStartTime, "initializeSDK");
        // This is also false when the connection is not connected and metered, so in that case
        // eligibility is reset as well.
        boolean isOperatorInfoSame = this.checkOperatorInfoMatch();
        if (!isOperatorInfoSame) {
            this.resetEligibility();
        }

        if (this.progressListener != null && notifyProgress) {
            this.progressListener.onStep(Step.INITIALIZING);
        }

        // With no auth token the Session is initialized without a user id, even if a user id is
        // stored.
        userId = TextUtils.isEmpty(this.preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true)) ? null : this.preferences.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true);
        this.setSessionIdentity();
        this.openSession();
        this.pushDirectDomains();
        this.applyEligibilityLogic(false);
        // Registering before Session.initialize means every callback the Session raises from that
        // point on reaches this manager.
        Session.addStateListener(this);
        Session.addCallback(this);
        VpnFacade.registerSink(this);
        // The returned code is only logged. The outcome that counts arrives later through
        // SdkInitCallback.onStatusChanged.
        ErrorCode result = Session.initialize(FreewayConfig.getDevKey(), userId, new SdkInitCallback(listener), this.context);
        FileLogger.logInfo(TAG, "initializeSDK : " + result);
    }

    public void reloadEligibility() {
        this.applyEligibilityLogic(false);
    }

    /**
     * Does nothing when no eligibility logic string is stored. The force flag is passed to the
     * Session unchanged.
     */
    public void applyEligibilityLogic(boolean force) {
        String params = this.preferences.getString(PreferenceStore.PreferenceKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, true);
        if (params != null) {
            Session.refreshEligibility(params, force);
        }

    }

    /**
     * Sends the identity again and then forces an eligibility refresh. reloadEligibility does not
     * force it.
     */
    public void refreshSession() {
        this.setSessionIdentity();
        this.applyEligibilityLogic(true);
    }

    /**
     * The formatted phone number becomes the Session user id, and the stored app user id becomes
     * its app id.
     */
    private void setSessionIdentity() {
        String phno = AppUtils.getFormattedPhoneNumber(this.preferences);
        String workId = this.preferences.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true);
        Session.setUserId(phno);
        Session.setAppId(workId);
    }

    /**
     * Listeners are removed first, so no callback changes state while the SDK is torn down.
     * sdkInitialized is cleared before resolveSessionStatus, which makes that call send a false
     * session state with forceRefresh set.
     */
    public void stopSdk() {
        VpnFacade.unregisterSink((VpnStatusListener)this);
        Session.removeStateListener((OperatorInfoCallback)this);
        Session.removeCallback((NetworkInfoListener)this);
        this.sdkInitialized = false;
        this.resolveSessionStatus(false, false, true);
        Session.close();
        this.sponsorshipStatus = SponsorshipStatus.NON_SPONSORED;
        // Saves the NON_SPONSORED result, so IS_ELIGIBILE ends false when the connection check or
        // force-eligible path allows the write.
        this.updateOperatorEligibility();
        this.analyticsTracker.setCanUploadEvents(false);
        this.isAppSponsored = false;
        VpnFacade.unregisterAppInfo();
        // Clears the phone number and country code, so the next setSessionIdentity starts without
        // them.
        this.preferences.putString(PreferenceStore.PreferenceKey.PHONE_NUMBER, (String)null, true);
        this.preferences.putString(PreferenceStore.PreferenceKey.COUNTRY_CODE, (String)null, true);
    }

    public void addStatusListener(com.meltario.freewaysdk.android.SponsorshipStatusListener listener) {
        this.statusNotifier.addListener(listener);
    }

    public void removeStatusListener(com.meltario.freewaysdk.android.SponsorshipStatusListener listener) {
        this.statusNotifier.removeListener(listener);
    }

    /**
     * Every status is ignored until initialization has succeeded. After that, each status updates
     * the local state, is saved, is sent to both listener paths and informs the catalog.
     */
    @Override
    public void onSponsorshipStatus(com.meltario.freewaysdk.android.SponsorshipStatus status) {
        AppUtils.showToast("Status : " + status.toString(), 1, true);
        FileLogger.logInfo(TAG, "onStatusChange in FreewaySDKManager with status: " + status);
        if (this.sdkInitialized) {
            switch(status) {
                // An invalid token makes the device non-sponsored and reconnects through
                // forceLogout(false). Eligibility is saved before that call and again after the
                // switch.
                case INELIGIBLE_ACCESSTOKEN:
                    this.sponsorshipStatus = SponsorshipStatus.NON_SPONSORED;
                    this.updateOperatorEligibility();
                    this.reconnectVpn();
                    break;
                case INELIGIBLE_WWAN:
                case INELIGIBLE_UNKNOWN:
                case INELIGIBLE_DEVKEY:
                    this.sponsorshipStatus = SponsorshipStatus.NON_SPONSORED;
                    VpnFacade.disconnectVpn();
                    break;
                case INELIGIBLE_NO_NETWORK:
                    this.sponsorshipStatus = SponsorshipStatus.NO_NETWORK;
                    VpnFacade.disconnectVpn();
                    break;
                // The Wi-Fi message is shown only if the device was SPONSORED, which is why the
                // check comes before the status is overwritten.
                case INELIGIBLE_WIFI:
                    VpnFacade.disconnectVpn();
                    if (this.sponsorshipStatus == SponsorshipStatus.SPONSORED) {
                        this.showWifiSponsoredMessage();
                    }

                    this.sponsorshipStatus = SponsorshipStatus.NON_SPONSORED;
                    break;
                // Starts sponsorship only from a non-sponsored state. The status stays ELIGIBLE
                // until a SPONSORED callback arrives, so a repeated eligible status does not start
                // a second session.
                case ELIGIBLE_FOR_SPONSORSHIP:
                    if (this.sponsorshipStatus != SponsorshipStatus.SPONSORED) {
                        this.sponsorshipStatus = SponsorshipStatus.ELIGIBLE;
                        ErrorCode code = Session.startSponsorship();
                        FileLogger.logInfo(TAG, "error code from startSponsoredSession inside onStatus callback " + code.toString());
                    } else {
                        AppUtils.showToast("EFS but already sponsored ", 1, true);
                    }
                    break;
                // SPONSORED is the last case, so it needs no break. Any status not listed leaves
                // sponsorshipStatus unchanged but still runs the common steps below.
                case SPONSORED:
                    this.sponsorshipStatus = SponsorshipStatus.SPONSORED;
            }

            // These steps run for every status: save eligibility, notify the single listener
            // (which skips ELIGIBLE), then notify all raw-status listeners.
            this.updateOperatorEligibility();
            this.notifyStatusListener();
            this.statusNotifier.notifyListeners(status);
            // A negative id is passed, so saveOperatorId updates only the catalog-control operator
            // id and does not save eligible-operator info.
            if (this.sponsorshipStatus == SponsorshipStatus.NON_SPONSORED && AppUtils.isMobileDataConnected()) {
                this.saveOperatorId(-2);
            }

            this.sponsorManager.onSponsorshipChanged();
        }

    }

    /**
     * Returns true only on a connected, metered network whose current codes equal the saved ones.
     * For example, current 123/45 with saved {"mcc":"123","mnc":"45"} gives true. If either side
     * is empty or "-1", the saved info is cleared and the result is false. With no saved info, or
     * off a metered connection, the result is false and nothing changes.
     */
    public boolean checkOperatorInfoMatch() {
        boolean returnValue = false;
        ConnectionState connectionState = ConnectivityUtil.getConnectionState(this.context);
        if (connectionState == ConnectionState.CONNECTED && connectionState.isMetered()) {
            String mcc = "-1";
            String mnc = "-1";
            String[] operatorCodes = CarrierInfo.getMccMnc(this.context);
            if (operatorCodes != null && operatorCodes.length > 0) {
                mcc = operatorCodes[0];
                mnc = operatorCodes[1];
            }

            String operatorInfo = this.preferences.getString(PreferenceStore.PreferenceKey.OPERATOR_INFO, true);
            if (operatorInfo != null) {
                try {
                    JSONObject obj = new JSONObject(operatorInfo);
                    String _mcc = obj.optString("mcc");
                    String _mnc = obj.optString("mnc");
                    // One invalid code on either the current or the saved side is enough to drop
                    // the saved operator info.
                    if (TextUtils.isEmpty(mcc) || TextUtils.equals(mcc, "-1") || TextUtils.isEmpty(mnc) || TextUtils.equals(mnc, "-1") || TextUtils.isEmpty(_mcc) || TextUtils.equals(_mcc, "-1") || TextUtils.isEmpty(_mnc) || TextUtils.equals(_mnc, "-1")) {
                        FileLogger.logInfo(TAG, "reseting operatorinfo because mcc or mnc received as -1");
                        this.preferences.putString(PreferenceStore.PreferenceKey.OPERATOR_INFO, null, true);
                    } else if (TextUtils.equals(_mcc, mcc) && TextUtils.equals(_mnc, mnc)) {
                        returnValue = true;
                    }

                    FileLogger.logInfo(TAG, String.format("current mcc = %s, cureent mnc = %s, saved mcc = %s, saved mnc = %s", mcc, mnc, _mcc, _mnc));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return returnValue;
    }

    /**
     * Saves the current codes only on a connected, metered network where neither code is "-1". In
     * every other case the saved info is cleared. Unlike checkOperatorInfoMatch, this does not
     * reject empty codes.
     */
    private void saveOperatorInfo() {
        boolean shouldReset = true;
        ConnectionState connectionState = ConnectivityUtil.getConnectionState(this.context);
        if (connectionState == ConnectionState.CONNECTED && connectionState.isMetered()) {
            String mcc = "-1";
            String mnc = "-1";
            String[] operatorCodes = CarrierInfo.getMccMnc(this.context);
            if (operatorCodes != null && operatorCodes.length > 0) {
                mcc = operatorCodes[0];
                mnc = operatorCodes[1];
            }

            if (!TextUtils.equals(mcc, "-1") && !TextUtils.equals(mnc, "-1")) {
                JSONObject obj = new JSONObject();

                try {
                    obj.put("mcc", mcc);
                    obj.put("mnc", mnc);
                    // If building the JSON throws before this line, shouldReset stays true and the
                    // saved info is cleared below.
                    shouldReset = false;
                    this.preferences.putString(PreferenceStore.PreferenceKey.OPERATOR_INFO, obj.toString(), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (shouldReset) {
            FileLogger.logInfo(TAG, "reseting operatorinfo because mcc or mnc received as -1");
            this.resetOperatorInfo();
        }

    }

    private void resetOperatorInfo() {
        FileLogger.logInfo(TAG, "resetOperatorInfo=> setting operatorinfo as null");
        this.preferences.putString(PreferenceStore.PreferenceKey.OPERATOR_INFO, null, true);
    }

    public boolean wasPreviouslySponsoredOnWwan() {
        return this.preferences.getBoolean(PreferenceStore.PreferenceKey.WAS_PREVIOUSLY_SPONSORED_ON_WWAN, true);
    }

    /**
     * Shown only when NOTIFY_ON_WIFI is on and the app in the foreground belongs to an active
     * campaign.
     */
    private void showWifiSponsoredMessage() {
        if (this.preferences.getBoolean(PreferenceStore.PreferenceKey.NOTIFY_ON_WIFI, true)) {
            String packageName = AppUtils.getForegroundPackageName(this.context);
            boolean exists = this.sponsorManager.hasCampaignWithKey(packageName);
            FileLogger.logInfo(TAG, "Method=>showNonUsingSponsoredDataOnWifiMessage**********isForegroundPackageExistInActiveCampaign********** " + exists);
            if (exists) {
                String message = this.context.getString(R.string.wifi_detection_msg);
                FileLogger.logWarning(TAG, "package name" + packageName);
                // Duration 1 is Toast.LENGTH_LONG. Gravity 17 on the next line is Gravity.CENTER.
                Toast toast = Toast.makeText(this.context, message, 1);
                toast.setGravity(17, 0, 0);
                toast.show();
            }
        }

    }

    public boolean isSdkInitialized() {
        return this.sdkInitialized;
    }

    /**
     * Returns false while preferences is null, before start3 runs. In force-eligible mode the
     * answer is IS_ELIGIBILE and IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, whatever the connection.
     * Otherwise mobile data must be connected, IS_ELIGIBILE must be true, and OPERATOR_TYPE must
     * equal SPONSORED, ignoring case.
     */
    public boolean isEligibleForSponsorship() {
        // Starts true and can only be cleared. Without mobile data and without force-eligible
        // mode, the method skips it and returns false at the end.
        boolean eligible = true;
        if (this.preferences != null) {
            boolean isAppForceEligible = this.preferences.getBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, true);
            if (isAppForceEligible || AppUtils.isMobileDataConnected()) {
                boolean isEligible = this.preferences.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILE, true);
                if (!isAppForceEligible) {
                    if (!isEligible || !OperatorType.SPONSORED.name().equalsIgnoreCase(this.preferences.getString(PreferenceStore.PreferenceKey.OPERATOR_TYPE, true))) {
                        eligible = false;
                    }

                    // For this brand, a smart network with known connection state that is not
                    // roaming always gives false, even when the stored flags say eligible.
                    if (Brand.isRoamfree()) {
                        ConnectionState cs = ConnectivityUtil.getConnectionState(this.context);
                        if (AppUtils.isSmartNetwork() && cs != null && !cs.isRoaming()) {
                            FileLogger.logInfo(TAG, "Do not start sponsorship if not roaming In RoamFree:isSmartNetwork:: " + AppUtils.isSmartNetwork() + "isRoaming::" + cs.isRoaming());
                            return false;
                        }
                    }

                    return eligible;
                }

                return isEligible && this.preferences.getBoolean(PreferenceStore.PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true);
            }
        }

        return false;
    }

    /**
     * Runs only after SdkInitCallback reported an invalid token. The flag is cleared first, so a
     * second call does nothing.
     */
    public void retryAfterTokenInvalid() {
        if (this.pendingTokenRefresh) {
            this.pendingTokenRefresh = false;
            this.reconnectVpn();
        }

    }

    /**
     * Runs the load that requestMetadata held back while checkForOffers was false: metadata if it
     * became owed, otherwise a catalog refresh.
     */
    public void resumeMetadataCheck() {
        this.checkForOffers = true;
        this.loadOffersOrConfig(this.needsMetadataUpdate);
    }

    /**
     * The flag is cleared first, so the work is owed again only after a later requestMetadata
     * marks it. The metadata path reports progress through the stored progressListener. The other
     * path just refreshes the catalog.
     */
    private void loadOffersOrConfig(boolean shouldCallMetadata) {
        this.needsMetadataUpdate = false;
        if (shouldCallMetadata) {
            if (this.progressListener != null) {
                this.progressListener.onStep(Step.FINALIZING_CONFIGURATION);
            }

            MetaDataManager metaDataManager = Injector.get(MetaDataManager.class);
            metaDataManager.setCheckOffers(true);
            metaDataManager.setMetaData(this.progressListener);
        } else {
            if (this.progressListener != null) {
                this.progressListener.onStep(Step.CHECKING_FOR_OFFERS);
            }

            CatalogManager manager = Injector.get(CatalogManager.class);
            manager.refreshNow();
        }

    }

    /**
     * ELIGIBLE is never reported to the single listener, because sponsorship is still starting
     * then. Any other status also turns on event upload.
     */
    private void notifyStatusListener() {
        if (this.statusListener != null && this.sponsorshipStatus != SponsorshipStatus.ELIGIBLE) {
            this.statusListener.onStatusUpdate(this.sponsorshipStatus);
            this.analyticsTracker.setCanUploadEvents(true);
        }

    }

    /**
     * A metadata fetch is needed when the app version or the cached device string is non-empty and
     * differs from the stored one, or when the last recorded operator id differs from the
     * catalog-control id. For example, after onOperatorDetected moves from operator 5 to 7 on
     * mobile data, the catalog id is already 7 while the recent id is still 5, so metadata is
     * fetched.
     */
    private void requestMetadata(int operatorCode) {
        FileLogger.logInfo(TAG, "callMetaDataApi");
        String appVersion = AppUtils.getVersionName(com.d.core.app.ContextApplication.getContext());
        String deviceVersion = Fonts.getCachedString();
        boolean shouldCallMetadata = false;
        if (!TextUtils.isEmpty(appVersion) && !appVersion.equalsIgnoreCase(this.preferences.getString(PreferenceStore.PreferenceKey.APP_VERSION, true)) || !TextUtils.isEmpty(deviceVersion) && !deviceVersion.equalsIgnoreCase(this.preferences.getString(PreferenceStore.PreferenceKey.DEVICE_VERSION, true)) || this.preferences.getInt(PreferenceStore.PreferenceKey.RECENT_OPERATOR_ID, true) != this.preferences.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)) {
            shouldCallMetadata = true;
        }

        // Written after the comparison, so the check above compares against the id from the
        // previous call.
        this.preferences.putInt(PreferenceStore.PreferenceKey.RECENT_OPERATOR_ID, operatorCode, true);
        if (this.checkForOffers) {
            FileLogger.logInfo(TAG, "callMetaDataApi=> checkForOffers->shouldCallMetadata: " + shouldCallMetadata);
            this.loadOffersOrConfig(shouldCallMetadata);
        } else {
            if (shouldCallMetadata) {
                this.needsMetadataUpdate = true;
            }

            FileLogger.logInfo(TAG, "callMetaDataApi=> mIsNeedUpdatedMetaData: " + this.needsMetadataUpdate);
        }

    }

    /**
     * Saves the current operator codes, then stores IS_ELIGIBILE as whether the status is
     * SPONSORED. In force-eligible mode this always happens. Otherwise it happens only while the
     * connection is CONNECTED. WAS_PREVIOUSLY_SPONSORED_ON_WWAN is only ever set to true here,
     * never cleared.
     */
    private void updateOperatorEligibility() {
        String logMsg = "updating operator information and setting eligibilitystatus = " + (this.sponsorshipStatus != null ? this.sponsorshipStatus.name() : null);
        FileLogger.logInfo(TAG, logMsg);
        this.saveOperatorInfo();
        if (this.preferences.getBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, true)) {
            this.preferences.putBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILE, this.sponsorshipStatus == SponsorshipStatus.SPONSORED, true);
        } else {
            ConnectionState connectionState = ConnectivityUtil.getConnectionState(this.context);
            if (connectionState == ConnectionState.CONNECTED) {
                this.preferences.putBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILE, this.sponsorshipStatus == SponsorshipStatus.SPONSORED, true);
                if (connectionState.isMetered() && this.sponsorshipStatus == SponsorshipStatus.SPONSORED) {
                    this.preferences.putBoolean(PreferenceStore.PreferenceKey.WAS_PREVIOUSLY_SPONSORED_ON_WWAN, true, true);
                }
            }
        }

    }

    /**
     * Sends the number as the single CurrentSimulation parameter and returns the Session's code.
     */
    public ErrorCode simulateNetwork(int simulateNetworkName) {
        ArrayList<BasicNameValuePair> networkSimulationParams = new ArrayList<>();
        networkSimulationParams.add(new BasicNameValuePair("CurrentSimulation", String.valueOf(simulateNetworkName)));
        return Session.applyParameters(networkSimulationParams);
    }

    /**
     * Reconnects by forcing a logout with the flag set to false.
     */
    public void reconnectVpn() {
        BaseFreewayApplicationLib.getInstance().forceLogout(false);
    }

    /**
     * Sends ForceEligible as the single parameter. SdkInitCallback calls this with true when the
     * force-eligible preference is on.
     */
    public ErrorCode forceEligible(boolean force) {
        ArrayList<BasicNameValuePair> networkSimulationParams = new ArrayList<>();
        networkSimulationParams.add(new BasicNameValuePair("ForceEligible", String.valueOf(force)));
        return Session.applyParameters(networkSimulationParams);
    }

    /**
     * Called by the Injector. It must run before initializeSdk, because nearly every other method
     * uses preferences, the catalog, campaignIds or eligibilityChecker from here.
     */
    @Override
    public void start3() {
        this.sponsorManager = (CatalogManager) Injector.get(CatalogManager.class);
        this.preferences = Injector.get(PreferenceStore.class);
        userId = this.preferences.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true);
        this.campaignIds = Injector.get(ConfigParams.class);
        this.eligibilityChecker = new SessionStateManager(this.preferences);
        this.analyticsTracker = Injector.get(MetricsTracker.class);
    }

    /**
     * Builds the full connection parameter set from config and preferences, sends it in one
     * applyParameters call and returns that call's code. A stored endpoint that is missing is sent
     * as the text "null", because String.valueOf turns a null reference into that text.
     */
    public ErrorCode openSession() {
        String sdkEndPoint = FreewayConfig.getSdkEndPoint();
        String devKey = FreewayConfig.getConnectorDevKey();
        String connectorEndPoint = FreewayConfig.getConnectorEndPoint();
        String prodConnectorDevKey = FreewayConfig.getProdConnectorDevKey();
        String prodEndpoint = FreewayConfig.getProdConnectorEndPoint();
        String accessToken = this.preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);
        String attEligibilityEndPoint = ApiUrls.getApiUrlDefault(this.preferences);
        boolean forceAtt = this.preferences.getBoolean(PreferenceStore.PreferenceKey.USE_ATT, true);
        boolean forceVerizon = this.preferences.getBoolean(PreferenceStore.PreferenceKey.USE_VERIZON, true);
        String productionAttCspProxyEndpoint = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.ATT_PRODUCION_ENDPOINT);
        String productionAttCspProxyPort = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.ATT_PRODUCTION_PORT);
        // An empty stored port becomes 443. A non-empty value must be numeric, or Integer.parseInt
        // throws NumberFormatException out of this method. The same holds for the three port
        // values below.
        int productionAttCspProxyPortValue = TextUtils.isEmpty(productionAttCspProxyPort) ? 443 : Integer.parseInt(productionAttCspProxyPort);
        String sandboxAttCspProxyEndpoint = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.ATT_SANDBOX_ENDPOINT);
        String sandboxAttCspProxyPort = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.ATT_SANDBOX_PORT);
        int sandboxAttCspProxyPortValue = TextUtils.isEmpty(sandboxAttCspProxyPort) ? 443 : Integer.parseInt(sandboxAttCspProxyPort);
        String productionVerizonCspProxyEndpoint = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.VERIZON_PRODUCION_ENDPOINT);
        String productionVerizonCspProxyPort = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.VERIZON_PRODUCTION_PORT);
        int productionVerizonCspProxyPortValue = TextUtils.isEmpty(productionVerizonCspProxyPort) ? 443 : Integer.parseInt(productionVerizonCspProxyPort);
        String sandboxVerizonCspProxyEndpoint = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.VERIZON_SANDBOX_ENDPOINT);
        String sandboxVerizonCspProxyPort = AppUtils.getProxyHost(this.preferences, GatewayEndpoint.VERIZON_SANDBOX_PORT);
        int sandboxVerizonCspProxyPortValue = TextUtils.isEmpty(sandboxVerizonCspProxyPort) ? 443 : Integer.parseInt(sandboxVerizonCspProxyPort);
        ArrayList<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        BasicNameValuePair bForceAtt = new BasicNameValuePair("ForceAtt", String.valueOf(forceAtt));
        BasicNameValuePair bForceVerizon = new BasicNameValuePair("ForceVerizon", String.valueOf(forceVerizon));
        BasicNameValuePair bAttEligibilityEndPoint = new BasicNameValuePair("AttEligibilityEndPoint", String.valueOf(attEligibilityEndPoint));
        BasicNameValuePair bAccessToken = new BasicNameValuePair("AccessToken", String.valueOf(accessToken));
        BasicNameValuePair bProductionAttCspProxyEndpoint = new BasicNameValuePair("ProductionAttCspProxyEndpoint", String.valueOf(productionAttCspProxyEndpoint));
        BasicNameValuePair bProductionAttCspProxyPort = new BasicNameValuePair("ProductionAttCspProxyPort", String.valueOf(productionAttCspProxyPortValue));
        BasicNameValuePair bSandboxAttCspProxyEndpoint = new BasicNameValuePair("SandboxAttCspProxyEndpoint", String.valueOf(sandboxAttCspProxyEndpoint));
        BasicNameValuePair bSandboxAttCspProxyPort = new BasicNameValuePair("SandboxAttCspProxyPort", String.valueOf(sandboxAttCspProxyPortValue));
        BasicNameValuePair bAttOperatorCode = new BasicNameValuePair("AttOperatorCode", String.valueOf(this.preferences.getInt(PreferenceStore.PreferenceKey.ATT_OPERATOR_CODE, true)));
        BasicNameValuePair bProductionVerizonCspProxyEndpoint = new BasicNameValuePair("ProductionVerizonCspProxyEndpoint", String.valueOf(productionVerizonCspProxyEndpoint));
        BasicNameValuePair bProductionVerizonCspProxyPort = new BasicNameValuePair("ProductionVerizonCspProxyPort", String.valueOf(productionVerizonCspProxyPortValue));
        BasicNameValuePair bSandboxVerizonCspProxyEndpoint = new BasicNameValuePair("SandboxVerizonCspProxyEndpoint", String.valueOf(sandboxVerizonCspProxyEndpoint));
        BasicNameValuePair bSandboxVerizonCspProxyPort = new BasicNameValuePair("SandboxVerizonCspProxyPort", String.valueOf(sandboxVerizonCspProxyPortValue));
        BasicNameValuePair bVerizonCampaignId = new BasicNameValuePair("VerizonCampaignId", this.campaignIds.getParam(ParamKey.vzCampaignId));
        BasicNameValuePair bVerizonOperatorCode = new BasicNameValuePair("VerizonOperatorCode", String.valueOf(this.preferences.getInt(PreferenceStore.PreferenceKey.VERIZON_OPERATOR_CODE, true)));
        BasicNameValuePair bServerEndpoint = new BasicNameValuePair("ServerEndpoint", sdkEndPoint);
        BasicNameValuePair bUseProductions = new BasicNameValuePair("UseProductions", String.valueOf(this.preferences.getBoolean(PreferenceStore.PreferenceKey.IS_PRODUCTION, true)));
        BasicNameValuePair bInitializeWebView = new BasicNameValuePair("InitializeWebview", String.valueOf(true));
        BasicNameValuePair bFreewayConnectorEndpoint = new BasicNameValuePair("FreewayConnectorEndPoint", connectorEndPoint);
        BasicNameValuePair bFreewayDevKey = new BasicNameValuePair("FreewayConnectorDevKey", devKey);
        BasicNameValuePair bFreewayProdConnectorEndpoint = new BasicNameValuePair("FreewayProdConnectorEndPoint", prodEndpoint);
        BasicNameValuePair bFreewayProdDevKey = new BasicNameValuePair("FreewayProdConnectorDevKey", prodConnectorDevKey);
        BasicNameValuePair bForceEligibleProductionProxy = new BasicNameValuePair("ForceEligibleProductionProxy", AppUtils.getProxyEndpoint(false));
        BasicNameValuePair bForceEligibleSandboxProxy = new BasicNameValuePair("ForceEligibleSandboxProxy", AppUtils.getProxyEndpoint(true));
        basicNameValuePairs.add(bForceAtt);
        basicNameValuePairs.add(bForceVerizon);
        basicNameValuePairs.add(bAttEligibilityEndPoint);
        basicNameValuePairs.add(bAccessToken);
        basicNameValuePairs.add(bProductionAttCspProxyEndpoint);
        basicNameValuePairs.add(bProductionAttCspProxyPort);
        basicNameValuePairs.add(bSandboxAttCspProxyEndpoint);
        basicNameValuePairs.add(bSandboxAttCspProxyPort);
        basicNameValuePairs.add(bServerEndpoint);
        basicNameValuePairs.add(bUseProductions);
        basicNameValuePairs.add(bProductionVerizonCspProxyEndpoint);
        basicNameValuePairs.add(bProductionVerizonCspProxyPort);
        basicNameValuePairs.add(bSandboxVerizonCspProxyEndpoint);
        basicNameValuePairs.add(bSandboxVerizonCspProxyPort);
        basicNameValuePairs.add(bAttOperatorCode);
        basicNameValuePairs.add(bVerizonOperatorCode);
        basicNameValuePairs.add(bVerizonCampaignId);
        basicNameValuePairs.add(bInitializeWebView);
        basicNameValuePairs.add(bFreewayConnectorEndpoint);
        basicNameValuePairs.add(bFreewayDevKey);
        basicNameValuePairs.add(bFreewayProdConnectorEndpoint);
        basicNameValuePairs.add(bFreewayProdDevKey);
        basicNameValuePairs.add(bForceEligibleProductionProxy);
        basicNameValuePairs.add(bForceEligibleSandboxProxy);
        // The parameters are added in a fixed order above, and the whole list is sent at once.
        ErrorCode errorCode = Session.applyParameters(basicNameValuePairs);
        return errorCode;
    }

    /**
     * The session state is decided in order: appEligibility true wins; otherwise useAppSponsored
     * selects the cached isAppSponsored; otherwise it reflects whether the VPN is CONNECTED. An
     * uninitialized SDK overrides the result to false. eligibilityChecker then applies the state
     * and returns the code.
     */
    public ErrorCode resolveSessionStatus(boolean appEligibility, boolean useAppSponsored, boolean forceRefresh) {
        ErrorCode errorCode = ErrorCode.UNKNOWN;
        boolean vpnEligibility = false;
        if (!appEligibility) {
            if (useAppSponsored) {
                vpnEligibility = this.isAppSponsored;
            } else {
                vpnEligibility = VpnFacade.getConnectionState() == VpnState.CONNECTED;
            }
        } else {
            vpnEligibility = appEligibility;
        }

        // No session can be active while the sdk is not initialized.
        if (!this.isSdkInitialized()) {
            vpnEligibility = false;
        }

        return this.eligibilityChecker.setSessionState(vpnEligibility, forceRefresh);
    }

    /**
     * Same as the three-argument form, with forceRefresh false.
     */
    public ErrorCode resolveSessionStatus(boolean appEligibility, boolean useAppSponsored) {
        ErrorCode errorCode = ErrorCode.UNKNOWN;
        return this.resolveSessionStatus(appEligibility, useAppSponsored, false);
    }

    /**
     * Also clears WAS_REWARD_ONLY_ENABLED and makes this id the catalog-control id that
     * requestMetadata compares against. Only ids of 0 or more are also stored as eligible-operator
     * info.
     */
    private void saveOperatorId(int operatorId) {
        this.operatorId = operatorId;
        AppUtils.showToast("saving operator id: " + operatorId, 0, true);
        this.preferences.putBoolean(PreferenceStore.PreferenceKey.WAS_REWARD_ONLY_ENABLED, false, true);
        this.preferences.putInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, operatorId, true);
        if (operatorId >= 0) {
            this.saveEligibleOperatorInfo(operatorId);
        }

    }

    /**
     * Updates the stored JSON in place, so keys other than the three written here are kept. A
     * stored value that fails to parse stops the method before the write, so the old string stays.
     */
    private void saveEligibleOperatorInfo(int operatorID) {
        try {
            String op = this.preferences.getString(PreferenceStore.PreferenceKey.OPERATOR_INFO_FOR_ELIGIBLE_OPERATOR, true);
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(op)) {
                jsonObject = new JSONObject(op);
            }

            String mcc = "-1";
            String mnc = "-1";
            String[] operatorCodes = CarrierInfo.getMccMnc(this.context);
            if (operatorCodes != null && operatorCodes.length > 0) {
                mcc = operatorCodes[0];
                mnc = operatorCodes[1];
            }

            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }

            jsonObject.put("networkmcc", mcc);
            jsonObject.put("networkmnc", mnc);
            jsonObject.put("operatorid", operatorID);
            this.preferences.putString(PreferenceStore.PreferenceKey.OPERATOR_INFO_FOR_ELIGIBLE_OPERATOR, jsonObject.toString(), true);
        } catch (JSONException e) {
        }

    }

    /**
     * Starts a network check only when the SDK is initialized, the device is not currently
     * eligible, and an eligible operator was stored earlier. Each call starts a new thread.
     */
    public void startEligibilityThread() {
        if (this.isSdkInitialized() && !this.isEligibleForSponsorship()) {
            String operatorInfo = this.preferences.getString(PreferenceStore.PreferenceKey.OPERATOR_INFO_FOR_ELIGIBLE_OPERATOR, true);
            if (!TextUtils.isEmpty(operatorInfo)) {
                (new NetworkVerifyThread(this, operatorInfo)).start();
            }
        }

    }

    /**
     * Acts only when the id or the operator type differs from the last one seen. The type check
     * compares the raw argument, before SPONSORED_WWAN is mapped. The operator is saved only on
     * mobile data, when the id comes from network capability, or when the type is SPONSORED_WWAN.
     * requestMetadata runs on every change either way.
     */
    @Override
    public void onOperatorDetected(int operatorId, boolean isFromNetworkCapability, OperatorType operatorType) {
        OperatorType prevOperatorType = OperatorType.getOperatorType(this.preferences.getString(PreferenceStore.PreferenceKey.OPERATOR_TYPE, true));
        if (this.operatorId != operatorId || prevOperatorType != operatorType) {
            if (this.initStartTime != 0L) {
                AppUtils.logApiTiming(System.currentTimeMillis(), this.initStartTime, "onOperatorIdReceived");
                this.initStartTime = 0L;
            }

            AppUtils.showToast("operatorId from networkinfo api: " + operatorId, 1, true);
            if (AppUtils.isMobileDataConnected() || isFromNetworkCapability || operatorType == OperatorType.SPONSORED_WWAN) {
                if (operatorType == OperatorType.SPONSORED_WWAN) {
                    operatorType = OperatorType.SPONSORED;
                }

                this.saveOperatorId(operatorId);
                this.preferences.putBoolean(PreferenceStore.PreferenceKey.ATLEAST_ONCE_DETECTED_WWAN, true, true);
                // A null type is stored as NOT_SUPPORTED, so OPERATOR_TYPE always holds an enum
                // name after a save.
                this.preferences.putString(PreferenceStore.PreferenceKey.OPERATOR_TYPE, operatorType == null ? OperatorType.NOT_SUPPORTED.name() : operatorType.name(), true);
            }

            this.requestMetadata(operatorId);
            FileLogger.logInfo(TAG, "operatorId: " + operatorId + ", isFromNetworkCapability: " + isFromNetworkCapability + ", OperatorType: " + operatorType);
        }

    }

    public int getVerizonStatusCode() {
        return this.verizonStatusCode;
    }

    /**
     * Only stores and logs the code. getVerizonStatusCode returns it later.
     */
    @Override
    public void onStatusCode(int statusCode) {
        FileLogger.logInfo(TAG, "VerizonStatusCode: " + statusCode);
        this.verizonStatusCode = statusCode;
    }

    /**
     * The original map goes to the first provider unchanged. A copy whose errorMessage is cut to
     * 40 characters goes to the second, so a 55-character message becomes its first 40. The
     * supported and operatorId values are cast to String without a guard.
     */
    @Override
    public void onOperatorEvent(Map<String, Object> events) {
        Map<String, Object> _events = new HashMap<>();
        _events.putAll(events);
        if (_events.containsKey("errorMessage")) {
            String errorMessage = (String)_events.get("errorMessage");
            if (!TextUtils.isEmpty(errorMessage)) {
                int maxLength = 40;
                if (errorMessage.length() > maxLength) {
                    errorMessage = errorMessage.substring(0, maxLength);
                    _events.put("errorMessage", errorMessage);
                }
            }
        }

        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        metricsTracker.trackEventInternal(EventType.SUPPORTED_OPERATOR_DETECTION, events, Provider.Freeway);
        metricsTracker.trackEventInternal(EventType.SUPPORTED_OPERATOR_DETECTION, _events, Provider.CleverTap);
        if (events.containsKey(ConnectorKey.supported.name()) && events.containsKey(ConnectorKey.operatorId.name())) {
            boolean isSupportedOperatorDetected = false;
            int operatorId = -1;

            try {
                String supported = (String)events.get(ConnectorKey.supported.name());
                String operatorIdString = (String)events.get(ConnectorKey.operatorId.name());
                isSupportedOperatorDetected = Boolean.parseBoolean(supported);
                // Boolean.parseBoolean never throws. A non-numeric id throws
                // NumberFormatException, which leaves operatorId at -1 and skips the
                // operator-detected event below.
                operatorId = Integer.parseInt(operatorIdString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The event name carries the id, so operator 7 produces OPERATOR_DETECTED_7.
            if (isSupportedOperatorDetected && operatorId > -1) {
                metricsTracker.sendToAppsFlyer("OPERATOR_DETECTED_" + operatorId, new HashMap(), Provider.AppsFlyer);
            }
        }

    }

    /**
     * Events whose name toEventType does not recognise are dropped after the map has been passed
     * to AppUtils.removeValueFromMap.
     */
    @Override
    public void onEvent(Map<String, Object> properties, String eventName) {
        AppUtils.removeValueFromMap(properties, (String)null);
        MetricsTracker eventManager = Injector.get(MetricsTracker.class);
        EventType eventType = this.toEventType(eventName);
        if (eventType != null) {
            eventManager.trackEventWithProperties(eventType, properties);
        }

    }

    /**
     * Only two names match, by exact case-sensitive comparison. Any other name gives null.
     */
    private EventType toEventType(String eventName) {
        EventType type = null;
        if (EventType.SET_NETWORK_INFO.name().equals(eventName)) {
            type = EventType.SET_NETWORK_INFO;
        } else if (EventType.API.name().equals(eventName)) {
            type = EventType.API;
        }

        return type;
    }

    /**
     * True only when the device is eligible and the stored carrier operator code equals the
     * catalog-control operator id.
     */
    public boolean isAttEligible(PreferenceStore preferenceStore) {
        return this.isEligibleForSponsorship() && preferenceStore.getInt(PreferenceStore.PreferenceKey.ATT_OPERATOR_CODE, true) == preferenceStore.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true);
    }

    /**
     * Eligibility needs an initialized, eligible SDK plus at least one source: a sponsored app, an
     * in-app offer, a connected VPN session, or the download tracker. The returned code is
     * non-null only when the app-sponsored flag changed. Without an auth token, stats collection
     * and the session state are left alone.
     */
    public ErrorCode refreshEligibilityStatus() {
        ErrorCode returnCode = null;
        boolean eligibility = false;
        if (this.isSdkInitialized() && this.isEligibleForSponsorship()) {
            boolean isSponsoredAppPresent = AppUtils.isSponsoredApp(this.campaignIds);
            boolean isInAppPresent = this.sponsorManager.isInAppAvailable();
            boolean isVpn = VpnSessionManager.getInstance().isConnected();
            boolean isLowDistance = SponsoredAppDownloadTracker.getInstance().isEnabled();
            eligibility = isSponsoredAppPresent || isInAppPresent || isVpn || isLowDistance;
        }

        returnCode = this.updateAppSponsored(eligibility);
        if (!TextUtils.isEmpty(this.preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
            StatsCollector.getInstance().setEnabled(eligibility);
            // The session state is sent again when the flag changed or the checker reports a
            // different state, but never before initialization.
            if ((returnCode != null || this.eligibilityChecker.isStateChanged(eligibility)) && this.isSdkInitialized()) {
                this.resolveSessionStatus(eligibility, false);
            }
        }

        return returnCode;
    }

    /**
     * Sends IsAppDataSponsored only when the value differs from the cached one, and returns null
     * when nothing was sent.
     */
    private ErrorCode updateAppSponsored(boolean appSponsored) {
        ErrorCode errorCode = null;
        if (this.isAppSponsored != appSponsored) {
            this.isAppSponsored = appSponsored;
            BasicNameValuePair isSponsoredAppPresentCode = new BasicNameValuePair("IsAppDataSponsored", String.valueOf(this.isAppSponsored));
            ArrayList<BasicNameValuePair> isSponsoredAppPresentCodes = new ArrayList<>();
            isSponsoredAppPresentCodes.add(isSponsoredAppPresentCode);
            errorCode = Session.applyParameters(isSponsoredAppPresentCodes);
        }

        return errorCode;
    }

    /**
     * The caller's entries are copied into the held set, so later changes to the caller's set are
     * not seen until this is called again.
     */
    public void setDirectDomains(Set<String> directDomainSet) {
        FileLogger.logInfo(TAG, "addDirectDomain=> directDoaminSet " + directDomainSet);
        this.directDomains.clear();
        this.directDomains.addAll(directDomainSet);
        this.pushDirectDomains();
    }

    public void pushDirectDomains() {
        Session.setAllowedHosts(this.directDomains);
    }

    /**
     * Wraps the caller's listener so this manager can act on the initialization result before
     * passing it on.
     */
    private class SdkInitCallback implements EligibilityStatusListener {
        private EligibilityStatusListener callback;

        public SdkInitCallback(EligibilityStatusListener callback) {
            this.callback = callback;
        }

        @Override
        public void onTaskChanged(Future<?> operation) {
            if (this.callback != null) {
                this.callback.onTaskChanged(operation);
            }

        }

        /**
         * An invalid token sends control to a reconnect and returns early. In that case
         * sdkInitialized is left as it was and the caller's listener is not told. Any other code
         * decides sdkInitialized, and only ErrorCode.NONE counts as success.
         */
        @Override
        public void onStatusChanged(ErrorCode errorCode) {
            if (FreewaySdkManager.this.initStartTime != 0L) {
                AppUtils.logApiTiming(System.currentTimeMillis(), FreewaySdkManager.this.initStartTime, "initializeSDK");
                FreewaySdkManager.this.initStartTime = 0L;
            }

            FileLogger.logInfo(FreewaySdkManager.TAG, "afterInitialization ErrorCode : " + errorCode);
            AppUtils.showToast("afterInitialization ErrorCode : " + errorCode, 1, true);
            boolean isInvalidToken = errorCode == ErrorCode.ACCESSTOKEN_INVALID;
            if (isInvalidToken) {
                FreewaySdkManager.this.pendingTokenRefresh = true;
                FreewaySdkManager.this.retryAfterTokenInvalid();
            } else {
                FreewaySdkManager.this.sdkInitialized = errorCode == ErrorCode.NONE;
                FileLogger.logInfo(FreewaySdkManager.TAG, "Is SDK Initialized: " + FreewaySdkManager.this.sdkInitialized);
                if (FreewaySdkManager.this.sdkInitialized) {
                    // On success the simulated carrier is chosen from the stored number, then the
                    // same number is sent to the Session through simulateNetwork.
                    VpnFacade.registerAppInfo();
                    // Simulated network: 1 = ATT, 2 = ORANGE, 3 = TMOBILE, anything else = none.
                    if (FreewaySdkManager.this.preferences.getInt(PreferenceStore.PreferenceKey.SIMULATE_NETWORK_NAME, true) == 1) {
                        CarrierInfo.setCarrier(Carrier.ATT);
                    } else if (FreewaySdkManager.this.preferences.getInt(PreferenceStore.PreferenceKey.SIMULATE_NETWORK_NAME, true) == 2) {
                        CarrierInfo.setCarrier(Carrier.ORANGE);
                    } else if (FreewaySdkManager.this.preferences.getInt(PreferenceStore.PreferenceKey.SIMULATE_NETWORK_NAME, true) == 3) {
                        CarrierInfo.setCarrier(Carrier.TMOBILE);
                    } else {
                        CarrierInfo.setCarrier(Carrier.NONE);
                    }

                    FreewaySdkManager.this.simulateNetwork(FreewaySdkManager.this.preferences.getInt(PreferenceStore.PreferenceKey.SIMULATE_NETWORK_NAME, true));
                    Session.registerListener(FreewaySdkManager.this);
                    boolean isForceEligible = FreewaySdkManager.this.preferences.getBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, true);
                    FileLogger.logInfo(FreewaySdkManager.TAG, "isForceEligible: " + isForceEligible);
                    if (FreewaySdkManager.this.sdkInitialized && isForceEligible) {
                        FreewaySdkManager.this.forceEligible(true);
                    }

                    // If the Session is already eligible when initialization ends, sponsorship
                    // starts here, because no status callback may arrive for that state.
                    com.meltario.freewaysdk.android.SponsorshipStatus eligibility = Session.getEligibility();
                    if (eligibility == com.meltario.freewaysdk.android.SponsorshipStatus.ELIGIBLE_FOR_SPONSORSHIP) {
                        FreewaySdkManager.this.sponsorshipStatus = SponsorshipStatus.ELIGIBLE;
                        ErrorCode code = Session.startSponsorship();
                        FileLogger.logInfo(FreewaySdkManager.TAG, "error code from startSponsoredSession inside after initialization " + code.toString());
                    }
                }

                // Runs for both success and failure, so the stored eligibility and the single
                // listener reflect the result. A failed init also clears the saved operator info,
                // which makes the next checkOperatorInfoMatch return false.
                FreewaySdkManager.this.updateOperatorEligibility();
                FreewaySdkManager.this.notifyStatusListener();
                if (!FreewaySdkManager.this.sdkInitialized) {
                    FileLogger.logInfo(FreewaySdkManager.TAG, "afterInitialization=> calling resetOperatorInfo because sdk in not initialized");
                    FreewaySdkManager.this.resetOperatorInfo();
                }

                if (this.callback != null) {
                    this.callback.onStatusChanged(errorCode);
                }

            }
        }
    }

    /**
     * Receives the mapped local status, never the raw SDK status.
     */
    public interface SponsorshipStatusListener {
        void onStatusUpdate(SponsorshipStatus status);
    }

    /**
     * ELIGIBLE covers the time between the SDK's ELIGIBLE_FOR_SPONSORSHIP and SPONSORED.
     * NO_NETWORK is set only by INELIGIBLE_NO_NETWORK.
     */
    public static enum SponsorshipStatus {
        SPONSORED,
        NON_SPONSORED,
        ELIGIBLE,
        NO_NETWORK
    }
}
