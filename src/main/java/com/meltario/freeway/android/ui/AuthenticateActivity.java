/*
 * Runs phone-number authentication by showing either an automatic or a manual authentication
 * fragment. On start it asks for READ_PHONE_STATE if that is missing. It then reads the SIM's
 * number and country ISO, matches the ISO against the country list and strips a leading country
 * code from the number. The current fragment is kept in a field so that permission results,
 * received OTPs and back presses can be forwarded to it.
 */
package com.meltario.freeway.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.PermissionManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.ui.fragments.AuthenticateFragment;
import com.meltario.freeway.android.ui.fragments.AutoAuthenticateFragment;
import com.meltario.freeway.android.ui.fragments.ManualAuthenticateFragment;
import com.meltario.freeway.android.util.CountryCodeLoader;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthenticateActivity extends BaseLauncherActivity {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "AuthenticateActivity");

    /**
     * These country fields and phoneNumber are filled only by detectCountryFromSim(). They stay
     * null when detection does not run, and showNextFragment() copies whatever they hold into the
     * fragment arguments.
     */
    private String countryCode;

    private String phoneNumber;

    private String countryIso;

    private String countryName;

    /**
     * Holds the fragment last passed to showFragment(). loadCatalog() casts it to
     * AuthenticateFragment, so every fragment shown here must extend that type.
     */
    private Fragment fragment;

    private Handler currentHandler;
    private WebApiRequests.RequestOptions currentRequestOptions;
    /**
     * Set once the SMS receiver is registered, so onDestroy() unregisters only a receiver that was
     * actually added.
     */
    private boolean receiverRegistered;

    /**
     * The permission request does not block, so showNoInternetDialog() runs at once with the
     * current permission state. If the request is granted later, onPermissionsGranted(1003) runs
     * it again and the new fragment replaces the first one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (!(PermissionManager.getInstance().isGranted(this, PermissionManager.Permission.READ_PHONE_STATE))) {
            List<PermissionManager.Permission> permissions = new ArrayList<>();
            permissions.add(PermissionManager.Permission.READ_PHONE_STATE);
            requestPermissions(1003, permissions);
        }
        showNoInternetDialog();
    }

    /**
     * Request 1003 is the phone-state request made in onCreate(). On 1002 the SMS receiver is
     * registered first, and authentication then starts on the current fragment.
     */
    @Override
    protected void onPermissionsGranted(int requestCode) {
        if (requestCode == 1003) {
            showNoInternetDialog();
        } else if (requestCode == 1002) {
            isCatalogReady();
            loadCatalog();
        }
    }

    /**
     * Denial of 1003 changes nothing, since onCreate() already showed a fragment. Denial of 1002
     * still starts authentication, only without the SMS receiver.
     */
    @Override
    protected void onPermissionsDenied(int requestCode) {
        if (requestCode == 1002) {
            loadCatalog();
        }
    }
    
    private void loadCatalog() {
        ((AuthenticateFragment)fragment).authenticate(this, false);
    }

    /**
     * Saved country data or an isResume extra skips detection, because || stops before
     * detectCountryFromSim() is called. The automatic fragment is used only when detection
     * succeeds and the trimmed number passes isPhoneNumberUsable().
     */
    private void showNoInternetDialog() {
        if (hasSavedCountryInfo() || getIntent().getBooleanExtra("isResume", false) || !detectCountryFromSim()) {
            showNextFragment(false, new Bundle());
        } else {
            routeToNextScreen();
            showNextFragment(isPhoneNumberUsable(), new Bundle());
        }
    }

    private void isCatalogReady() {
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
        receiverRegistered = true;
    }


    /**
     * Runs only after detectCountryFromSim() returned true, so countryCode is non-empty for
     * substring(1). Take countryCode "+91": "+911234567890" (13 characters) starts with the code
     * and becomes "1234567890". "911234567890" loses the bare "91" and gives the same result. A
     * plus-prefixed number that does not start with the code loses only the plus.
     */
    private void routeToNextScreen() {
        AppUtils.showToast("Auto Detected Device Phone Number: " + this.phoneNumber, Toast.LENGTH_LONG, true);
        FileLogger.logInfo(TAG, "Auto Detected Device Phone Number: " + this.phoneNumber);
        if (this.phoneNumber.length() > 10) {
            if (this.phoneNumber.startsWith("+")) {
                this.phoneNumber = this.phoneNumber.startsWith(this.countryCode) && this.phoneNumber.length() >= 12 ? this.phoneNumber.substring(this.countryCode.length()) : this.phoneNumber.substring(1);
            } else {
                String code = this.countryCode.substring(1);
                if (this.phoneNumber.startsWith(code)) {
                    this.phoneNumber = this.phoneNumber.substring(code.length());
                }
            }
        }
    }

    /**
     * A number that still starts with "+" (one of ten characters or fewer is left untouched) or
     * has six characters or fewer leads to the manual fragment.
     */
    private boolean isPhoneNumberUsable() {
        return !this.phoneNumber.startsWith("+") && this.phoneNumber.length() > 6;
    }

    private boolean hasSavedCountryInfo() {
        return !(
                TextUtils.isEmpty(settings2.getString(PreferenceStore.PreferenceKey.COUNTRY_CODE, true))
                        || TextUtils.isEmpty(settings2.getString(PreferenceStore.PreferenceKey.COUNTRY_NAME, true))
                        || TextUtils.isEmpty(settings2.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER, true))
        );
    }

    /**
     * commitAllowingStateLoss() lets the replace run without an IllegalStateException even after
     * the state has been saved, though the change may then be lost on restore.
     */
    public void showFragment(Fragment fragment) {
        this.fragment = fragment;
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, this.fragment);
        transaction.commitAllowingStateLoss();
    }

    public void showNextFragment(boolean isShowAuto, Bundle bundle) {
        Fragment f;
        if (isShowAuto) {
            bundle.putString("countryCode", this.countryCode);
            bundle.putString("countryName", this.countryName);
            bundle.putString("countryISO", this.countryIso);
            bundle.putString("phoneNumer", this.phoneNumber);
            f = new AutoAuthenticateFragment();
            f.setArguments(bundle);
            showFragment(f);
        } else {
            // With no country code the manual fragment gets an empty bundle. The phone number is
            // never passed to the manual fragment.
            if (TextUtils.isEmpty(this.countryCode)) {
                f = new ManualAuthenticateFragment();
            } else {
                bundle.putString("countryCode", this.countryCode);
                bundle.putString("countryName", this.countryName);
                bundle.putString("countryISO", this.countryIso);
                f = new ManualAuthenticateFragment();
            }
            f.setArguments(bundle);
            showFragment(f);
        }
    }

    /**
     * Stores the base class's defaultRequest in currentRequestOptions before returning it;
     * getHandler() does the same with messageHandler.
     */
    public WebApiRequests.RequestOptions getRequestOptions() {
        this.currentRequestOptions = defaultRequest;
        return this.currentRequestOptions;
    }

    @Override
    public Handler getHandler() {
        this.currentHandler = messageHandler;
        return this.currentHandler;
    }

    @Override
    protected void onOtpReceived(String otp, boolean fillFlag) {
        if (fragment instanceof ManualAuthenticateFragment) {
            ((ManualAuthenticateFragment)fragment).setOtp(otp, fillFlag);
        } else if (fragment instanceof AutoAuthenticateFragment) {
            ((AutoAuthenticateFragment)fragment).setPhoneNumber(otp, fillFlag);
        }
    }

    /**
     * Without READ_PHONE_STATE nothing is read, and the result depends only on fields already
     * filled by an earlier call. With it, the ISO is compared case-insensitively against the
     * country list, only if Brand.shouldCheckAutoDetectNumber() accepts it, and the first match
     * wins. Success needs a non-empty number, name and code.
     */
    private boolean detectCountryFromSim() {
        if (PermissionManager.Permission.READ_PHONE_STATE.isStateGranted()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            this.phoneNumber = telephonyManager.getLine1Number();
            String isoName = telephonyManager.getSimCountryIso();
            FileLogger.logInfo(TAG, "AutoDetectedNumber : " + this.phoneNumber + " isoCode : " + isoName);
            List<CountryCodeLoader.Country> countries = CountryCodeLoader.loadCountries(this);
            if (!TextUtils.isEmpty(isoName) && Brand.shouldCheckAutoDetectNumber(isoName)) {
                Iterator<CountryCodeLoader.Country> it = countries.iterator();
                while (it.hasNext()) {
                    CountryCodeLoader.Country item = it.next();
                    if (item.getIsoName().toLowerCase().equals(isoName.toLowerCase())) {
                        this.countryName = item.getName();
                        this.countryCode = item.getCode();
                        this.countryIso = item.getIsoName();
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(this.phoneNumber) || TextUtils.isEmpty(this.countryName) || TextUtils.isEmpty(this.countryCode)) {
                return false;
            }
            return true;
        } else if (TextUtils.isEmpty(this.phoneNumber) || TextUtils.isEmpty(this.countryName) || TextUtils.isEmpty(this.countryCode)) {
            return false;
        } else {
            return true;
        }
    }
    


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unregisters only when the receiver was registered and RECEIVE_SMS is still granted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.receiverRegistered && PermissionManager.Permission.RECEIVE_SMS.isStateGranted()) {
            unregisterReceiver(smsReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen from the auto fragment, or from the manual fragment when
        // hasActivationCode() is true. Non-Roamfree brands first relaunch
        // FreewayLauncherActivity with isResume.
        if (fragment instanceof AutoAuthenticateFragment || ((fragment instanceof ManualAuthenticateFragment) && ((ManualAuthenticateFragment)fragment).hasActivationCode())) {
            if (!Brand.isRoamfree()) {
                Intent launchIntent = new Intent(this, FreewayLauncherActivity.class);
                launchIntent.putExtra("isResume", true);
                startActivity(launchIntent);
            }
            finish();
            return;
        }
        // From a manual fragment without an activation code, back switches to the automatic
        // fragment using the current detected fields, which may be null.
        showNextFragment(true, new Bundle());
    }

    /**
     * Message 1008 starts Appsee when config enables it and starts the timer service if it is not
     * already running. The message then still goes to the base class, as every other code does.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            default:
                return super.handleMessage(msg);
            case 1008:
                if (AppseeManager.getInstance().isEnabledInConfig()) {
                    AppseeManager.getInstance().start(true);
                }
                if (!FreewayUtils.isTimerServiceRunning(this)) {
                    AppUtils.startServiceCompat(this, FreewayManageTimerService.class);
                }
                return super.handleMessage(msg);
        }
    }

    @Override
    protected List<PermissionManager.Permission> getRequiredPermissions() {
        List<PermissionManager.Permission> permissions = new ArrayList<>();
        permissions.add(PermissionManager.Permission.RECEIVE_SMS);
        return permissions;
    }
}
