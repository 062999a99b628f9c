/*
 * Inflates the fourth intro page and gives its text views typefaces from the shared Fonts holders
 * before returning the view. The fragment keeps no state and reacts to no input, so the inflated
 * layout is all it shows.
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

public class OnboardingFourFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the view to the container later, so
        // inflate only uses container for layout parameters.
        View view=inflater.inflate(R.layout.fragment_intro_four,container,false);
        bindTypefaces(view);
        return view;
    }
    /**
     * Every lookup is cast straight to TextView, so each listed id must exist in
     * fragment_intro_four as a TextView or subclass. A missing id would throw a
     * NullPointerException while the view is being created.
     */
    private void bindTypefaces(View view){
        ((TextView)view.findViewById(R.id.header_text)).setTypeface(Fonts.fontBoldItalic);
        ((TextView)view.findViewById(R.id.tv_category)).setTypeface(Fonts.fontMedium);
        ((TextView)view.findViewById(R.id.tv_viewalloffers)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(R.id.featured_offer)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(R.id.tv_appname)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(R.id.cat_text)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(R.id.cat_offer_text)).setTypeface(Fonts.fontMedium);
        ((TextView)view.findViewById(R.id.sponsored_text)).setTypeface(Fonts.fontMono);
        ((TextView)view.findViewById(R.id.offer)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(R.id.my_total_text)).setTypeface(Fonts.fontLight);
        ((TextView)view.findViewById(R.id.tv_claim_desc)).setTypeface(Fonts.fontLight);
    }
}
