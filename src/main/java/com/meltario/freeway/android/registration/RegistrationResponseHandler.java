/*
 * Applies a successful registration response to local state and then reports it.
 * handleRegistrationResponse works through the JSON in a fixed sequence: token and eligibility,
 * client config, detection of a user switch, customer and flag preferences, proxy and operator
 * codes, then a BranchManager login with the stored user id and the new-user and registration
 * events. handleUserChange must run before initBranchForUser, which reads the APP_USER_ID it
 * writes. trackRegistrationFailure is a separate static path for failed attempts.
 */
package com.meltario.freeway.android.registration;

import android.text.TextUtils;
import android.util.Log;

import com.d.a.a.DeviceId;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.CountrySupportChecker;
import com.meltario.freeway.android.DataPassNotificationTracker;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.SessionTracker;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.MetricsTracker.EventParam;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.events.TrackingOptions.Provider;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.vpn.control.VpnFacade;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrationResponseHandler {
    static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "RegisterationResponseHandler");

    public void handleRegistrationResponse(JSONObject response) {
        PreferenceStore preferences = Injector.get(PreferenceStore.class);

        FreewaySdkManager sdkManager = Injector.get(FreewaySdkManager.class);

        // installBonus is stored only when present and non-null; otherwise the earlier message
        // stays.
        if (!response.isNull("installBonus"))
            preferences.putString(PreferenceKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, response.optString("installBonus"), true);

        String appToken = response.optString("token");
        preferences.putString(PreferenceKey.APP_AUTH_TOKEN, appToken, true);

        // The token is saved to preferences before VpnFacade receives it.
        VpnFacade.setPreferenceString(appToken);

        Injector.get(CountrySupportChecker.class).parseEligibility(response, true);

        // The metadata check resumes only once the SDK reports itself initialized.
        if (sdkManager.isSdkInitialized())
            sdkManager.resumeMetadataCheck();

        String userId = response.optString("userId");
        ConfigParams configParams = Injector.get(ConfigParams.class);
        configParams.updateParams(response.optJSONObject("clientConfig"));
        AppseeManager.getInstance().applyOptOutStatus();

        // User-switch handling runs only when userId is present; otherwise APP_USER_ID keeps its
        // previous value, which initBranchForUser later uses.
        if (!TextUtils.isEmpty(userId)) {
            boolean testUser = response.optBoolean("isTestUser");
            handleUserChange(preferences, userId, testUser);
            AppseeManager.getInstance().setUserId(testUser, userId);
        }

        AppUtils.initAppsFlyer();
        AppUtils.initBugfender(preferences);
        Brand.applyCountryConfig(preferences);

        String customerId = response.optString("customerId");
        // customerId falls back to userId when it is null or empty.
        if (response.isNull("customerId") || TextUtils.isEmpty(customerId))
            preferences.putString(PreferenceKey.APP_CUSTOMER_ID, response.optString("userId"), true);
        else
            preferences.putString(PreferenceKey.APP_CUSTOMER_ID, customerId, true);

        preferences.putBoolean(PreferenceKey.IS_TEST_USER, response.optBoolean("isTestUser"), true);

        preferences.putString(PreferenceKey.USER_PROFILE, response.optString("profile", null), true);

        preferences.putBoolean(PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, response.optBoolean("isSubscriptionSupported"), true);
        applyProxySettings(response, sdkManager, preferences);
        storeOperatorCodes(response, preferences);
        // Must follow handleUserChange, which writes the APP_USER_ID read here.
        initBranchForUser(response, preferences);
        trackNewUser(response.optBoolean("isNewUser"), preferences);
        sendRegistrationAnalytics(response.optBoolean("isNewUser"), preferences);
        // SessionTracker starts last, after every registration value has been stored.
        flushPendingSync();
    }

    private void flushPendingSync() {
        SessionTracker tracker = Injector.get(SessionTracker.class);
        tracker.start();
    }

    /**
     * The comparison ignores case: stored "abc" and new "ABC" count as the same user, so the intro
     * stays off and nothing resets. A first registration, with no stored id, counts as a change
     * and resets state but skips the Appsee session restart.
     */
    private void handleUserChange(PreferenceStore st, String newUserId, boolean testUser) {
        String olderUser = st.getString(PreferenceKey.APP_USER_ID, true);
        boolean userChanged = true;
        if (newUserId.equalsIgnoreCase(olderUser)) {
            userChanged = false;
        }

        st.putBoolean(PreferenceKey.SHOW_INTRO, userChanged, true);

        if (userChanged) {
            resetUserState(st);

            if (!TextUtils.isEmpty(olderUser)) {
                AppseeManager.getInstance().stopSession(false, true);
                AppseeManager.getInstance().setUserId(testUser, newUserId);
                AppseeManager.getInstance().startNewSession();
            }
        }

        // Written last so the comparison above sees the previous id.
        st.putString(PreferenceKey.APP_USER_ID, newUserId, true);
    }

    /**
     * Zeroes the balance and in-progress earnings, clears the registration-event flag and the
     * reward and campaign ids, and clears data-pass notification tracking.
     */
    private void resetUserState(PreferenceStore st) {
        st.putInt(PreferenceKey.BALANCE, 0, true);
        st.putInt(PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, 0, true);
        st.putBoolean(PreferenceKey.BRANCH_REGISTER_EVENT_SENT, false, true);
        st.putString(PreferenceKey.EXTERNAL_REWARD_IDS, null, true);
        String phoneNo = st.getString(PreferenceKey.PHONE_NUMBER, true);
        OperatorType operatorType = AppUtils.getOperatorTypeForNumber(phoneNo);
        // Sponsored flag: true for SPONSORED, false for another known type, and true when no type
        // is found.
        if (operatorType != null)
            st.putBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE,
                    operatorType == OperatorType.SPONSORED ? true : false, true);
        else
            st.putBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true, true);
        st.putString(PreferenceKey.EXPIRED_SOON_CAMPAIGN_IDS, null, true);
        // The operator id is reset to a fixed value.
        st.putInt(PreferenceKey.OPERATOR_ID_FOR_FORCE_ELIGIBLE, 3006, true);
        DataPassNotificationTracker.getInstance().clearAll();
    }

    private void initBranchForUser(JSONObject response, PreferenceStore preferences) {
        BranchManager branch = Injector.get(BranchManager.class);
        // Skipped when no BranchManager is registered; the response goes to the callback for its
        // isNewUser check.
        if (branch != null)
            branch.loginWithIdentity(preferences.getString(PreferenceKey.APP_USER_ID, true),
                    new BranchRegistrationCallback(this, response, preferences, branch));
    }

    private void storeOperatorCodes(JSONObject response, PreferenceStore preferences) {
        JSONObject operatorObject = response.optJSONObject("operatorId");
        if (operatorObject != null) {
            // -1 marks a missing key: {"att": 12} writes only the ATT code and leaves the Verizon
            // code unchanged.
            int at = operatorObject.optInt("att", -1);
            int verizon = operatorObject.optInt("verizon", -1);
            if (at != -1)
                preferences.putInt(PreferenceKey.ATT_OPERATOR_CODE, at, true);
            if (verizon != -1)
                preferences.putInt(PreferenceKey.VERIZON_OPERATOR_CODE, verizon, true);
        }
    }

    private void applyProxySettings(JSONObject response, FreewaySdkManager sdkManager, PreferenceStore preferences) {
        // Endpoints are set up only when "proxy" holds a JSON object; a string or null there is
        // ignored.
        if (response.has("proxy") && response.optJSONObject("proxy") != null) {
            AppUtils.initProxyEndpoints(preferences);
        }
    }

    private void trackNewUser(boolean isNewUser, PreferenceStore preferences) {
        // Only new users get this data sent; Phone is left out when the formatted number is empty.
        if (isNewUser) {
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            Map<String, Object> properties = new HashMap<>();

            properties.put("Identity", preferences.getString(PreferenceKey.APP_USER_ID, true));

            String phone = AppUtils.getFormattedPhoneNumber(preferences);
            if (!TextUtils.isEmpty(phone))
                properties.put("Phone", phone);

            properties.put("DeviceInfo", AppUtils.getDeviceInfoSummary());
            properties.put("Prefered Language", AppUtils.getCurrentLocale());
            properties.put(EventParam.isTestUser.toString(), AppUtils.isTestUser(preferences));
            tracker.sendCustomData(properties);
        }
    }

    /**
     * Builds three maps: device ids with the root check, user flags merged with those ids, and the
     * referer's query parameters plus flags. Operator name and MCC/MNC are added to the last two
     * only when available.
     */
    private void sendRegistrationAnalytics(boolean isNewUser, PreferenceStore preferences) {
        String adId = AppUtils.getAdvertisingIdCached();
        String imei = AppUtils.getDeviceId(ContextApplication.getContext());
        String referer = preferences.getString(PreferenceKey.FREEWAY_INSTALLED_REFFEREL, true);
        String operatorName = Fonts.getNetworkOperatorName(ContextApplication.getContext());
        String[] mccMnc = Fonts.getMccMnc(ContextApplication.getContext());
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> revmobProps = new HashMap<>();
        // A null advertising id and an empty device id are sent as empty strings, so both keys are
        // always present.
        revmobProps.put(EventParam.advertiserId.toString(), adId == null ? "" : adId);
        revmobProps.put(EventParam.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
        revmobProps.put(EventParam.isRootDevice.toString(), AppUtils.isDeviceCheckPassed());
        Map<String, Object> cleverTapProps = new HashMap<>();
        cleverTapProps.put(EventParam.isTestUser.toString(), AppUtils.isTestUser(preferences));
        cleverTapProps.put(EventParam.referer.toString(), referer);
        cleverTapProps.put(EventParam.isRunningInParallelSpace.toString(), AppUtils.isRunningInParallelSpace());
        cleverTapProps.put(EventParam.isNewUser.toString(), isNewUser);
        // The device id entry needs a context and is left out if reading it throws IOException.
        if (ContextApplication.getContext() != null) {
            try {
                cleverTapProps.put(EventParam.secretDeviceId.toString(), DeviceId.getDeviceId(ContextApplication.getContext()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // putAll copies the id fields into this map, so its destination receives them too.
        cleverTapProps.putAll(revmobProps);

        Map<String, Object> fbProps = AppUtils.parseQueryParams(EventParam.referer.toString(), referer);
        fbProps.put(EventParam.isTestUser.toString(), AppUtils.isTestUser(preferences));
        fbProps.put(EventParam.isNewUser.toString(), isNewUser);

        if (!TextUtils.isEmpty(operatorName)) {
            cleverTapProps.put(EventParam.operatorName.toString(), operatorName);
            fbProps.put(EventParam.operatorName.toString(), operatorName);
        }

        if (mccMnc != null && mccMnc.length > 0) {
            cleverTapProps.put(EventParam.mcc.toString(), mccMnc[0]);
            cleverTapProps.put(EventParam.mnc.toString(), mccMnc[1]);
            fbProps.put(EventParam.mcc.toString(), mccMnc[0]);
            fbProps.put(EventParam.mnc.toString(), mccMnc[1]);
        }

        // The merged map goes to Provider.Freeway, the referer map to Provider.CleverTap, and the
        // id map as a separate extra event to Provider.CleverTap.
        tracker.trackEventInternal(EventType.FREEWAY_REGISTER_2, cleverTapProps, Provider.Freeway);
        tracker.trackEventInternal(EventType.FREEWAY_REGISTER_2, fbProps, Provider.CleverTap);
        tracker.trackEventInternal(EventType.FREEWAY_REGISTER_2_EXTRA, revmobProps, Provider.CleverTap);
        Log.i(logTag, "VA FRES");
    }

    /**
     * Static, so it runs without an instance; sends the id fields plus the reason to Provider.All.
     */
    public static void trackRegistrationFailure(String reason) {
        String adId = AppUtils.getAdvertisingIdCached();
        String imei = AppUtils.getDeviceId(ContextApplication.getContext());

        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        Map<String, Object> revmobProps = new HashMap<>();
        revmobProps.put(EventParam.advertiserId.toString(), adId == null ? "" : adId);
        revmobProps.put(EventParam.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
        revmobProps.put(EventParam.isRootDevice.toString(), AppUtils.isDeviceCheckPassed());
        revmobProps.put(EventParam.failureReason.toString(), reason);
        tracker.trackEventInternal(EventType.FREEWAY_REGISTER_FAIL, revmobProps, Provider.All);
    }
}
