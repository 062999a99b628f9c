/*
 * Inflates the second subscription intro page and applies the condensed font to its title and the
 * light font to its detail text.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;

public class SubscriptionIntroSecondFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_intro_second, container, false);

        // Both ids must be present in the inflated layout, or setTypeface is called on null and
        // throws.
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        TextView detail = (TextView) view.findViewById(R.id.tv_detail);

        title.setTypeface(Fonts.fontCondensed);
        detail.setTypeface(Fonts.fontLight);

        return view;
    }
}
