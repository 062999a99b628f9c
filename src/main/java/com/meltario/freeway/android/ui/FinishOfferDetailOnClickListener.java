/*
 * Lets any view close the offer and reward detail screen by finishing its activity, and it never
 * inspects the clicked view.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

/**
 * onClick callback that kills the activity.
 *
 */
class FinishOfferDetailOnClickListener implements View.OnClickListener {

    final OffersAndRewardDetailActivity activity;
    FinishOfferDetailOnClickListener(OffersAndRewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.finish();
    }
}
