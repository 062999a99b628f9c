/*
 * Drives phone-number sign-in for the host AuthenticateActivity, either by posting a JSON
 * parameter set to the web authenticate endpoint or by restarting the SDK so an eligibility check
 * runs first. onCreate pulls shared managers from the Injector and the handler and request options
 * from the host activity, so it must run before authenticate or startAuthentication.
 * authenticate() picks the path from connectivity, SDK state, the retry flag and whether the
 * stored country code is US. Entered user details go to PreferenceStore before the eligibility
 * flags are derived from them. SDK progress steps arrive through onStep and update a progress
 * dialog whose id, 502, is shared by the show and hide helpers.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.a.ConnectivityUtil;
import com.d.a.a.DeviceId;
import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.catalog.WebApiRequests.RequestOptions;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.StepListener;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateFragment extends Fragment implements StepListener {

    /**
     * Resolved from the Injector and may be null, so buildAuthParams checks it before use.
     */
    protected BranchManager referralChecker;
    protected PreferenceStore settings;
    protected DialogManager dialogManager;
    protected RequestOptions authConfig;
    protected String phoneNumber;
    protected String countryCode;
    protected String countryName;
    protected String countryIso;
    protected String extraData;
    /**
     * Cleared by onStep after a checking message is posted.
     */
    protected TextView statusView;
    /**
     * Taken from the host AuthenticateActivity and passed to AuthenticateCallback, so responses
     * reach the activity's handler.
     */
    protected Handler handler;
    protected MetricsTracker metricsTracker;
    protected FreewaySdkManager sdkManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment registers itself as progress listener here, and onDestroy removes it again
        // so the manager does not keep calling a destroyed fragment.
        sdkManager = Injector.get(FreewaySdkManager.class);
        referralChecker = Injector.get(BranchManager.class);

        sdkManager.setProgressListener(this);
        settings = Injector.get(PreferenceStore.class);
        // These casts need the host to be an AuthenticateActivity, which is also a BaseActivity;
        // any other host throws ClassCastException.
        dialogManager = ((BaseActivity) getActivity()).dialogManager;

        handler = ((AuthenticateActivity) getActivity()).getHandler();
        authConfig = ((AuthenticateActivity) getActivity()).getRequestOptions();
        metricsTracker = Injector.get(MetricsTracker.class);
    }

    /**
     * Does nothing in this class; it is a protected hook with an empty body.
     */
    protected void onStatusMessage(String status) {
    }

    public void startAuthentication() {
        // The progress dialog is shown before the request is built, so the callback can close it
        // whatever the outcome; exceptions here are only printed.
        showAuthenticateDialog();
        try {
            AuthenticateCallback callback =
                    new AuthenticateCallback(this, handler, dialogManager, getActivity(), false);
            WebApiRequests.authenticate(callback, buildAuthParams(), authConfig);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the authenticate request body field by field; a JSONException or IOException stops
     * adding fields, and the partly filled object is still returned.
     */
    private JSONObject buildAuthParams() {
        final JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNumber);

            params.put("countryCode", countryCode);

            params.put("advertiserId", AppUtils.getAdvertisingIdCached());

            params.put("deviceSecret", DeviceId.getDeviceId(getActivity().getApplicationContext()));

            // Only the AutoAuthenticateFragment subclass marks the number as read from the device.
            if (this instanceof AutoAuthenticateFragment) {
                params.put("readFromDevice", true);
            }

            params.put("appVersion", AppUtils.getVersionName(getActivity().getApplicationContext()));

            // The sandbox key is sent only while the sandbox preference is true.
            if (settings.getBoolean(PreferenceKey.IS_SANDBOX_KEY, true)) {
                params.put("sandboxKey", settings.getString(PreferenceKey.SANDBOX_KEY, true));
            }

            // Optional identifiers are added only when non-empty, so the server sees the key
            // missing rather than an empty string.
            final String appKey = Brand.getAppKey(settings);
            if (!TextUtils.isEmpty(appKey)) {
                params.put("appKey", appKey);
            }

            final String deviceId = AppUtils.getDeviceId(getActivity().getApplicationContext());
            if (!TextUtils.isEmpty(deviceId)) {
                params.put("imei", deviceId);
            }

            if (referralChecker != null) {
                if ((referralChecker.hasIdentity())) {
                    params.put("referredUser", FreewayTypes.ReferralProvider.BRANCH.name());
                }

            }

            boolean deviceCheckPassed = AppUtils.isDeviceCheckPassed();
            // The result of isDeviceCheckPassed is always written under this key, even when false.
            params.put("isRootDevice", deviceCheckPassed);


            final String cleverTapId = AppUtils.getCleverTapId(getActivity().getApplicationContext());
            if (!TextUtils.isEmpty(cleverTapId)) {
                params.put("clevertapId", cleverTapId);
            }

            final String appsFlyerId = AppUtils.getAppsFlyerId(getActivity().getApplicationContext());
            if (!TextUtils.isEmpty(appsFlyerId)) {
                params.put("appsflyerId", appsFlyerId);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return params;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Removes every plus sign, so "+91" becomes "91"; countryCode must be set before this is
     * called.
     */
    public String getCountryCode() {
        final String code = countryCode.replace("+", "");
        return code;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void saveUserInfo() {
        // The country code is stored without its plus sign because it goes through getCountryCode.
        settings.putString(PreferenceKey.COUNTRY_CODE, getCountryCode(), true);
        settings.putString(PreferenceKey.PHONE_NUMBER, getPhoneNumber(), true);
        settings.putString(PreferenceKey.COUNTRY_NAME, getCountryName(), true);
        settings.putString(PreferenceKey.COUNTRY_ISO, getCountryIso(), true);
    }

    void setActivationCodeFlag() {
        settings.putBoolean(PreferenceKey.ALREADY_HAS_ACTIVATION_CODE, true, true);
    }

    private void clearActivationCodeFlag() {
        settings.putBoolean(PreferenceKey.ALREADY_HAS_ACTIVATION_CODE, false, true);
    }

    /**
     * Reads the flag that setActivationCodeFlag sets to true and clearActivationCodeFlag sets to
     * false.
     */
    public boolean hasActivationCode() {
        return settings.getBoolean(PreferenceKey.ALREADY_HAS_ACTIVATION_CODE, true);
    }

    /**
     * Makes only the first match of linkText clickable: for "Read Terms here" with "Terms",
     * indexOf gives 5 and the span covers 5 to 10; if there is no match, the text comes back with
     * no span.
     */
    protected Spannable makeClickableText(String normalText, String linkText, boolean isHowToText, Context context) {
        Spannable wordtoSpan = new SpannableStringBuilder(normalText);
        int ofe = normalText.indexOf(linkText);
        if (ofe != -1) {
            int ofs = ofe + linkText.length();
            UnderlineClickableSpan clickableSpan = new UnderlineClickableSpan(this, isHowToText, context);
            wordtoSpan.setSpan(clickableSpan, ofe, ofs, 0);
        }

        return wordtoSpan;
    }

    /**
     * Starts sign-in; retrying is true when the SDK login is being tried again, which skips saving
     * user info and, while the SDK is running, goes straight to the terms screen.
     */
    public void authenticate(Context context, boolean retrying) {
        // With no connection only an OK dialog is shown and nothing is saved or started.
        if (!ConnectivityUtil.isConnected()) {
            if (dialogManager != null) {
                dialogManager.showOkDialog(context.getResources().getString(com.meltario.freeway.android.R.string.dialog_no_internet_connection_heading),
                        context.getResources().getString(com.meltario.freeway.android.R.string.dialog_no_internet_connection_message),
                        508);
            }
            return;
        }

        if (sdkManager.isSdkInitialized()) {

            if (retrying) {
                openTermsOfService(context);
                return;
            }

            FileLogger.logInfo("AuthenticateFragment", "sdk is already initialized so closing before authenticate");
            // A running SDK is stopped so the initialize call below starts from a clean state.
            sdkManager.stopSdk();
        }

        if (!retrying) {
            // saveUserInfo must run first because prepareForceEligibility reads the phone number
            // back from settings.
            saveUserInfo();
            prepareForceEligibility();
        }

        final boolean loggedInFromUs = AppUtils.isCountryCodeUs(settings);
        final boolean sdkInitialized = sdkManager.isSdkInitialized();
        FileLogger.logInfo("AuthenticateFragment", "isUserLoggedinFromUSCountry: " + loggedInFromUs + " ,isSdkInitialized: " + sdkInitialized);

        // If stopSdk left the SDK running, the user gets a toast and the attempt ends here.
        if (sdkInitialized) {
            FileLogger.logInfo("AuthenticateFragment", "sdk is initialized after closing sdk. This should not happen.");
            AppUtils.showToast("can not login at this time. Please try after some time", Toast.LENGTH_SHORT, false);
            return;
        }

        // DON"T ASK for web authentication dialog if this is retry to
        // Authenticate using sdk
        if (loggedInFromUs && !retrying) {
            // US users authenticate through the web request, with offer checks and event uploads
            // turned on.
            sdkManager.setCheckForOffers(true);
            metricsTracker.setCanUploadEvents(true);
            if (retrying) {
                hideAuthenticateDialog();
                openTermsOfService(context);
            } else {
                startAuthentication();
            }
            return;
        }

        // A retry shows the loading dialog and a first attempt shows the authenticate dialog; both
        // use id 502, so either is closed by hideAuthenticateDialog.
        if (retrying) {
            showLoadingDialog();
        } else {
            showAuthenticateDialog();
        }
        metricsTracker.setCanUploadEvents(false);

        // eligibility logic types are stored as a list string
        List<Integer> filters = new ArrayList<>();
        filters.add(Integer.valueOf(1004));
        settings.putString(PreferenceKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, filters.toString(), true);

        // Eligibility is reloaded after the new filter list is stored so the reload sees it.
        sdkManager.reloadEligibility();
        sdkManager.setCheckForOffers(false);

        FileLogger.logInfo("AuthenticateFragment", "before authenticate, Going to initialize sdk");

        // The status listener is set before initializeSdk so no eligibility event from the new
        // session is missed.
        sdkManager.setStatusListener(new AuthenticateEligibilityCallback(this, retrying, context));
        sdkManager.initializeSdk(new AuthenticateLoginCallback(this, retrying, context), false);
        return;
    }

    private void showLoadingDialog() {
        if (dialogManager != null) {
            dialogManager.showProgressDialog(AppUtils.getStringResource(R.string.dialog_laucher_activity_loading_header),
                    AppUtils.getStringResource(R.string.dialog_laucher_activity_loading_message),
                    502);
        }

    }

    /**
     * Marks the app force-eligible when the stored number is a special number, records whether
     * that number's operator type is SPONSORED, and then refreshes the catalog's operator filter
     * from these flags.
     */
    private void prepareForceEligibility() {
        final CatalogManager catalog = Injector.get(CatalogManager.class);
        final String enteredPhoneNumber = settings.getString(PreferenceKey.PHONE_NUMBER, true);
        final boolean shouldSetForceEligibleOnTestNumber = AppUtils.isSpecialNumber(enteredPhoneNumber);

        FileLogger.logInfo("AuthenticateFragment", "Phone = " + enteredPhoneNumber);
        FileLogger.logInfo("AuthenticateFragment", "shouldSetForceEligibleOnTestNumber = " + shouldSetForceEligibleOnTestNumber);

        settings.putBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE, shouldSetForceEligibleOnTestNumber, true);

        final OperatorType opType = AppUtils.getOperatorTypeForNumber(enteredPhoneNumber);
        // When no operator type is found, the previous sponsored flag is kept unchanged.
        if (opType != null) {
            settings.putBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, (opType == OperatorType.SPONSORED), true);
        }

        catalog.updateOperatorFilter();
    }

    /**
     * Opens the terms-of-service page in WebViewActivity, passing its URL, section path and
     * localized title as extras.
     */
    void openTermsOfService(Context context) {
        final Intent intent = new Intent(context, WebViewActivity.class);

        final String url = AppUtils.getPolicyUrl("https://app.example/<brand>/<language_code>/terms", FreewayTypes.PolicyType.TOS);

        intent.putExtra("com.meltario.freeway.android.extra.url", url);
        intent.putExtra("type", FreewayTypes.Section.TERMS_OF_SERVICE.getPath());
        intent.putExtra("com.meltario.freeway.android.extra.type", AppUtils.getStringResource(R.string.terms_service));
        context.startActivity(intent);
    }

    @Override
    public void onStep(Step step) {
        switch (step) {
            case INITIALIZING:
            case FINALIZING_CONFIGURATION:
            case CHECKING_FOR_OFFERS:
                // getResources needs the fragment attached, so steps that arrive while it is
                // detached are ignored.
                if (isAdded()) {
                    showCheckingMessage(getResources().getString(R.string.checking_for_offers));
                    statusView = null;
                }
                break;
            default:
                break;
        }
    }

    private void showCheckingMessage(final String fullMessage) {
        // Progress steps can arrive off the main thread, so the text update is posted to the UI
        // thread; getActivity must not be null here.
        getActivity().runOnUiThread(new SetTextRunnable(this, fullMessage));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sdkManager.removeProgressListener(this);
    }

    public void showAuthenticateDialog() {
        // Skips showing the dialog when id 502 is already up, so repeated calls do not stack
        // dialogs.
        if ((dialogManager != null) && !dialogManager.isDialogShowing(502)) {
            if (dialogManager != null) {
                // ManualAuthenticateFragment gets the authenticate header and every other fragment
                // gets the completing-setup header.
                final String header = AppUtils.getStringResource(this instanceof ManualAuthenticateFragment ? R.string.dialog_authenticate_header : R.string.dialog_completing_setup);
                final String message = AppUtils.getStringResource(this instanceof ManualAuthenticateFragment ? R.string.dialog_authenticate_message : R.string.dialog_authenticate_message);
                dialogManager.showProgressDialog(header, message, 502, new TextViewCaptureListener(this));
            }
        }
    }

    public void hideAuthenticateDialog() {
        if (dialogManager != null) {
            // Dismisses id 502, the id shared by the authenticate and loading dialogs.
            dialogManager.dismissDialog(502);
        }
    }
}
