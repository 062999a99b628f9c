/*
 * Edit button of the confirmation dialog: resets the action bar to orange, undoing the OK tap's
 * pressed tint, and dismisses the dialog.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.R;

class ConfirmDialogClickListener implements View.OnClickListener {
    final ManualAuthenticateFragment owner;

    ConfirmDialogClickListener(ManualAuthenticateFragment outer) {
        owner = outer;
    }

    @Override
    public void onClick(View view) {
        owner.actionBar.setBackgroundColor(owner.getResources().getColor(R.color.orange));
        owner.confirmDialog.dismiss();
    }
}
