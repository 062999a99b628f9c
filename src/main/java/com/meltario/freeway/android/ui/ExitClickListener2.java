package com.meltario.freeway.android.ui;

import android.view.View;

/**
 * Closes the external reward notice; its cancel text is the only way out.
 */
class ExitClickListener2 implements View.OnClickListener {
    final ExternalRewardCompletionActivity activity;

    ExitClickListener2(ExternalRewardCompletionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
