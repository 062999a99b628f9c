/*
 * ImageView that shows a local drawable or a remote image and can spin itself around the Y axis
 * without end. startAnimation loads the image at currentIndex from the list given to setImageUrls.
 * It then replaces any running animator with a new looping one that carries a RotationListener.
 * stopAnimation and detaching from the window both cancel that animator.
 */
package com.meltario.freeway.customviews;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ImageCache;

import java.util.List;

public class AnimatedImageView extends ImageView {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "AnimatedImageView");
    /**
     * Must be set before startAnimation, which reads its size without a null check and would throw
     * NullPointerException.
     */
    List<String> imageUrls;

    /**
     * Index of the image that startAnimation loads; an index at or past the end skips the load,
     * but the rotation still starts.
     */
    int currentIndex = 0;


    public AnimatedImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    public void setImageKey(String url) {
        setScaleType(ImageView.ScaleType.FIT_XY);
        setImageResource(AppUtils.getDrawableId(url));
    }

    public void loadImage(String url) {
        // Asks for the "small" variant by replacing the "<type>" placeholder, so "a/<type>/b.png"
        // becomes "a/small/b.png".
        ImageCache.loadImage(url.replace("<type>", "small"), this);
    }


    private ObjectAnimator rotationAnimator;

    public void stopAnimation(){
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }

    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void startAnimation() {
        if (currentIndex < imageUrls.size()) {
            ImageCache.loadImage(imageUrls.get(currentIndex).replace("<type>", "small"), this);
        }

        // Set up the rotation animation
        stopAnimation();
        // Each 3000 ms cycle goes from 0 to 90 to -90 degrees. The stopAnimation call just before
        // keeps only one animator running.
        rotationAnimator = ObjectAnimator.ofFloat(this, "rotationY", 0, 90, -90);
        rotationAnimator.setDuration(3000);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE); // Repeat indefinitely
        rotationAnimator.addListener(new RotationListener(this));
        rotationAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the endless animator when the view leaves the window, so it does not keep
        // running.
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
