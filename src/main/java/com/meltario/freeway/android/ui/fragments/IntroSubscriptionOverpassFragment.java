/*
 * Shows the overpass subscription intro page: onCreateView inflates
 * fragment_intro_subscription_overpass without attaching it and passes it to applyFonts, which
 * only sets typefaces; the page has no listeners and keeps no state.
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

public class IntroSubscriptionOverpassFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_subscription_overpass, container, false);
        applyFonts(view);
        return view;
    }

    /**
     * The header and the manage_subscription_tv label get the medium face, every other label the
     * light face; each id must resolve to a TextView in this layout or the call throws.
     */
    private void applyFonts(View view) {
        ((TextView) view.findViewById(R.id.overpass_header)).setTypeface(Fonts.fontMedium);
        ((TextView) view.findViewById(R.id.overpass_text)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.manage_subscription_tv)).setTypeface(Fonts.fontMedium);
        ((TextView) view.findViewById(R.id.launch_playstore_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.tap_menu_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.tap_freeway_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.tap_freeway_detail_tv)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.select_option_tv)).setTypeface(Fonts.fontLight);
    }


}
