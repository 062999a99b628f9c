/*
 * Drives the weather card and the horizontal strip of featured widgets inside an already inflated
 * view. bindViews must run first: it looks up every view, sets the RecyclerView's layout and
 * spacing, wires the shared click listener and the scroll listener, and applies fonts. Every other
 * method reads those fields. updateWeather then copies WeatherManager's location and forecasts
 * into the card, while setupAdapter followed by attachAdapter puts a FeaturedWidgetAdapter into
 * the list. WidgetClickListener and WidgetScrollListener reach back into this object through its
 * package-private fields.
 */
package com.meltario.freeway.android.featureSectionUi;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DownloadInfoData;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.offers.FeaturedWidgetAdapter;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherWidget {
    /**
     * Used for the layout manager, dp-to-pixel scaling and the adapter, and by WidgetClickListener
     * to start the forecast page.
     */
    final Activity activity;
    private FeaturedWidgetAdapter adapter;
    /**
     * layoutManager, recyclerView and the two arrows are package-private because the click and
     * scroll listeners read them directly.
     */
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    ImageView leftArrow;
    ImageView rightArrow;
    private RelativeLayout weatherWidgetParent;

    private LinearLayout day2Layout, day3Layout, day4Layout, day5Layout, day6Layout, day7Layout;


    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI,
            "RoamingDashBoardUi");
    /**
     * One listener serves both arrows and the card; it tells them apart by view id, so the ids
     * used in bindViews must match those it checks.
     */
    private View.OnClickListener clickListener = new WidgetClickListener(this);
    private TextView welcomeCity;
    private TextView currentWeatherDay;
    private TextView day2Name;
    private TextView day3Name;
    private TextView day4Name;
    private TextView day5Name;
    private TextView day6Name;
    private TextView day7Name;
    private TextView currentTemp;
    private TextView day2Temp;
    private TextView day3Temp;
    private TextView day4Temp;
    private TextView day5Temp;
    private TextView day6Temp;
    private TextView day7Temp;
    private TextView currentUnit;
    private ImageView currentWeatherIcon;
    private ImageView day2Icon;
    private ImageView day3Icon;
    private ImageView day4Icon;
    private ImageView day5Icon;
    private ImageView day6Icon;
    private ImageView day7Icon;

    /**
     * Only stores the activity; all view fields stay null until bindViews is called.
     */
    public WeatherWidget(Activity activity) {
        this.activity = activity;
    }

    /**
     * setupView must contain every id looked up here, otherwise findViewById returns null and the
     * first call on that view throws.
     */
    public void bindViews(View setupView) {
        recyclerView = (RecyclerView) setupView.findViewById(R.id.widgetPager);
        weatherWidgetParent = (RelativeLayout) setupView.findViewById(R.id.weather_widget_parent_rl);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // add spacing between the widgets
        int totalScrollableWidth = AppUtils.scaleDpToPx(36.0F, activity);
        WidgetSpacingDecoration itemDecoration = new WidgetSpacingDecoration(totalScrollableWidth);
        recyclerView.addItemDecoration(itemDecoration);

        leftArrow = (ImageView) setupView.findViewById(R.id.widget_scroll_left_arrow);
        rightArrow = (ImageView) setupView.findViewById(R.id.widget_scroll_right_arrow);
        recyclerView.addOnScrollListener(new WidgetScrollListener(this));
        rightArrow.setOnClickListener(clickListener);
        leftArrow.setOnClickListener(clickListener);
        weatherWidgetParent.setOnClickListener(clickListener);

        welcomeCity = (TextView) setupView.findViewById(R.id.welcomeCityTv);
        currentWeatherDay = (TextView) setupView.findViewById(R.id.currentWeatherDayTv);
        currentTemp = (TextView) setupView.findViewById(R.id.currentWeatherTemp);
        currentWeatherIcon = (ImageView) setupView.findViewById(R.id.currentWeatherIv);
        currentUnit = (TextView) setupView.findViewById(R.id.currentWeatherUnit);


        day2Name = (TextView) setupView.findViewById(R.id.weatherDay2NameTv);
        day2Temp = (TextView) setupView.findViewById(R.id.weatherDay2TempTv);
        day2Icon = (ImageView) setupView.findViewById(R.id.weatherDay2Iv);
        day2Layout = (LinearLayout) setupView.findViewById(R.id.weatherDay2LL);

        day3Name = (TextView) setupView.findViewById(R.id.weatherDay3NameTv);
        day3Temp = (TextView) setupView.findViewById(R.id.weatherDay3TempTv);
        day3Icon = (ImageView) setupView.findViewById(R.id.weatherDay3Iv);
        day3Layout = (LinearLayout) setupView.findViewById(R.id.weatherDay3LL);

        day4Name = (TextView) setupView.findViewById(R.id.weatherDay4NameTv);
        day4Temp = (TextView) setupView.findViewById(R.id.weatherDay4TempTv);
        day4Icon = (ImageView) setupView.findViewById(R.id.weatherDay4Iv);
        day4Layout = (LinearLayout) setupView.findViewById(R.id.weatherDay4LL);

        day5Name = (TextView) setupView.findViewById(R.id.weatherDay5NameTv);
        day5Temp = (TextView) setupView.findViewById(R.id.weatherDay5TempTv);
        day5Icon = (ImageView) setupView.findViewById(R.id.weatherDay5Iv);
        day5Layout = (LinearLayout) setupView.findViewById(R.id.weatherDay5LL);

        day6Name = (TextView) setupView.findViewById(R.id.weatherDay6NameTv);
        day6Temp = (TextView) setupView.findViewById(R.id.weatherDay6TempTv);
        day6Icon = (ImageView) setupView.findViewById(R.id.weatherDay6Iv);
        day6Layout = (LinearLayout) setupView.findViewById(R.id.weatherDay6LL);

        day7Name = (TextView) setupView.findViewById(R.id.weatherDay7NameTv);
        day7Temp = (TextView) setupView.findViewById(R.id.weatherDay7TempTv);
        day7Icon = (ImageView) setupView.findViewById(R.id.weatherDay7Iv);
        day7Layout = (LinearLayout) setupView.findViewById(R.id.weatherDay7LL);

        // Runs last because it touches text views that the lines above have just assigned.
        applyFonts();
    }

    private void applyFonts() {
        welcomeCity.setTypeface(Fonts.fontMedium);
        currentUnit.setTypeface(Fonts.fontCondensed);
        currentWeatherDay.setTypeface(Fonts.fontMedium);
        day2Name.setTypeface(Fonts.fontMedium);
        day3Name.setTypeface(Fonts.fontMedium);
        day4Name.setTypeface(Fonts.fontMedium);
        day5Name.setTypeface(Fonts.fontMedium);
        day6Name.setTypeface(Fonts.fontMedium);
        day7Name.setTypeface(Fonts.fontMedium);
        currentTemp.setTypeface(Fonts.fontCondensed);
        day2Temp.setTypeface(Fonts.fontCondensed);
        day3Temp.setTypeface(Fonts.fontCondensed);
        day4Temp.setTypeface(Fonts.fontCondensed);
        day5Temp.setTypeface(Fonts.fontCondensed);
        day6Temp.setTypeface(Fonts.fontCondensed);
        day7Temp.setTypeface(Fonts.fontCondensed);
    }

    /**
     * Forecast 0 fills the current-day block and forecasts 1 to 4 fill the day2 to day5 rows; a
     * row without a forecast is hidden. Example with three forecasts: the current block, day2 and
     * day3 are filled, and day4 and day5 are set to GONE. When the forecast list is null, nothing
     * below the location line changes.
     */
    public void updateWeather() {
        // update location
        DownloadInfoData location = WeatherManager.getInstance().getLocationOrDefault();
        if (location != null) {
            // A location without packageName shows a refreshing message instead of the welcome
            // line; a null location leaves the text as it was.
            welcomeCity.setText((location.packageName != null) ? "Welcome to " + location.packageName : "Refreshing Weather info");
        }
        List<WeatherManager.DailyForecast> forecasts = WeatherManager.getInstance().getListeners();
        int length = forecasts == null ? 0 : forecasts.size();
        if (forecasts != null) {
            if (length > 0) {
                currentWeatherDay.setText(forecasts.get(0).dayName + " " + forecasts.get(0).dayOfMonth);
                // Concatenating with an empty string turns the temperature into text before
                // setText.
                currentTemp.setText(forecasts.get(0).getTemperature() + "");
                // The unit follows the app's setting: the Celsius sign when it is on, otherwise
                // the Fahrenheit sign.
                currentUnit.setText(" " + (AppUtils.isTemperatureCelsius() ? "\u2103" : "\u2109"));
                ImageCache.loadImage(forecasts.get(0).icon, currentWeatherIcon);
            }
            if (length > 1) {
                day2Layout.setVisibility(View.VISIBLE);
                day2Name.setText(forecasts.get(1).shortDayName);
                // Day rows show the number with a degree sign only, while the unit letter appears
                // just beside the current temperature.
                day2Temp.setText(forecasts.get(1).getTemperature() + " \u00b0");
                ImageCache.loadImage(forecasts.get(1).icon, day2Icon);
            } else day2Layout.setVisibility(View.GONE);
            if (length > 2) {
                day3Layout.setVisibility(View.VISIBLE);
                day3Name.setText(forecasts.get(2).shortDayName);
                day3Temp.setText(forecasts.get(2).getTemperature() + " \u00b0");
                ImageCache.loadImage(forecasts.get(2).icon, day3Icon);
            } else {
                day3Layout.setVisibility(View.GONE);
            }
            if (length > 3) {
                day4Layout.setVisibility(View.VISIBLE);
                day4Name.setText(forecasts.get(3).shortDayName);
                day4Temp.setText(forecasts.get(3).getTemperature() + " \u00b0");
                ImageCache.loadImage(forecasts.get(3).icon, day4Icon);
            } else day4Layout.setVisibility(View.GONE);
            if (length > 4) {
                day5Layout.setVisibility(View.VISIBLE);
                day5Name.setText(forecasts.get(4).shortDayName);
                day5Temp.setText(forecasts.get(4).getTemperature() + " \u00b0");
                ImageCache.loadImage(forecasts.get(4).icon, day5Icon);
            } else day5Layout.setVisibility(View.GONE);
        }

    }

    /**
     * Called by WidgetClickListener after the forecast page is opened; sends a WIDGET_TAP event
     * whose widget name is the weather content category.
     */
    final void trackWidgetTap() {
        Map<String, Object> param = new HashMap<>();
        final MetricsTracker tracker = Injector.get(MetricsTracker.class);
        param.put(MetricsTracker.EventParam.widgetName.toString(), FreewayTypes.ContentCategory.weather.toString());
        tracker.trackEventWithProperties(MetricsTracker.EventType.WIDGET_TAP, param);
    }

    /**
     * The first call creates the adapter; later calls refresh the existing one, so a RecyclerView
     * that already holds it keeps the same instance.
     */
    public void setupAdapter() {
        if (adapter == null) {
            adapter = new FeaturedWidgetAdapter(activity);
        } else {
            adapter.refresh();
        }
    }

    /**
     * Attaches only when the list has no adapter, so repeated calls leave the current one in
     * place. If called before setupAdapter, it passes null, and a later call can still attach.
     */
    public void attachAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }
}
