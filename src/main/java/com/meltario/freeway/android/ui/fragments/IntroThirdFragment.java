/*
 * Builds the third intro page: inflates its layout unattached and sets typefaces from the shared
 * Fonts on its text views before returning it.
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

public class IntroThirdFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_intro_third, container, false);
		applyTypefaces(root);
		
		return root;
	}

	/**
	 * Every id looked up here must be a TextView in fragment_intro_third, otherwise view creation
	 * throws; the header is bold italic and amounts and categories medium.
	 */
	private void applyTypefaces(View root) {
		((TextView)root.findViewById(R.id.earn_free_top_up_header_tv)).setTypeface(Fonts.fontBoldItalic);
		((TextView)root.findViewById(R.id.install_useapp_earntopup)).setTypeface(Fonts.fontLight);
		((TextView)root.findViewById(R.id.offer_txt)).setTypeface(Fonts.fontLight);
		((TextView)root.findViewById(R.id.earnamount)).setTypeface(Fonts.fontMedium);
		((TextView)root.findViewById(R.id.app_name)).setTypeface(Fonts.fontCondensed);
		((TextView)root.findViewById(R.id.catgory_name)).setTypeface(Fonts.fontMedium);
		((TextView)root.findViewById(R.id.app_desc)).setTypeface(Fonts.fontMedium);
	}
}
