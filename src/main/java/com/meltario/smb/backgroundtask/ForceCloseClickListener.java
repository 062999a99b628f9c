/*
 * Closes the force-close dialog activity by finishing it on any click of the view this listener is
 * attached to.
 */
package com.meltario.smb.backgroundtask;

import android.view.View;

class ForceCloseClickListener implements View.OnClickListener {
    final ForceCloseDialogActivity activity;

    ForceCloseClickListener(ForceCloseDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
