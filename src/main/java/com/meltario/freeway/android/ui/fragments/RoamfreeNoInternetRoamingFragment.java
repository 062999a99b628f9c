/*
 * Shows the roaming no-internet layout with one upper-cased button that opens the system
 * data-roaming settings through OpenRoamingSettingsClickListener.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.R;

public class RoamfreeNoInternetRoamingFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.roamfree_no_internet_open_roaming, container, false);

        Button roamingButton = (Button) view.findViewById(R.id.roaming_btn);

        // The label is loaded through AppUtils and upper-cased with CaseFormatter before it is
        // set, matching the button style of the other error screens.
        String failureButtonText = AppUtils.getStringResource(R.string.roaming_btn);
        failureButtonText = CaseFormatter.format(failureButtonText, CaseFormatter.CaseMode.UPPER_CASE);
        roamingButton.setText(failureButtonText);

        // A new listener holds this fragment so the settings screen is started from it.
        roamingButton.setOnClickListener(new OpenRoamingSettingsClickListener(this));
        return view;
    }
}
