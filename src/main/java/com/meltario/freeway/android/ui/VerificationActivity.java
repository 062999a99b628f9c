/*
 * Verifies a one-time code for the phone number and country code stored in settings2. A code
 * reaches onOtpReceived at creation from the "otp" extra; that method builds request JSON,
 * disables the submit button, shows progress dialog 502 and calls WebApiRequests.verifyCode.
 * resendOtp instead builds authentication JSON and calls authenticate under dialog 523. onCreate
 * registers the tracker progress listener and, with permission, the SMS receiver, which onDestroy
 * removes, and onStep shows setup progress on the UI thread.
 */
package com.meltario.freeway.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.d.a.a.DeviceId;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.PermissionManager;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.StepListener;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;
import com.meltario.smb.appsupport.FreewayUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends BaseLauncherActivity implements StepListener {

    @SuppressWarnings("unused")
    private static final String screenTag = LogTags.formatMessage(LogModule.COMMON_UI, "VerificationActivity");

    /**
     * Fetched from Injector in onCreate; buildAuthParams checks it for null before asking it for
     * an identity.
     */
    private com.meltario.freeway.android.BranchManager referralService;

    private String countryCode;
    private String phoneNumber;
    TextView pendingStatusText;

    private Button submitButton;

    EditText otp1EditText;
    EditText otp2EditText;
    EditText otp3EditText;
    EditText otp4EditText;


    /**
     * One listener handles both the submit button and the resend text view.
     */
    private View.OnClickListener clickListener = new VerifyButtonListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.meltario.freeway.android.R.layout.activity_verification);
        TextView mobileNumberTextView = (TextView) findViewById(com.meltario.freeway.android.R.id.mobile_number);
        mobileNumberTextView.setTypeface(Fonts.fontLight);

        TextView verificationTextView = (TextView) findViewById(com.meltario.freeway.android.R.id.vericationtext);
        verificationTextView.setTypeface(Fonts.fontLight);

        // Removed again in onDestroy, so the SDK manager stops calling back into a destroyed
        // activity.
        tracker.setProgressListener(this);
        referralService = Injector.get(com.meltario.freeway.android.BranchManager.class);

        otp1EditText = (EditText) findViewById(com.meltario.freeway.android.R.id.otp1_edit_text);
        otp2EditText = (EditText) findViewById(com.meltario.freeway.android.R.id.otp2_edit_text);
        otp3EditText = (EditText) findViewById(com.meltario.freeway.android.R.id.otp3_edit_text);
        otp4EditText = (EditText) findViewById(com.meltario.freeway.android.R.id.otp4_edit_text);

        otp1EditText.addTextChangedListener(new OtpEntryTextWatcher(this));
        otp2EditText.addTextChangedListener(new FirstFieldTextWatcher(this));
        otp3EditText.addTextChangedListener(new SecondFieldTextWatcher(this));
        otp4EditText.addTextChangedListener(new ReturnToFirstFieldWatcher(this));

        submitButton = (Button) findViewById(com.meltario.freeway.android.R.id.btn_submit);
        submitButton.setTypeface(Fonts.fontLight);
        submitButton.setOnClickListener(clickListener);
        (findViewById(com.meltario.freeway.android.R.id.resend_otp_text_view)).setOnClickListener(clickListener);

        Intent i = getIntent();
        // Phone number and country code must be read before the "otp" extra is handled, because
        // onOtpReceived puts them into the request.
        phoneNumber = settings2.getString(PreferenceKey.PHONE_NUMBER, true);
        countryCode = settings2.getString(PreferenceKey.COUNTRY_CODE, true);
        String extractedOtp = i.getStringExtra("otp");
        if (!TextUtils.isEmpty(extractedOtp)) {
            onOtpReceived(extractedOtp, true);
        }

        // Displays the plus_symbol string, then the country code, a space and the number.
        mobileNumberTextView.setText(getResources().getString(com.meltario.freeway.android.R.string.plus_symbol) + countryCode + " " + phoneNumber);
        // The SMS receiver is registered only with RECEIVE_SMS granted; onDestroy unregisters it
        // under the same check.
        if (PermissionManager.Permission.RECEIVE_SMS.isStateGranted()) {
            registerSmsReceiver();
        }
    }

    private void registerSmsReceiver() {
        // Listens for the platform SMS_RECEIVED broadcast with the inherited smsReceiver.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (PermissionManager.Permission.RECEIVE_SMS.isStateGranted()) {
            unregisterReceiver(smsReceiver);
        }
        tracker.removeProgressListener(this);
    }


    final void clearActivationCodeFlag() {
        settings2.putBoolean(PreferenceKey.ALREADY_HAS_ACTIVATION_CODE, false, true);
    }

    @Override
    protected void onOtpReceived(String otp, boolean fromIntent) {
        // The source of the code is recorded before the request is built, so the event is sent
        // even if starting the request fails.
        trackOtpEntry(fromIntent);
        // processStart is logged as the start of the verifyCode timing and also handed to
        // VerificationCallback.
        long processStart = System.currentTimeMillis();
        AppUtils.logApiTiming(0L, processStart, "verifyCode");
        JSONObject params = buildVerificationParams(otp);
        // A non-null label disables the button while the request runs; the catch below restores it
        // by passing null.
        setSubmitButtonState(getResources().getString(com.meltario.freeway.android.R.string.submitting));
        dialogManager.showProgressDialog(getResources().getString(com.meltario.freeway.android.R.string.dialog_completing_setup),
                getResources().getString(com.meltario.freeway.android.R.string.validating_code),
                502, new FieldFocusListener(this));
        try {
            // If building or sending the request throws here, dialog 502 is dismissed with the
            // same id it was shown under and the submit button is restored.
            WebApiRequests.verifyCode(new VerificationCallback(this, messageHandler, dialogManager, this, false, processStart), params, defaultRequest);
        } catch (Exception e) {
            e.printStackTrace();
            dialogManager.dismissDialog(502);
            setSubmitButtonState(null);
        }
    }

    /**
     * The verify request always carries phone number, country code, code, advertising id, device
     * secret, app version and the root-check flag. The sandbox key is added when IS_SANDBOX_KEY is
     * set, and appKey and imei only when non-empty. A JSON or IO failure is printed and the fields
     * added so far are still returned, so the object may be partial.
     */
    private JSONObject buildVerificationParams(String otp) {
        final JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNumber);
            params.put("countryCode", countryCode);
            params.put("code", otp);
            params.put("advertiserId", AppUtils.getAdvertisingIdCached());
            params.put("deviceSecret", DeviceId.getDeviceId(getApplicationContext()));
            params.put("appVersion", AppUtils.getVersionName(getApplicationContext()));
            if (settings2.getBoolean(PreferenceKey.IS_SANDBOX_KEY, true)) {
                params.put("sandboxKey", settings2.getString(PreferenceKey.SANDBOX_KEY, true));
            }
            String appKey = Brand.getAppKey(settings2);
            if (!TextUtils.isEmpty(appKey)) {
                params.put("appKey", appKey);
            }
            String deviceId = AppUtils.getDeviceId(getApplicationContext());

            if (!TextUtils.isEmpty(deviceId)) {
                params.put("imei", deviceId);
            }
            params.put("isRootDevice", AppUtils.isDeviceCheckPassed());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Same fields as the verify request minus the code, plus referredUser set to BRANCH when the
     * referral service has an identity, and the CleverTap and AppsFlyer ids when non-empty.
     * Failures are printed and the partly filled object is returned.
     */
    private JSONObject buildAuthParams() {
        final JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNumber);
            params.put("countryCode", countryCode);
            params.put("advertiserId", AppUtils.getAdvertisingIdCached());
            params.put("deviceSecret", DeviceId.getDeviceId(getApplicationContext()));
            params.put("appVersion", AppUtils.getVersionName(getApplicationContext()));
            if (settings2.getBoolean(PreferenceKey.IS_SANDBOX_KEY, true)) {
                params.put("sandboxKey", settings2.getString(PreferenceKey.SANDBOX_KEY, true));

            }
            String appKey = Brand.getAppKey(settings2);
            if (!TextUtils.isEmpty(appKey)) {
                params.put("appKey", appKey);

            }
            String deviceId = AppUtils.getDeviceId(getApplicationContext());


            if (!TextUtils.isEmpty(deviceId)) {
                params.put("imei", deviceId);
            }

            if (!(referralService == null) && referralService.hasIdentity()) {
                params.put("referredUser", com.meltario.freeway.android.util.FreewayTypes.ReferralProvider.BRANCH.name());
            }
            params.put("isRootDevice", AppUtils.isDeviceCheckPassed());
            String clevertapId = AppUtils.getCleverTapId(getApplicationContext());
            if (!TextUtils.isEmpty(clevertapId)) {
                params.put("clevertapId", clevertapId);
            }

            String appsFlyerId = AppUtils.getAppsFlyerId(getApplicationContext());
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

    private void trackOtpEntry(boolean fromIntent) {
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        Map<String, Object> params = new HashMap<>();
        String key = MetricsTracker.EventParam.automatic.toString();
        // The automatic property is "1" for a code taken from the intent and "0" otherwise.
        String value = fromIntent ? "1" : "0";
        params.put(key, value);
        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.ENTERED_PIN, params);

    }

    /**
     * null restores the submit label and makes the button clickable; any other label, such as the
     * submitting text during verification, is shown with clicks turned off.
     */
    private void setSubmitButtonState(String label) {
        if (label == null) {
            submitButton.setText(com.meltario.freeway.android.R.string.submit);
            submitButton.setClickable(true);
        } else {
            submitButton.setText(label);
            submitButton.setClickable(false);
        }
    }


    /**
     * Requests a new code by calling authenticate with the auth params under dialog 523; only a
     * throw while starting the call dismisses that dialog here, and the submit button is not
     * touched.
     */
    final void resendOtp() {
        JSONObject params = buildAuthParams();
        dialogManager.showProgressDialog(getResources().getString(com.meltario.freeway.android.R.string.dialog_laucher_activity_loading_header),
                getResources().getString(com.meltario.freeway.android.R.string.dialog_laucher_activity_loading_message), 523);
        try {
            WebApiRequests.authenticate(new AuthenticateCallback(this, messageHandler, dialogManager, this, false),
                    params, defaultRequest);
        } catch (Exception e) {
            e.printStackTrace();
            dialogManager.dismissDialog(523);
        }

    }

    @Override
    public void onBackPressed() {
        // Back returns to AuthenticateActivity with isResume set to true and finishes this screen
        // instead of using the default back behavior.
        Intent authenticateIntent = new Intent(this, AuthenticateActivity.class);
        authenticateIntent.putExtra("isResume", true);
        startActivity(authenticateIntent);
        finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1008:
                // On 1008 the session recording starts when the config enables it, and the timer service is
                // started unless it is already running. The message still reaches the base
                // handler.
                if (AppseeManager.getInstance().isEnabledInConfig()) {
                    AppseeManager.getInstance().start(true);
                }
                if (!FreewayUtils.isTimerServiceRunning((Context) this)) {
                    AppUtils.startServiceCompat(this, FreewayManageTimerService.class);
                }
                break;
        }

        return super.handleMessage(msg);
    }

    /**
     * Shows the offer-check status for the early setup steps.
     *
     * @param step {@link StepListener.Step}
     */
    @Override
    public void onStep(StepListener.Step step) {
        // Initializing, finalizing configuration and checking for offers all show the same
        // checking-for-offers text and clear pendingStatusText; other steps change nothing.
        switch (step) {
            case INITIALIZING:
            case FINALIZING_CONFIGURATION:
            case CHECKING_FOR_OFFERS:

                showStatusOnUi(getResources().getString(com.meltario.freeway.android.R.string.checking_for_offers));
                pendingStatusText = null;
                break;
            default:
                break;
        }

    }

    /**
     * Posts through runOnUiThread so the update runs on the UI thread whatever thread calls it;
     * when already on the UI thread the runnable runs at once.
     */
    void showStatusOnUi(String s) {
        runOnUiThread(new SetOtpTextRunnable(this, s));
    }
}
