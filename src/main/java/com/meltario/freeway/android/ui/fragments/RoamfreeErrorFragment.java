/*
 * Shows a setup error screen whose heading and visible box depend on the errorType argument.
 * onCreateView fills the emoji-bearing messages and upper-cases the button labels. onViewCreated
 * then picks the heading, reveals one box and attaches RoamfreeErrorClickListener only to the
 * button that box needs.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.R;

public class RoamfreeErrorFragment extends Fragment {

    /**
     * Kept as a field because its text is chosen in onViewCreated, after onCreateView has found
     * it.
     */
    private TextView errorTextView;

    // Emoji code points inserted into the error texts
    private int emojiAirplane = 0x1F914;

    private int emojiUnsupported = 0x1F61E;

    private View.OnClickListener roamfreeErrorClickListener = new RoamfreeErrorClickListener(this);

    public RoamfreeErrorFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_roamfree_error, container, false);

        // Each code point is turned into a string and passed as the format argument of its error
        // message.
        String airplaneText = getResources().getString(R.string.setup_error_airplane_text, AppUtils.codePointToString(emojiAirplane));
        String unsupportedText = getResources().getString(R.string.setup_error_unsupported_text, AppUtils.codePointToString(emojiUnsupported));

        TextView airPlaneErrorTV = (TextView) view.findViewById(R.id.error_airplane);
        TextView unsupportedErrorTV = (TextView) view.findViewById(R.id.error_unsupported);

        Button airplaneButton = (Button) view.findViewById(R.id.airplane_btn);
        Button openPortalButton = (Button) view.findViewById(R.id.open_cportal_btn);
        Button roamingButton = (Button) view.findViewById(R.id.roaming_btn);

        errorTextView = (TextView) view.findViewById(R.id.setup_error_tv);

        // Each label is read, upper-cased with CaseFormatter and then set; the same local is
        // reused for all three buttons.
        String setupErrorBtnText;
        setupErrorBtnText = AppUtils.getStringResource(R.string.airplane_btn);
        setupErrorBtnText = CaseFormatter.format(setupErrorBtnText, CaseFormatter.CaseMode.UPPER_CASE);
        airplaneButton.setText(setupErrorBtnText);

        setupErrorBtnText = AppUtils.getStringResource(R.string.open_cportal_btn);
        setupErrorBtnText = CaseFormatter.format(setupErrorBtnText, CaseFormatter.CaseMode.UPPER_CASE);
        openPortalButton.setText(setupErrorBtnText);

        setupErrorBtnText = AppUtils.getStringResource(R.string.roaming_btn);
        setupErrorBtnText = CaseFormatter.format(setupErrorBtnText, CaseFormatter.CaseMode.UPPER_CASE);
        roamingButton.setText(setupErrorBtnText);

        airPlaneErrorTV.setText(airplaneText);
        unsupportedErrorTV.setText(unsupportedText);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, no box is made visible and no button gets a click listener.
        Bundle bundle = getArguments();
        if (bundle != null) {

            String errorType = bundle.getString("errorType");

            // Stays null for an unknown or missing errorType; then the heading keeps its layout
            // text and no box is shown.
            View child = null;

            int airPlaneBtnId = R.id.airplane_btn;
            // The no-network case shows pdp_ctx_box under the general setup error heading and
            // attaches no button listener.
            if ("open.no.internet.no.network".equals(errorType)) {
                errorTextView.setText(R.string.setup_error_text);
                child = view.findViewById(R.id.pdp_ctx_box);
            } else if ("open.no.internet.airplane.mode.on".equals(errorType)) {
                errorTextView.setText(R.string.setup_error_text);
                child = view.findViewById(R.id.airplane_box);

                Button airplaneButton = (Button) view.findViewById(airPlaneBtnId);
                airplaneButton.setOnClickListener(roamfreeErrorClickListener);

            } else if ("activate.roaming.pack".equals(errorType)) {
                errorTextView.setText(R.string.sorry_inconvenience);
                child = view.findViewById(R.id.unsupported_box);

                Button openPortalButton = (Button) view.findViewById(R.id.open_cportal_btn);
                openPortalButton.setOnClickListener(roamfreeErrorClickListener);
            }

            // Only the chosen box is made visible; the others keep the visibility the layout gives
            // them.
            if (child != null) {
                child.setVisibility(View.VISIBLE);
            }
        }
    }
}
