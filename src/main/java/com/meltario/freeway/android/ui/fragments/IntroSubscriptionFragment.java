/*
 * Shows a static subscription intro page: onCreateView inflates fragment_intro_subscription and
 * hands it to initViews, which looks up three offer radio buttons and applies typefaces to the
 * page's labels and buttons. The radio buttons are made non-clickable, and nothing in this class
 * reacts to a selection, so the page only displays the offers.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;

public class IntroSubscriptionFragment extends Fragment {

	/**
	 * Offer radio buttons kept as fields; they are assigned in initViews and only used there.
	 */
	private RadioButton weekOneTimeRadio;
	private RadioButton weekSaveOneTimeRadio;
	private RadioButton monthOneTimeRadio;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself;
		// attaching it here as well would fail when the framework adds it.
		View view = inflater.inflate(R.layout.fragment_intro_subscription, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		weekOneTimeRadio = (RadioButton) view.findViewById(R.id.week_one_time_charge_rb);
		weekSaveOneTimeRadio = (RadioButton) view.findViewById(R.id.week_save_one_time_charge_rb);
		monthOneTimeRadio = (RadioButton) view.findViewById(R.id.month_one_time_charge_rb);

		// setClickable(false) stops touches from toggling the buttons, so their checked state
		// stays whatever the layout declares.
		weekOneTimeRadio.setClickable(false);
		weekSaveOneTimeRadio.setClickable(false);
		monthOneTimeRadio.setClickable(false);
		
		((TextView) view.findViewById(R.id.tv_subscription_title)).setTypeface(Fonts.fontMedium);
		((TextView) view.findViewById(R.id.tv_subscription_appname)).setTypeface(Fonts.fontCondensed);
		((TextView) view.findViewById(R.id.tv_category_youtube)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.tv_offer_title_subscription)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.choose_your_offer)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.week_one_time_charge)).setTypeface(Fonts.fontCondensed);
		((TextView) view.findViewById(R.id.one_time_charge)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.week_save_one_time_charge)).setTypeface(Fonts.fontCondensed);
		((TextView) view.findViewById(R.id.save_one_time_charge)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.month_one_time_charge)).setTypeface(Fonts.fontCondensed);
		((TextView) view.findViewById(R.id.month_save_one_time_charge)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.direction)).setTypeface(Fonts.fontCondensed);
		((TextView) view.findViewById(R.id.choose_offer)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.select_buy_now)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.receive_unlimited_data)).setTypeface(Fonts.fontLight);
		((TextView) view.findViewById(R.id.select_offer)).setTypeface(Fonts.fontMedium);
		((TextView) view.findViewById(R.id.tv_buy_now_desc)).setTypeface(Fonts.fontMedium);
		((Button) view.findViewById(R.id.buy_now_button)).setTypeface(Fonts.fontLight);
		((Button) view.findViewById(R.id.intro_subscription_button)).setTypeface(Fonts.fontMedium);
		((TextView) view.findViewById(R.id.offer_text_week)).setTypeface(Fonts.fontCondensed);
		((TextView) view.findViewById(R.id.offer_text_month)).setTypeface(Fonts.fontCondensed);

	}
}
