package com.meltario.freeway.android.ui.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * Attached to the expanded share grid. It consumes only move events, so the grid ignores drags
 * while taps still reach its item click listener.
 */
class MoveConsumingTouchListener implements View.OnTouchListener {
    final ReferralShareFragment fragment;

    MoveConsumingTouchListener(ReferralShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // if we return true in this method, the event is consumed and not propagated
        // any further to the parent's onTouchEvent, which is why its children
        // cannot be scrolled. So we only return true for MOVE events.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        } else {
            return false;
        }
    }
}
