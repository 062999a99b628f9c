/*
 * Runs Tooltip.positionTooltip after every global layout of the tooltip view, once view sizes are
 * measured.
 */
package com.meltario.freeway.customviews;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final Tooltip tooltip;

    LayoutListener(final Tooltip tooltip) {
        this.tooltip=tooltip;
    }

    @Override
    public void onGlobalLayout() {
        tooltip.positionTooltip(tooltip.anchorLocation);
    }
}
