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
 * Static intro page with no state or listeners; it only inflates the layout and sets fonts.
 */
public class OnboardingFourFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view=inflater.inflate(AppResources.LayoutIds.fragment_intro_four,container,false);
        bindTypefaces(view);
        return view;
    }
    /**
     * Every id here must exist in fragment_intro_four. Otherwise findViewById returns null and the
     * setTypeface call throws.
     */
    private void bindTypefaces(View view){
        ((TextView)view.findViewById(AppResources.ViewIds.header_text)).setTypeface(Fonts.fontBoldItalic);
        ((TextView)view.findViewById(AppResources.ViewIds.tv_category)).setTypeface(Fonts.fontMedium);
        ((TextView)view.findViewById(AppResources.ViewIds.tv_viewalloffers)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(AppResources.ViewIds.featured_offer)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(AppResources.ViewIds.tv_appname)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(AppResources.ViewIds.cat_text)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(AppResources.ViewIds.cat_offer_text)).setTypeface(Fonts.fontMedium);
        ((TextView)view.findViewById(AppResources.ViewIds.sponsored_text)).setTypeface(Fonts.fontMono);
        ((TextView)view.findViewById(AppResources.ViewIds.offer)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(AppResources.ViewIds.my_total_text)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(AppResources.ViewIds.tv_claim_desc)).setTypeface(Fonts.fontLight);
    }
}
