/*
 * After each scroll event, shows each of WeatherWidget's arrows only while the list can still move
 * that way, -1 for left and 1 for right; INVISIBLE keeps the arrow's space.
 */
package com.meltario.freeway.android.featureSectionUi;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class WidgetScrollListener extends RecyclerView.OnScrollListener {
    final WeatherWidget owner;


    WidgetScrollListener(WeatherWidget weatherWidget) {
        owner = weatherWidget;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        owner.leftArrow.setVisibility(recyclerView.canScrollHorizontally(-1) ? View.VISIBLE : View.INVISIBLE);
        owner.rightArrow.setVisibility(recyclerView.canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE);
    }
}
