/*
 * Click listener that opens the operator selection popup on the top-up screen.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class TopUpDialogClickListener implements View.OnClickListener {

    final TopUpActivity activity;

    TopUpDialogClickListener(TopUpActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.operatorPopup.show();
    }

}
