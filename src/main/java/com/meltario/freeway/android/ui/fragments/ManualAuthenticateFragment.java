/*
 * Manual phone-number entry screen of the authentication flow. It fills the country and number
 * from saved preferences, from fragment arguments or from a brand default country. It then
 * validates the typed number, asks the user to confirm it in a dialog and starts authentication
 * with plus signs stripped from the country code. Clicks go through one shared
 * ManualAuthenticateClickListener, which reads the package-private fields actionBar,
 * phoneNumberEdit and confirmDialog, and the country picker result returns through
 * onActivityResult under request code 540. The phone field stays unfocusable until buildAuthParams
 * runs, so a number can only be typed once a country is set.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.core.app.ContextApplication;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.events.MetricsTracker.EventParam;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.events.MetricsTracker.OnboardingStep;
import com.meltario.freeway.android.util.CountryCodeLoader;
import com.meltario.freeway.android.R;

import java.util.HashMap;
import java.util.Map;

public class ManualAuthenticateFragment extends AuthenticateFragment {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "ManualAuthenticateFragment");
    private EditText countryCodeEdit;
    /**
     * Created anew by each showConfirmationDialog call; ConfirmDialogClickListener dismisses it.
     */
    Dialog confirmDialog;
    /**
     * One instance is shared by the back button, the OK button, the container, the country name
     * and the activation-code link, and it dispatches on view id.
     */
    private View.OnClickListener clickListener = new ManualAuthenticateClickListener(this);
    private TextView countryNameView;
    private Button okButton;
    EditText phoneNumberEdit;
    private TextView headerText;
    private TextView messageText;
    private View rootView;
    private TextView activationCodeLink;
    private TextView termsText;
    private TextView carrierChargesText;
    /**
     * Tinted orange_pressed when an OK tap passes validation, and reset to orange by the dialog's
     * edit button.
     */
    RelativeLayout actionBar;
    /**
     * Read from the isFromSelfVerificationPage argument in onCreate; it decides whether the back
     * button is shown.
     */
    private boolean fromSelfVerification;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preregister-screen event is skipped when the host activity's intent carries isResume
        // set to true.
        if (!getActivity().getIntent().getBooleanExtra("isResume", false)) {
            clearActivationCodeFlag();
        }
        // getArguments() must be non-null here; the flag defaults to false when absent.
        fromSelfVerification = getArguments().getBoolean("isFromSelfVerificationPage", false);
    }

    /**
     * Sends a PREREGISTER_SCREEN event for the ENTER_PHONE_NO step. It adds mcc and mnc from the
     * first two array entries when the array is non-empty, and the operator name when that is
     * non-empty.
     */
    private void clearActivationCodeFlag() {
        String networkOpt = Fonts.getNetworkOperatorName(ContextApplication.getContext());
        String[] mccMnc = Fonts.getMccMnc(ContextApplication.getContext());
        Map<String, Object> data = new HashMap<>();
        data.put(EventParam.screenName.toString(), OnboardingStep.ENTER_PHONE_NO.toString());
        if (mccMnc != null && mccMnc.length > 0) {
            data.put(EventParam.mcc.toString(), mccMnc[0]);
            data.put(EventParam.mnc.toString(), mccMnc[1]);
        }
        if (!TextUtils.isEmpty(networkOpt)) {
            data.put(EventParam.operatorName.toString(), networkOpt);
        }
        metricsTracker.trackEventWithProperties(EventType.PREREGISTER_SCREEN, data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manual_authenticate, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView backBtn = (ImageView) rootView.findViewById(R.id.back_btn);
        // The back button shows only when the fragment was opened from the self-verification page.
        if (fromSelfVerification) {
            backBtn.setVisibility(View.VISIBLE);
        } else {
            backBtn.setVisibility(View.GONE);
        }
        backBtn.setOnClickListener(clickListener);
        messageText = (TextView) rootView.findViewById(R.id.text_message1);
        actionBar = (RelativeLayout) rootView.findViewById(R.id.offer_rewards_actionbar);
        headerText = (TextView) rootView.findViewById(R.id.header_text);
        countryCodeEdit = (EditText) rootView.findViewById(R.id.country_code_edit_text);
        phoneNumberEdit = (EditText) rootView.findViewById(R.id.phone_number_edit_text);
        // The phone field starts unfocusable and becomes editable in buildAuthParams, which runs
        // only once a country code is known.
        phoneNumberEdit.setFocusable(false);
        carrierChargesText = (TextView) rootView.findViewById(R.id.carrierchargesdesc);
        okButton = (Button) rootView.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(clickListener);
        ((LinearLayout) rootView.findViewById(R.id.authenticate_activity_container)).setOnClickListener(clickListener);
        this.countryNameView = (TextView) rootView.findViewById(R.id.country_name);
        countryNameView.setOnClickListener(clickListener);
        // ROAMFREE, TECAPRO and VIOTECH hide the country name view, so the country picker cannot
        // be opened by tapping it, and use the message without a country.
        switch (Brand.getBrand()) {
            case ROAMFREE:
            case TECAPRO:
            case VIOTECH:
                messageText.setText(R.string.authenticate_descrptn_without_country);
                this.countryNameView.setVisibility(View.GONE);
                messageText.setText(R.string.authenticate_descrptn_without_country);
                break;
            default:
                messageText.setText(R.string.authenticate_descrptn);
                break;
        }
        activationCodeLink = (TextView) rootView.findViewById(R.id.already_have_activation_code);
        // Saved values take priority. Arguments and the brand default are consulted only when all
        // three saved values are empty; for example, a saved code with an empty name still takes
        // the saved branch.
        countryCode = settings.getString(PreferenceStore.PreferenceKey.COUNTRY_CODE, true);
        phoneNumber = settings.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER, true);
        countryName = settings.getString(PreferenceStore.PreferenceKey.COUNTRY_NAME, true);
        if (TextUtils.isEmpty(countryCode) && TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(countryName)) {
            // Argument values are used as given, without the plus_symbol prefix that the saved
            // branch adds.
            this.countryCode = getArguments().getString("countryCode", "");
            countryName = getArguments().getString("countryName", "");
            countryIso = getArguments().getString("countryISO", "");
            if (!TextUtils.isEmpty(countryCode)) {
                buildAuthParams();
            } else {
                // With no country code argument, the brand default is tried. For other brands
                // nothing is selected, and the phone field stays unfocusable until a country is
                // picked.
                selectDefaultCountry();
            }
        } else {
            phoneNumberEdit.setText(phoneNumber);
            // getCountryCode and startAuthentication later remove any '+' characters from this
            // field.
            this.countryCode = getResources().getString(R.string.plus_symbol) + countryCode;
            buildAuthParams();
        }
        // The activation-code link is shown only when hasActivationCode() reports true.
        if (hasActivationCode()) {
            activationCodeLink.setVisibility(View.VISIBLE);
        } else {
            activationCodeLink.setVisibility(View.GONE);
        }
        activationCodeLink.setOnClickListener(clickListener);
        // showTermsText must run before prepareForceEligibility, which sets the typeface on
        // termsText, the field assigned here.
        showTermsText();
        prepareForceEligibility();
    }

    /**
     * Builds the sentence from the terms text, the link text and a space, and makeClickableText
     * turns the link-text part into a link. LinkMovementMethod is what lets taps reach the
     * clickable span.
     */
    private void showTermsText() {
        termsText = (TextView) rootView.findViewById(R.id.terms_of_service_textview);
        String termsLinkText = AppUtils.getStringResource(R.string.terms_of_service_for_hyper_link);
        String fakeTermsAndConditionsStatement = AppUtils.getStringResource(R.string.terms_of_service_text) + termsLinkText + AppUtils.getStringResource(R.string.space);
        termsText.setText(makeClickableText(fakeTermsAndConditionsStatement, termsLinkText, false, getActivity()));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Stores the code in extraData, which AuthenticateCallback passes to VerificationActivity
     * under the otp extra.
     */
    public void setOtp(String otp, boolean fromGcm) {
        extraData = otp;
    }

    /**
     * Applies the light font to the header, message, country views, phone field, OK button and
     * terms text, and the symbol font to the carrier-charges text. Every one of these views must
     * already have been found.
     */
    private void prepareForceEligibility() {
        headerText.setTypeface(Fonts.fontLight);
        messageText.setTypeface(Fonts.fontLight);
        countryNameView.setTypeface(Fonts.fontLight);
        countryCodeEdit.setTypeface(Fonts.fontLight);
        phoneNumberEdit.setTypeface(Fonts.fontLight);
        okButton.setTypeface(Fonts.fontLight);
        termsText.setTypeface(Fonts.fontLight);
        this.carrierChargesText.setTypeface(Fonts.fontSymbol);
    }

    /**
     * Reads the field, drops one leading zero, and both stores the result in phoneNumber and
     * returns it. For example, 09171234567 becomes 9171234567; only the first zero is removed.
     */
    final String getPhoneNumberWithoutLeadingZero() {
        phoneNumber = phoneNumberEdit.getEditableText().toString();
        if (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.substring(1);
        }
        return phoneNumber;
    }

    @Override
    public String getPhoneNumber() {
        // Returns the raw field text, leading zero included.
        return phoneNumberEdit.getEditableText().toString();
    }

    @Override
    public String getCountryCode() {
        // Removes every '+' from the field, so +63 gives 63.
        return countryCodeEdit.getEditableText().toString().replace("+", "");
    }

    @Override
    public void startAuthentication() {
        // Order matters. The entered-number event goes first, then a non-null status disables the
        // OK button against a second tap. The fields are then copied into phoneNumber and
        // countryCode, without '+', before the parent starts the request.
        sendEnteredPhoneEvent();
        onStatusMessage("Ok");
        phoneNumber = phoneNumberEdit.getEditableText().toString();
        countryCode = countryCodeEdit.getEditableText().toString();
        countryCode = countryCode.replace("+", "");
        // applyLogLevel is skipped when is_development is true.
        if (!getResources().getBoolean(R.bool.is_development)) {
            AppUtils.applyLogLevel(settings, phoneNumber);
        }
        super.startAuthentication();
    }

    /**
     * Builds a fresh dialog each time. Back presses and outside touches cannot cancel it, so it
     * closes only through its edit or OK button.
     */
    final void showConfirmationDialog() {
        confirmDialog = new Dialog(getActivity());
        // The window feature has to be requested before setContentView.
        confirmDialog.requestWindowFeature(1);
        confirmDialog.setContentView(R.layout.activity_authentication_dialog);
        // Colour 0 gives the dialog window a fully transparent background.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        TextView numberFieldView = (TextView) confirmDialog.findViewById(R.id.phone_number);
        numberFieldView.setTypeface(Fonts.fontLight);
        ((TextView) confirmDialog.findViewById(R.id.number_confirmation)).setTypeface(Fonts.fontLight);
        ((TextView) confirmDialog.findViewById(R.id.confirm_message)).setTypeface(Fonts.fontLight);
        // Shows the code field, a space and the number field, for example +63 9171234567.
        numberFieldView.setText(countryCodeEdit.getEditableText().toString() + " " + phoneNumberEdit.getEditableText().toString());
        Button editBtn = (Button) confirmDialog.findViewById(R.id.edit_btn);
        editBtn.setTypeface(Fonts.fontCondensed);
        editBtn.setOnClickListener(new ConfirmDialogClickListener(this));
        Button okBtn = (Button) confirmDialog.findViewById(R.id.ok_btn);
        okBtn.setTypeface(Fonts.fontCondensed);
        okBtn.setOnClickListener(new ConfirmOkClickListener(this));
        confirmDialog.show();
    }

    @Override
    protected void onStatusMessage(String statusCode) {
        // Any non-null status disables the OK button and null enables it; the text itself is never
        // displayed.
        if (statusCode == null) {
            okButton.setClickable(true);
        } else {
            okButton.setClickable(false);
        }
    }

    /**
     * Rejects a number that is empty, that Patterns.PHONE does not match, that starts with 00, or
     * that is shorter than six characters. For example, 12345 fails on length and 0012345678 on
     * the 00 prefix. The error dialog and the report appear only when dialogManager is set, but
     * false is returned either way.
     */
    final boolean validatePhoneNumber() {
        String phoneNumber = phoneNumberEdit.getEditableText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            if (dialogManager != null) {
                dialogManager.showOkDialog(AppUtils.getStringResource(R.string.dialog_heading_error),
                        AppUtils.getStringResource(R.string.empty_fields_message), 538);
                ErrorReporter.getInstance().reportError(R.string.empty_fields_message, R.string.error_cause_authenticate_empty_phone_number, new Object[0]);
            }
            return false;
        } else if (!Patterns.PHONE.matcher(phoneNumber).matches() || phoneNumber.startsWith("00") || phoneNumber.length() < 6) {
            if (dialogManager != null) {
                dialogManager.showOkDialog(AppUtils.getStringResource(R.string.dialog_heading_error),
                        AppUtils.getStringResource(R.string.phone_no_invalid_message), 538);
                ErrorReporter.getInstance().reportError(R.string.phone_no_invalid_message, R.string.error_cause_authenticate_invalid_phone_number, new Object[]{phoneNumber});
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlocks the phone field and writes the current countryCode and countryName into the views;
     * it is called whenever a country becomes known.
     */
    public void buildAuthParams() {
        phoneNumberEdit.setFocusable(true);
        phoneNumberEdit.setFocusableInTouchMode(true);
        countryCodeEdit.setText(countryCode);
        countryNameView.setText(countryName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 540 with result -1 (Activity.RESULT_OK) updates the country fields from the
        // returned extras; cancelled or other results leave them unchanged.
        switch (requestCode) {
            case 540:
                switch (resultCode) {
                    case -1:
                        countryName = data.getStringExtra("country_name");
                        countryCode = data.getStringExtra("country_code");
                        countryIso = data.getStringExtra("country_iso");
                        buildAuthParams();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Maps each of the three brands to a fixed ISO code and takes the first loaded country whose
     * ISO name matches it, ignoring case. Other brands, or a code missing from the list, leave the
     * country unset.
     */
    private void selectDefaultCountry() {
        String selectedCountry = null;
        boolean hasDefaultCountry = true;
        switch (Brand.getBrand()) {
            case ROAMFREE:
                selectedCountry = "PH";
                break;
            case TECAPRO:
                selectedCountry = "VN";
                break;
            case VIOTECH:
                selectedCountry = "GH";
                break;
            default:
                hasDefaultCountry = false;
                break;
        }
        if (hasDefaultCountry && !TextUtils.isEmpty(selectedCountry)) {
            for (CountryCodeLoader.Country country : CountryCodeLoader.loadCountries(getActivity().getApplicationContext())) {
                if (country.getIsoName().toLowerCase().equals(selectedCountry.toLowerCase())) {
                    countryName = country.getName();
                    countryCode = country.getCode();
                    countryIso = country.getIsoName();
                    buildAuthParams();
                    return;
                }
            }
        }
    }

    /**
     * Sends the same PREREGISTER_SCREEN event as clearActivationCodeFlag, but for the
     * ENTERED_PHONE_NO step; startAuthentication calls it first.
     */
    private void sendEnteredPhoneEvent() {
        String networkOpt = Fonts.getNetworkOperatorName(ContextApplication.getContext());
        String[] mccMnc = Fonts.getMccMnc(ContextApplication.getContext());
        Map<String, Object> data = new HashMap<>();
        data.put(EventParam.screenName.toString(), OnboardingStep.ENTERED_PHONE_NO.toString());
        if (mccMnc != null && mccMnc.length > 0) {
            data.put(EventParam.mcc.toString(), mccMnc[0]);
            data.put(EventParam.mnc.toString(), mccMnc[1]);
        }
        if (!TextUtils.isEmpty(networkOpt)) {
            data.put(EventParam.operatorName.toString(), networkOpt);
        }
        metricsTracker.trackEventWithProperties(EventType.PREREGISTER_SCREEN, data);
    }

    public boolean isNotFromSelfVerification() {
        // Inverse of the isFromSelfVerificationPage argument read in onCreate.
        return !fromSelfVerification;
    }
}
