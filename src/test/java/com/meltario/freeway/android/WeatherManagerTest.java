package com.meltario.freeway.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WeatherManagerTest extends ServerTestBase {

    @Test
    public void refreshFetchesTheForecastForTheChosenLocation() throws Exception {
        signedIn("34", "5550011");
        // The user picked the fixed city in the settings.
        prefs.putString(PreferenceKey.LOCATION_PREFERENCE, "constant", true);
        WeatherManager weather = WeatherManager.getInstance();

        weather.refreshWeather();
        AppTestSupport.await(() -> !weather.requestInProgress && !weather.getListeners().isEmpty());
        // The schedule may run again on its worker thread: stop it and read a finished list.
        weather.stopRefresh();
        AppTestSupport.await(() -> !weather.requestInProgress);
        List<WeatherManager.DailyForecast> days = new ArrayList<>(weather.getListeners());

        for (WeatherManager.DailyForecast day : days) {
            assertTrue(day.dayName != null && !day.dayName.isEmpty());
        }
        assertFalse(days.isEmpty());
    }
}
