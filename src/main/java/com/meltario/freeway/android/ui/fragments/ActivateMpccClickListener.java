/*
 * Handles clicks on the activate and close buttons of the activation screen. Activate needs the
 * terms check box ticked, then registers the fragment for results and starts the pack activation.
 * Close finishes the host activity.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;
import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.MpccActivationHandler;
import com.meltario.freeway.android.R;

class ActivateMpccClickListener implements View.OnClickListener {

    final ActivateMpccFragment fragment;


    ActivateMpccClickListener(ActivateMpccFragment activateMpccFragment) {

        fragment = activateMpccFragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activate) {

            // Without agreement, only a short toast is shown and nothing is registered or sent.
            if (!fragment.tosCheckBox.isChecked()) {
                AppUtils.showToastResId(R.string.mpcc_tos_must_agree, Toast.LENGTH_SHORT, true);
            } else {

                // Registering comes before activatePack so the fragment is already listening when
                // the result arrives; onResult unregisters it.
                MpccActivationHandler.getInstance().registerListener(fragment);
                MpccActivationHandler.getInstance().activatePack();

            }
        } else if (id == R.id.close) {

            fragment.getActivity().finish();

        } 
    }
}
