/*
 * Click handler that finishes the launcher activity on any click, whichever view fired it.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {

    final FreewayLauncherActivity activity;
    FinishOnClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.finish();
    }
}
