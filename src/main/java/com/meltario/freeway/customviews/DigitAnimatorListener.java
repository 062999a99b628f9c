/*
 * Completes a CounterTextView roll. When the slide-in of nextView ends, the new digit is written
 * into currentView and its offset is reset to 0, so currentView is back in place showing the value
 * nextView slid in with.
 */
package com.meltario.freeway.customviews;

import android.animation.Animator;

class DigitAnimatorListener implements Animator.AnimatorListener {
    final CounterTextView counterView;
    final int digit;

    DigitAnimatorListener(CounterTextView counterView, int digit) {
        this.counterView = counterView;
        this.digit = digit;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        counterView.currentView.setText(String.valueOf(digit));
        counterView.currentView.setTranslationY(0);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
