package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.resources.AppResources;

/**
 * Intro page with subscription-management instructions. It only inflates its layout and sets
 * fonts.
 */
public class IntroSubscriptionOverpassFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(AppResources.LayoutIds.fragment_intro_subscription_overpass, container, false);
        applyFonts(view);
        return view;
    }

    /**
     * Each id must resolve to a TextView in fragment_intro_subscription_overpass. A missing one
     * makes onCreateView throw.
     */
    private void applyFonts(View view) {
        ((TextView) view.findViewById(AppResources.ViewIds.overpass_header)).setTypeface(Fonts.fontMedium);
        ((TextView) view.findViewById(AppResources.ViewIds.overpass_text)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(AppResources.ViewIds.manage_subscription_tv)).setTypeface(Fonts.fontMedium);
        ((TextView) view.findViewById(AppResources.ViewIds.launch_playstore_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(AppResources.ViewIds.tap_menu_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(AppResources.ViewIds.tap_freeway_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(AppResources.ViewIds.tap_freeway_detail_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(AppResources.ViewIds.select_option_tv)).setTypeface(Fonts.fontLight);
    }


}
