/*
 * Shows the second intro page: onCreateView inflates fragment_intro_second without attaching it to
 * the container and passes it to applyFonts, which only sets typefaces from the shared Fonts
 * holder.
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

public class IntroSecondFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_second, container, false);
        applyFonts(view);
        return view;
    }
    /**
     * Each id must exist in this layout and be a TextView, or findViewById returns null or the
     * cast fails; the header gets the bold italic face, the rest the light face.
     */
    private void applyFonts(View view) {

        ((TextView) view.findViewById(R.id.header_tutorial3)).setTypeface(Fonts.fontBoldItalic);
        ((TextView) view.findViewById(R.id.statusbar)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.freedata_txt)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.notification)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.free_sponsored_data)).setTypeface(Fonts.fontLight);
    }
}
