/*
 * Shows the pack activation offer: a terms check box whose text carries a link, upper-cased
 * activate and close buttons, and either the activation box or the unsupported box depending on
 * the errorType argument. Both button clicks go to ActivateMpccClickListener, which registers this
 * fragment with MpccActivationHandler. The handler later calls onResult, which opens the next
 * screen, finishes the activity and unregisters the fragment.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.MpccActivationHandler;
import com.meltario.freeway.android.ui.RoamfreeMessageActivity;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.R;

public class ActivateMpccFragment extends Fragment implements MpccActivationHandler.MpccActivationListener {


    private LinearLayout activateBox;

    private LinearLayout unsupportedBox;

    /**
     * Package-private so ActivateMpccClickListener can check whether the terms were agreed; it is
     * assigned in onViewCreated, so it is null until the view exists.
     */
    CheckBox tosCheckBox;

    public ActivateMpccFragment() {
    }

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    private View.OnClickListener activateMpccClickListener = new ActivateMpccClickListener(this);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_mpcc_offer, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activateBox = (LinearLayout) view.findViewById(R.id.mcpp_activate_box);
        unsupportedBox = (LinearLayout) view.findViewById(R.id.mcpp_unsupported_box);

        Button activateButton = (Button) view.findViewById(R.id.activate);
        tosCheckBox = (CheckBox) view.findViewById(R.id.mcpp_tos);

        String url="http://rcc.ap.roaming.example:86/smartph-up/#/terms";
        // The URL fills the terms string's placeholder, and the result is parsed as HTML so the
        // link becomes a span that LinkMovementMethod makes tappable.
        final String mcppTosText = getString(R.string.mcpp_tos_text, url);

        tosCheckBox.setText(Html.fromHtml(mcppTosText));
        tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        Button closeButton = (Button) view.findViewById(R.id.close);

        String mcppBtnText = AppUtils.getStringResource(R.string.mcpp_close);
        mcppBtnText = CaseFormatter.format(mcppBtnText, CaseFormatter.CaseMode.UPPER_CASE);
        closeButton.setText(mcppBtnText);

        mcppBtnText = AppUtils.getStringResource(R.string.mcpp_activate_btn);
        mcppBtnText = CaseFormatter.format(mcppBtnText, CaseFormatter.CaseMode.UPPER_CASE);
        activateButton.setText(mcppBtnText);

        activateButton.setOnClickListener(activateMpccClickListener);
        closeButton.setOnClickListener(activateMpccClickListener);

        Bundle bundle = getArguments();
        // With no arguments, neither box's visibility is changed, so the layout's own defaults
        // apply.
        if (bundle != null) {
            String errorType = bundle.getString("errorType");
            // Only this exact errorType shows the unsupported box; any other value, including a
            // missing one, shows the activation box.
            if ("open.unsupported.mpcc.activation".equals(errorType)) {
                View child = unsupportedBox;
                child.setVisibility(View.VISIBLE);
                activateBox.setVisibility(View.GONE);
            } else {
                View child = unsupportedBox;
                child.setVisibility(View.GONE);
                activateBox.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResult(MpccActivationHandler.MpccResponse mpccResponse) {

        com.d.a.a.FileLogger.logInfo("RoamFreeActivateMpccFragment", "mpccResponse : " + mpccResponse);

        // Responses to other request types are ignored, and the fragment stays registered.
        if (mpccResponse.getRequest().getRequestType() == MpccActivationHandler.MpccRequestType.ACTIVATE_PACK) {
            // A detached fragment has no activity to start from or finish, so it only stops
            // listening.
            if (getActivity() == null) {
                MpccActivationHandler.getInstance().unregisterListener(this);
                return;
            }
            Intent openIntent = new Intent();
            if (mpccResponse.getMpccError() == MpccActivationHandler.MpccError.success) {
                // On success the next screen is reached through an implicit intent action;
                // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to it.
                openIntent.setAction("com.meltario.sponsered.open.authenticate.roamfree");
                openIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            } else {
                // Any error opens the message activity with an empty errorType extra.
                openIntent = new Intent(getActivity(), RoamfreeMessageActivity.class);
                openIntent.putExtra("errorType", "");
            }
            // The new screen starts before this activity finishes, and the listener is removed
            // last.
            startActivity(openIntent);
            getActivity().finish();
            MpccActivationHandler.getInstance().unregisterListener(this);
        }
    }

}
