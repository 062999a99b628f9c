/*
 * Shows the referral introduction for new users, with a back button and a sign-up button wired to
 * FriendInviteNewUserClickListener. After the layout is inflated, views are bound and styled. An
 * operator check then picks between two variants: the earn variant fills its third instruction
 * with credit amounts read from the injected ConfigParams, and the plain referral program variant
 * does not.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;

public class FriendInviteNewUserFragment extends ConfiguredFragment {

    private View rootView;
    private LinearLayout instructionThreeContainer;
    private TextView referAndEarnText;
    private TextView instructionCountOneText;
    private TextView instructionCountTwoText;
    private TextView instructionCountThreeText;
    private TextView instructionOneDescriptionText;
    private TextView offerRewardText;
    private ImageButton backButton;
    private Button signUpButton;
    private TextView instructionTwoDescriptionText;
    private TextView instructionThreeDescriptionText;
    private TextView referProgramText;
    /**
     * Looked up when the fragment object is constructed, not in a lifecycle callback.
     */
    private ConfigParams creditsProvider = Injector.get(ConfigParams.class);
    /**
     * One listener serves both buttons and branches on the clicked view's id.
     */
    private View.OnClickListener clickListener = new FriendInviteNewUserClickListener(this);

    public FriendInviteNewUserFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // bindViews searches rootView, so it must be set before onViewCreated runs.
        rootView = inflater.inflate(R.layout.fragment_friend_invite_new_user_home, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: applyTypefaces and the code below use fields that bindViews fills, and
        // bindViews needs rootView from onCreateView.
        bindViews();
        applyTypefaces();
        offerRewardText.setText(AppUtils.getStringResource(R.string.back));
        backButton.setOnClickListener(clickListener);
        signUpButton.setOnClickListener(clickListener);

        // Same gate as the earn screen: only a non-sponsored operator, compared ignoring case,
        // outside parallel space shows the refer-and-earn title and the third instruction.
        if (!AppUtils.isRunningInParallelSpace() && AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())) {
            referProgramText.setVisibility(View.GONE);
            referAndEarnText.setVisibility(View.VISIBLE);
            instructionThreeContainer.setVisibility(View.VISIBLE);
            // The unit text is appended with no separator, so a referringCredits value of 50
            // becomes 50 followed directly by the mb string.
            String referringCredit = creditsProvider.getParam(ConfigParams.ParamKey.referringCredits) + AppUtils.getStringResource(R.string.mb);
            String referredCredit = creditsProvider.getParam(ConfigParams.ParamKey.referredCredits) + AppUtils.getStringResource(R.string.mb);
            // The referring credit is passed to the format string as its first argument and the
            // referred credit as its second.
            String description = String.format(AppUtils.getStringResource(R.string.instruction_three_discription), referringCredit, referredCredit);
            instructionThreeDescriptionText.setText(description);
        } else {
            // The third description is not filled on this path; its container is hidden instead.
            referProgramText.setVisibility(View.VISIBLE);
            instructionThreeContainer.setVisibility(View.GONE);
            referAndEarnText.setVisibility(View.GONE);
        }

    }

    /**
     * Only rootView lookups; each cast assumes the layout's view type for that id.
     */
    private void bindViews() {

        this.referAndEarnText = (TextView) this.rootView.findViewById(R.id.refer_and_earn_tv);
        this.instructionCountOneText = (TextView) this.rootView.findViewById(R.id.instruction_count_one_tv);
        this.instructionCountTwoText = (TextView) this.rootView.findViewById(R.id.instruction_count_two_tv);
        this.instructionCountThreeText = (TextView) this.rootView.findViewById(R.id.instruction_count_three_tv);
        this.instructionOneDescriptionText = (TextView) this.rootView.findViewById(R.id.instruction_one_description_tv);
        this.instructionTwoDescriptionText = (TextView) this.rootView.findViewById(R.id.instruction_two_description_tv);
        this.instructionThreeDescriptionText = (TextView) this.rootView.findViewById(R.id.instruction_three_description_tv);
        this.signUpButton = (Button) this.rootView.findViewById(R.id.sign_up_btn);
        this.backButton = (ImageButton) this.rootView.findViewById(R.id.back_btn);
        this.offerRewardText = (TextView) this.rootView.findViewById(R.id.offer_reward_txt);
        referProgramText = (TextView) this.rootView.findViewById(R.id.refer_program_tv);
        instructionThreeContainer = (LinearLayout) this.rootView.findViewById(R.id.instruction_three_container);

    }

    /**
     * Medium weight for the instruction numbers, light for the descriptions and back label,
     * condensed for the titles and the button.
     */
    private void applyTypefaces() {

        this.referAndEarnText.setTypeface(Fonts.fontCondensed);
        this.instructionCountOneText.setTypeface(Fonts.fontMedium);
        this.instructionCountTwoText.setTypeface(Fonts.fontMedium);
        this.instructionCountThreeText.setTypeface(Fonts.fontMedium);
        this.instructionOneDescriptionText.setTypeface(Fonts.fontLight);
        this.instructionTwoDescriptionText.setTypeface(Fonts.fontLight);
        this.instructionThreeDescriptionText.setTypeface(Fonts.fontLight);
        this.signUpButton.setTypeface(Fonts.fontCondensed);
        this.offerRewardText.setTypeface(Fonts.fontLight);
        this.referProgramText.setTypeface(Fonts.fontCondensed);

    }


}
