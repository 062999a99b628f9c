package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.R;

/**
 * OK button of the number confirmation dialog: closes the dialog, restores the action bar colour
 * and starts authentication with the confirmed number.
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
        owner.startAuthentication();
    }
}
