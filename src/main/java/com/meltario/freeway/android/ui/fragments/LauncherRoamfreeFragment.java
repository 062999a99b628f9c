/*
 * Inflates the roam-free launcher layout and does nothing else; the fragment adds no listeners or
 * state of its own.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltario.freeway.android.R;

public class LauncherRoamfreeFragment extends Fragment {

    public LauncherRoamfreeFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_launcher_roamfree, container, false);

        return view;
    }

}
