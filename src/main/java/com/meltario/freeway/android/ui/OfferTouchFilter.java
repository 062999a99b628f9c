package com.meltario.freeway.android.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes move events on the view it is attached to.
 *
 */
class OfferTouchFilter implements View.OnTouchListener {
    final OffersAndRewardDetailActivity activity;


    OfferTouchFilter(OffersAndRewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Returning true consumes drags. Taps and other actions still reach the view.
        return (event.getAction() == MotionEvent.ACTION_MOVE);
    }
}
