/*
 * Shows a detected phone number with its country code and asks the user to confirm it with yes and
 * no buttons, whose clicks go to AutoAuthenticateClickListener. onCreate copies the arguments into
 * the inherited phone and country fields. onViewCreated then builds the terms link, finds the
 * views, fills the number field and applies the light font. showCheckingMessage reports the chosen
 * answer with carrier details to the metrics tracker, and startAuthentication strips the plus sign
 * from the country code before the base class runs.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.R;

import java.util.HashMap;
import java.util.Map;

public class AutoAuthenticateFragment extends AuthenticateFragment {
    private Button yesButton, noButton;
    private TextView headerTextView, messageTextView;
    private EditText phoneNumberEditText;
    private View contentView;
    private TextView termsTextView;
    private View.OnClickListener clickListener;

    public AutoAuthenticateFragment() {
        // A single listener is shared by both buttons and holds this fragment so it can reach the
        // activity and showCheckingMessage.
        clickListener = new AutoAuthenticateClickListener(this);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must return a bundle here, or the first getString fails. The number is read
        // under the key phoneNumer, so callers must use that exact key.
        Bundle bundle = getArguments();
        phoneNumber = bundle.getString("phoneNumer");
        countryCode = bundle.getString("countryCode");
        countryName = bundle.getString("countryName");
        countryIso = bundle.getString("countryISO");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in contentView because setupTermsText reads it before
        // any other lookup.
        contentView = inflater.inflate(R.layout.fragment_auto_authenticate, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTermsText();
        messageTextView = view.findViewById(R.id.message_description);
        headerTextView = view.findViewById(R.id.header_textView);
        phoneNumberEditText = view.findViewById(R.id.phone_number_With_country_edit_text);
        yesButton = view.findViewById(R.id.yes_btn);
        noButton = view.findViewById(R.id.no_btn);
        // If countryCode is "+1" and phoneNumber is "5550100", the field reads "+1 5550100"; the
        // plus sign is kept until startAuthentication.
        phoneNumberEditText.setText(countryCode+" "+phoneNumber);
        yesButton.setOnClickListener(clickListener);
        noButton.setOnClickListener(clickListener);
        // buildAuthParams only sets the light typeface on the five views found above, so it must
        // run after those lookups.
        buildAuthParams();
    }
    private void buildAuthParams() {
        phoneNumberEditText.setTypeface(Fonts.fontLight);
        yesButton.setTypeface(Fonts.fontLight);
        noButton.setTypeface(Fonts.fontLight);
        headerTextView.setTypeface(Fonts.fontLight);
        messageTextView.setTypeface(Fonts.fontLight);
    }
    /**
     * detectedNoFlag is the button answer, "Yes" or "No", sent as the detected phone number
     * parameter. Carrier codes are added only when getMccMnc returns a non-empty array, with index
     * 0 as mcc and index 1 as mnc. The operator name is added only when it is non-empty.
     */
    final void showCheckingMessage(String detectedNoFlag) {
        String operatorName = Fonts.getNetworkOperatorName(ContextApplication.getContext());
        String[] mccMnc = Fonts.getMccMnc(ContextApplication.getContext());
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put(MetricsTracker.EventParam.detectedPhoneNumber.toString(), detectedNoFlag);
        if (mccMnc != null && mccMnc.length > 0) {
            extraInfo.put(MetricsTracker.EventParam.mcc.toString(), mccMnc[0]);
            extraInfo.put(MetricsTracker.EventParam.mnc.toString(), mccMnc[1]);
        }
        if (!TextUtils.isEmpty(operatorName))
            extraInfo.put(MetricsTracker.EventParam.operatorName.toString(), operatorName);
        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.USE_DETECTED_PHONE_NUMBER, extraInfo);
    }


    /**
     * The text is the terms prefix, then the link text, then a space, and only the link part is
     * made clickable. LinkMovementMethod lets that span receive taps.
     */
    private void setupTermsText() {
        termsTextView = contentView.findViewById(R.id.terms_of_service_textview);
        String termsOfServiceLink = AppUtils.getStringResource(R.string.terms_of_service_for_hyper_link);
        String activationCodeText = AppUtils.getStringResource(R.string.terms_of_service_text) + termsOfServiceLink + AppUtils.getStringResource(R.string.space);
        termsTextView.setText(makeClickableText(activationCodeText, termsOfServiceLink, true, getActivity()));
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void startAuthentication() {
        // Removes every plus sign from the field itself, for example "+44" becomes "44", so the
        // base class and any later read see the digits only.
        countryCode=countryCode.replace("+","");
        super.startAuthentication();
    }

    public void setPhoneNumber(String number, boolean isValid) {
        extraData = number;

    }
}
