/*
 * Billing init callback that queries the inventory through the activity's billing helper once
 * setup succeeds. A failed init, and its debug message, are ignored.
 */
package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.billing.InitListener;

class OfferSessionCallback implements InitListener {
    final OffersAndRewardDetailActivity activity;

    OfferSessionCallback(OffersAndRewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitResult(boolean success, String debugMsg) {
        if (success) {
            activity.billingHelper.queryInventory();
        }
    }
}
