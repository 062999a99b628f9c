/*
 * Shows the referral earn screen and keeps its earned balance current. onCreate registers the
 * fragment as balance listener on the injected BranchManager, onStart starts a session, and
 * onDestroy clears the listener. Each balance callback is posted to the UI thread as an
 * EarnedPointsUpdater, which calls back into addEarnedDigit and addUnitLabel to rebuild the row.
 * Those helpers need the activity and views captured in onCreateView and onViewCreated.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;

public class FriendInviteEarnFragment extends ConfiguredFragment implements BranchManager.BalanceListener {

	private View rootView;
	private Button shareLinkButton;
	private ImageButton backButton;
	private TextView offerRewardText;
	private TextView referAndEarnText;
	private TextView thanksForJoiningText;
	private TextView friendNumberText;
	private TextView friendUsedLinkText;
	private TextView keepSharingText;
	/**
	 * Package-visible, like activity and earnedPointContainer, so EarnedPointsUpdater can show,
	 * hide and fill them.
	 */
	TextView programInfoText;
	private RelativeLayout friendNumberContainer;
	private BranchManager branchManager;
	/**
	 * Set in onCreateView; until then onBalanceChanged drops every update.
	 */
	Activity activity;
	/**
	 * Shared by the back and share buttons; the listener tells them apart by view id.
	 */
	private View.OnClickListener clickListener = new FriendInviteEarnClickListener(
			this);
	LinearLayout earnedPointContainer;
	private LinearLayout earnInfoContainer;
	private View spaceView;

	/**
	 * Unit label size, passed to setTextSize, which reads it as scaled pixels.
	 */
	private int textSize = 20;

	

	public FriendInviteEarnFragment() {

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.branchManager = Injector.get(BranchManager.class);
		// Registered before any view exists; callbacks that arrive before onCreateView are
		// discarded by the activity check in onBalanceChanged.
		branchManager.setBalanceListener(this);

	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate before the fragment goes away.
		branchManager.setBalanceListener(null);
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		rootView = inflater.inflate(
				R.layout.fragment_friend_invite_earn, null);
		// Capturing the activity here enables onBalanceChanged and the digit helpers, which build
		// their views with it.
		this.activity = getActivity();

		return rootView;

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// bindViews must run first, because applyTypefaces and the branch below dereference the
		// fields it fills.
		bindViews();
		applyTypefaces();

		// Only a non-sponsored operator outside parallel space gets the earn info block and the
		// refer-and-earn title. Every other case hides the block, shows the spacer and uses the
		// referral program title; the operator name is compared ignoring case.
		if (!AppUtils.isRunningInParallelSpace()
				&& AppUtils.getOperatorTypeName().equalsIgnoreCase(
						OperatorType.NON_SPONSORED.name())) {
			earnInfoContainer.setVisibility(View.VISIBLE);
			spaceView.setVisibility(View.GONE);
			referAndEarnText.setText(AppUtils
					.getStringResource(R.string.returning_home_refer_and_earn_text));
		} else {
			earnInfoContainer.setVisibility(View.GONE);
			spaceView.setVisibility(View.VISIBLE);
			referAndEarnText.setText(AppUtils
					.getStringResource(R.string.refrel_program));
		}
		offerRewardText.setText(AppUtils
				.getStringResource(R.string.back));
		backButton.setOnClickListener(clickListener);
		shareLinkButton.setOnClickListener(clickListener);

	}

	// Appends the unit label after the earned digits.
	final void addUnitLabel() {
		// Built in code rather than inflated; its left padding separates it from the last digit.
		TextView unitTv = new TextView(activity);
		unitTv.setTextColor(AppUtils
				.getColorValue(R.color.White));
		unitTv.setTypeface(Fonts.fontMedium);
		unitTv.setText(AppUtils.getStringResource(R.string.mb));
		unitTv.setTextSize(textSize);
		unitTv.setPadding(activity.getResources().getDimensionPixelSize(
				R.dimen.padding_left_unit), 0, 0, 0);
		unitTv.setTextColor(AppUtils.getColorValue(R.color.White));
		earnedPointContainer.addView(unitTv);
	}

	private void bindViews() {
		this.offerRewardText = (TextView) this.rootView
				.findViewById(R.id.offer_reward_txt);
		this.backButton = (ImageButton) this.rootView
				.findViewById(R.id.back_btn);
		this.referAndEarnText = (TextView) this.rootView
				.findViewById(R.id.refer_and_earn_tv);
		this.thanksForJoiningText = (TextView) this.rootView
				.findViewById(R.id.thanks_for_joining_tv);
		this.friendNumberText = (TextView) this.rootView
				.findViewById(R.id.friend_number);
		this.friendNumberContainer = (RelativeLayout) this.rootView
				.findViewById(R.id.friend_number_container);
		this.friendUsedLinkText = (TextView) this.rootView
				.findViewById(R.id.friend_have_used_your_link_tv);
		this.programInfoText = (TextView) this.rootView
				.findViewById(R.id.with_the_refer_and_earn_program_tv);
		this.keepSharingText = (TextView) this.rootView
				.findViewById(R.id.keep_sharing_your_link);
		this.shareLinkButton = (Button) this.rootView
				.findViewById(R.id.share_link_button);
		this.earnedPointContainer = (LinearLayout) this.rootView
				.findViewById(R.id.earned_point_container);
		this.spaceView = this.rootView
				.findViewById(R.id.space_view);
		this.earnInfoContainer = (LinearLayout) this.rootView
				.findViewById(R.id.earn_info_container);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the screen starts the session again.
		branchManager.startSession();

	}

	private void applyTypefaces() {
		this.offerRewardText.setTypeface(Fonts.fontLight);
		this.referAndEarnText.setTypeface(Fonts.fontCondensed);
		this.thanksForJoiningText.setTypeface(Fonts.fontCondensed);
		this.friendNumberText.setTypeface(Fonts.fontLight);
		this.friendUsedLinkText.setTypeface(Fonts.fontLight);
		this.programInfoText.setTypeface(Fonts.fontLight);
		this.keepSharingText.setTypeface(Fonts.fontLight);
		this.shareLinkButton.setTypeface(Fonts.fontCondensed);
	}

	// Adds one digit of the earned balance as its own view.
	final void addEarnedDigit(String digit) {
		// Inflating with the container as parent but without attaching gives the view LinearLayout
		// params, which the cast below relies on.
		View digitView = LayoutInflater.from(activity).inflate(
				R.layout.earn_point_view,
				earnedPointContainer, false);
		TextView digitTv = (TextView) digitView.findViewById(R.id.earning_tv);
		digitTv.setText(digit);
		LinearLayout.LayoutParams  params = (LinearLayout.LayoutParams) digitView.getLayoutParams();
		// Only the right margin is set, so each digit, the last included, is followed by the same
		// gap before the next view.
		params.setMargins(0, 0, activity
			.getResources()
			.getDimensionPixelSize(
				R.dimen.margin_between_earning_point), 0);
		digitView.setLayoutParams(params);
		earnedPointContainer.addView(digitView);
		
	}

	@Override
	public void onBalanceChanged(String balance) {
		// isAdded screens out callbacks once the fragment is detached, even though activity stays
		// set. The update is posted to the UI thread because it changes views.
		if (activity != null && isAdded())
			activity.runOnUiThread(new EarnedPointsUpdater(this, balance));
	}

}
