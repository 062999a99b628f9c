/*
 * Handles the buttons of RoamfreeErrorFragment by view id. The airplane button opens the system
 * airplane-mode settings in a new task, and the portal button returns RESULT_OK and finishes the
 * host activity.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.meltario.freeway.android.R;

class RoamfreeErrorClickListener implements View.OnClickListener {

    final RoamfreeErrorFragment fragment;

    RoamfreeErrorClickListener(RoamfreeErrorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {


        int id = v.getId();
        // Clicks from any other view id are ignored.
        if (id == R.id.airplane_btn) {

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            fragment.startActivity(intent);
        } else if (id == R.id.open_cportal_btn) {

            fragment.getActivity().setResult(FragmentActivity.RESULT_OK);
            fragment.getActivity().finish();
        }
    }
}
