/*
 * Inflates the third roam-free intro page and styles its title and detail with the condensed and
 * light fonts. Its onClick sends RESULT_OK back when the intro was opened from help; otherwise it
 * records the get-started outcome and opens the dashboard through IntroActivity.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ui.IntroActivity;
import com.meltario.freeway.android.R;

/**
 * create Roam Free's Intro Page Third
 */
public class RoamfreeIntroThirdFragment extends Fragment implements View.OnClickListener {


    public RoamfreeIntroThirdFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_roamfree_intro_third,
                container, false);

        TextView title = (TextView) view.findViewById(R.id.tv_title);
        TextView detail = (TextView) view.findViewById(R.id.tv_detail);

        // Both ids must exist in the layout, or setTypeface fails on a null view.
        title.setTypeface(Fonts.fontCondensed);
        detail.setTypeface(Fonts.fontLight);

        return view;
    }

    @Override
    public void onClick(View v) {
        // isAdded guards against a null activity after detachment; the IntroActivity cast requires
        // that host whenever isFromHelp is absent or false.
        if (isAdded()) {
            if (getActivity().getIntent().getBooleanExtra("isFromHelp", false)) {
                getActivity().setResult(FragmentActivity.RESULT_OK);
                getActivity().finish();
            } else {
                ((IntroActivity) getActivity()).trackIntroAction(IntroActivity.IntroOutcome.GET_STARTED.name(), 0);
                ((IntroActivity) getActivity()).openDashboard();
            }
        }
    }
}
