/*
 * Click listener that opens the help centre page and then finishes the grayed-out offer activity.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

class PurchaseGrayedOutHelpListener implements View.OnClickListener {

    final PurchaseSubscriptionOfferGrayedOutActivity activity;

    PurchaseGrayedOutHelpListener(PurchaseSubscriptionOfferGrayedOutActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // The application context performs the launch, and the can_not_launch string is passed as
        // the fallback message if the page cannot be opened.
        AppUtils.openUrlOrFallback(activity.getApplicationContext(), "https://help.example/hc/en-us",
                AppUtils.getStringResource(R.string.can_not_launch));
        activity.finish();
    }

}
