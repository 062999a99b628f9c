/*
 * Dispatches taps from WeatherWidget by view id: each arrow scrolls the featured list one item
 * past the visible edge. The weather card opens WebViewOfferActivity with a forecast page in the
 * weatherUrl extra and then records a tap metric.
 */
package com.meltario.freeway.android.featureSectionUi;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.ui.WebViewOfferActivity;
import com.meltario.freeway.android.R;

class WidgetClickListener implements View.OnClickListener {
    final WeatherWidget owner;

    WidgetClickListener(WeatherWidget weatherWidget) {
        owner = weatherWidget;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.widget_scroll_right_arrow) {
            // Example: with items 2 to 4 visible, the right arrow scrolls to 5 and the left arrow
            // to 1.
            int nextItemPosition = owner.layoutManager.findLastVisibleItemPosition() + 1;
            owner.recyclerView.getLayoutManager().scrollToPosition(nextItemPosition);
        } else if (id == R.id.widget_scroll_left_arrow) {
            int prevItemPosition = owner.layoutManager.findFirstVisibleItemPosition() - 1;
            owner.recyclerView.getLayoutManager().scrollToPosition(prevItemPosition);
        } else if (id == R.id.weather_widget_parent_rl) {
            Intent intent = new Intent(owner.activity, WebViewOfferActivity.class);
            intent.putExtra("weatherUrl", "https://m.accuweather.com/en/es/madrid/308526/weather-forecast/308526");
            owner.activity.startActivity(intent);
            owner.trackWidgetTap();
        }
    }
}
