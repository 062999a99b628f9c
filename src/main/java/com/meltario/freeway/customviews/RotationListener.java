package com.meltario.freeway.customviews;

import android.animation.Animator;

import com.meltario.freeway.android.ImageCache;

/**
 * Shows the next image of an AnimatedImageView at each turn of its rotation.
 */
class RotationListener implements Animator.AnimatorListener {
    final AnimatedImageView imageView;

    RotationListener(AnimatedImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (imageView.imageUrls != null && !imageView.imageUrls.isEmpty()) {
            imageView.currentIndex = (imageView.currentIndex + 1) % imageView.imageUrls.size();
            ImageCache.loadImage(imageView.imageUrls.get(imageView.currentIndex).replace("<type>", "small"), imageView);
        }
    }
}
