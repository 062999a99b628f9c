/*
 * Builds the first intro page: inflates its layout without attaching it, since the container
 * attaches the returned view, then applies the shared Fonts typefaces to its text views.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;

public class IntroFirstFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_intro_first, container, false);
		applyTypefaces(root);
		
		return root;
	}

	/**
	 * Titles get bold italic, app names and offer headings condensed, categories medium,
	 * descriptions light. Each id must exist in fragment_intro_first and be a TextView, or the
	 * cast or call throws while the view is created.
	 */
	private void applyTypefaces(View root) {
		((TextView)root.findViewById(R.id.tv_title)).setTypeface(Fonts.fontBoldItalic);
		((TextView)root.findViewById(R.id.tv_appname)).setTypeface(Fonts.fontCondensed);
		((TextView)root.findViewById(R.id.tv_category)).setTypeface(Fonts.fontMedium);
		((TextView)root.findViewById(R.id.tv_offer_title)).setTypeface(Fonts.fontCondensed);
		((TextView)root.findViewById(R.id.tv_detail_appname)).setTypeface(Fonts.fontCondensed);
		((TextView)root.findViewById(R.id.tv_detail_category)).setTypeface(Fonts.fontMedium);
		((TextView)root.findViewById(R.id.tv_detail_offer)).setTypeface(Fonts.fontCondensed);
		((TextView)root.findViewById(R.id.tv_offer_desc)).setTypeface(Fonts.fontLight);
		((TextView)root.findViewById(R.id.tv_offer_expire)).setTypeface(Fonts.fontLight);
		((TextView)root.findViewById(R.id.tv_claim_desc)).setTypeface(Fonts.fontLight);
	}
}
