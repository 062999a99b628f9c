package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.BaseActivity;

/**
 * OK button of the number confirmation dialog: closes the dialog, restores the action bar colour
 * and asks for the SMS permission (request 1002); the host's answer to that request authenticates
 * the confirmed number, as the Yes button of the detected number does.
 */
class ConfirmOkClickListener implements View.OnClickListener {

    final ManualAuthenticateFragment owner;

    ConfirmOkClickListener(ManualAuthenticateFragment outer) {
        owner = outer;
    }

    @Override
    public void onClick(View view) {
        owner.confirmDialog.dismiss();
        owner.actionBar.setBackgroundColor(owner.getResources().getColor(R.color.orange));
        ((BaseActivity) owner.getActivity()).startPermissionRequests(1002);
    }
}
