package com.meltario.freeway.android;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

/**
 * App bar behaviour that flings the bar with the list even when the list consumed the fling.
 */
public class FlingBehavior extends AppBarLayout.Behavior {

    public FlingBehavior() {
        super();
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
                                 float velocityX, float velocityY, boolean consumed) {
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, false);
    }
}
