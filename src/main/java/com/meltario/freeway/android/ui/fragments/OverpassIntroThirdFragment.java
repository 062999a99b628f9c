/*
 * Builds the third intro screen: inflates its layout, fills the trial text with a four-hour
 * duration, applies the app fonts to each label and listens for the get-started button. A click
 * either returns RESULT_OK to a caller that opened the intro from help, or records the get-started
 * outcome with IntroActivity and opens the dashboard.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ui.IntroActivity;
import com.meltario.freeway.android.R;

/**
 * Fragment class to manage overpass intro screen item 3 logic part.
 */

public class OverpassIntroThirdFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept as fields because applyTypefaces styles them after onCreateView has found them.
     */
    private Button getStartedButton;
    private TextView unlimitedTrialDataText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_overpass_intro_third, container, false);
        getStartedButton = (Button) view.findViewById(R.id.get_statrted_btn);
        unlimitedTrialDataText = (TextView) view.findViewById(R.id.unlimited_trial_data_txt);
        // The format argument is the literal 4, a space and the localized hours string, so the
        // message names a 4-hour period.
        unlimitedTrialDataText.setText(String.format(AppUtils.getStringResource(R.string.unlimited_use_for),
                "4 " + AppUtils.getStringResource(R.string.hours)));
        getStartedButton.setOnClickListener(this);
        // Fonts are applied only after both fields are assigned, because applyTypefaces uses them
        // directly.
        applyTypefaces(view);
        return view;
    }

    /**
     * Headings get the condensed face, body lines the light face and the sponsored label the
     * display face. Each id must exist in this layout, or findViewById returns null and
     * setTypeface throws.
     */
    private void applyTypefaces(View view) {
        TextView textView = (TextView) view.findViewById(R.id.what_next_txt);
        textView.setTypeface(Fonts.fontCondensed);
        textView = (TextView) view.findViewById(R.id.select_app_txt);
        textView.setTypeface(Fonts.fontLight);
        textView = (TextView) view.findViewById(R.id.app_youtube_txt);
        textView.setTypeface(Fonts.fontLight);
        textView = (TextView) view.findViewById(R.id.choose_trial_offer_txt);
        textView.setTypeface(Fonts.fontLight);
        textView = (TextView) view.findViewById(R.id.unlimited_youtube_txt);
        textView.setTypeface(Fonts.fontLight);
        textView = (TextView) view.findViewById(R.id.trial_youtube_txt);
        textView.setTypeface(Fonts.fontLight);
        textView = (TextView) view.findViewById(R.id.exprience_more_data_txt);
        textView.setTypeface(Fonts.fontLight);
        textView = (TextView) view.findViewById(R.id.unlimite_data_txt);
        textView.setTypeface(Fonts.fontCondensed);
        textView = (TextView) view.findViewById(R.id.sponsored_txt);
        textView.setTypeface(Fonts.fontDisplay);
        getStartedButton.setTypeface(Fonts.fontLight);
        unlimitedTrialDataText.setTypeface(Fonts.fontCondensed);
    }

    @Override
    public void onClick(View v) {

        /*
         * If the user came from the help screen, finish this activity and return to the previous one;
         * otherwise hand over to the IntroActivity.
         */

        if (isAdded()) {
            // A missing isFromHelp extra counts as false, so only callers that set it get
            // RESULT_OK back. All others go through IntroActivity, which must be the host or the
            // cast throws.
            if (getActivity().getIntent().getBooleanExtra("isFromHelp", false)) {
                getActivity().setResult(FragmentActivity.RESULT_OK);
                getActivity().finish();
            } else {
                ((IntroActivity) getActivity()).trackIntroAction(IntroActivity.IntroOutcome.GET_STARTED.name(), 0);
                ((IntroActivity) getActivity()).openDashboard();
            }
        }
    }
}
