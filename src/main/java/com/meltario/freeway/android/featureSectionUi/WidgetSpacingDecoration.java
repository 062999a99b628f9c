package com.meltario.freeway.android.featureSectionUi;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space pixels between the widgets of the strip.
 */
class WidgetSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    WidgetSpacingDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = space;
        }
    }
}
