/*
 * Chains a second animation onto the end of another. When that animation ends and the nonsponsored
 * message layout is still visible, it starts a slide-down on the layout and marks it GONE. Start
 * and repeat events are ignored.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.meltario.freeway.android.R;

/**
 * Animation listener for the slide out of the web offer visibility
 */
class SlideOutAnimationListener implements Animation.AnimationListener {
    final WebViewOfferActivity activity;
    SlideOutAnimationListener(WebViewOfferActivity activity){this.activity = activity;}

    @Override
    public void onAnimationStart(Animation animation) {
        //do nothing
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Once the layout is GONE, a further end event does not start the slide again.
        if (activity.nonsponsoredMessageLayout.getVisibility() != View.GONE) {
            Animation animationFadeOut = AnimationUtils.loadAnimation(activity,
                    R.anim.slide_down);
            // The slide-down waits 3000 ms after starting before it moves; the 2000 ms duration is
            // set on the same Animation object afterwards.
            animationFadeOut.setStartOffset(3000L);
            activity.nonsponsoredMessageLayout.startAnimation(animationFadeOut);
            animationFadeOut.setDuration(2000L);
            // Visibility turns GONE at once, while the delayed slide is still pending.
            activity.nonsponsoredMessageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        //do nothing
    }
}
