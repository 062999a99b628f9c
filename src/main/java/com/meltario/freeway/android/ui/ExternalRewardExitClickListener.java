package com.meltario.freeway.android.ui;

import android.view.View;

/**
 * Closes the external reward notice; its cancel text is the only way out.
 */
class ExternalRewardExitClickListener implements View.OnClickListener {
    final ExternalRewardCompletionActivity activity;

    ExternalRewardExitClickListener(ExternalRewardCompletionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
