/*
 * A click callback that stores the clicked view in the verification activity's pendingStatusText
 * field. It throws ClassCastException if that view is not a TextView.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.DialogManager;

class FieldFocusListener implements DialogManager.ClickCallback {

    final VerificationActivity activity;

    FieldFocusListener(VerificationActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pendingStatusText = (TextView) v;
    }

}
