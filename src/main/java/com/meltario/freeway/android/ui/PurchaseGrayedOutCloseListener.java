/*
 * Click listener that finishes the grayed-out subscription offer activity it was built with.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class PurchaseGrayedOutCloseListener implements View.OnClickListener {

    final PurchaseSubscriptionOfferGrayedOutActivity activity;

    PurchaseGrayedOutCloseListener(PurchaseSubscriptionOfferGrayedOutActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }

}
