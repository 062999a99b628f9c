package com.meltario.freeway.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.junit.Test;

public class WeatherManagerTest extends ServerTestBase {

    @Test
    public void refreshFetchesTheForecastForTheChosenLocation() throws Exception {
        signedIn("34", "5550011");
        // The user picked the fixed city in the settings.
        prefs.putString(PreferenceKey.LOCATION_PREFERENCE, "constant", true);
        WeatherManager weather = WeatherManager.getInstance();

        weather.refreshWeather();
        AppTestSupport.await(() -> !weather.getListeners().isEmpty());

        for (WeatherManager.DailyForecast day : weather.getListeners()) {
            assertTrue(day.dayName != null && !day.dayName.isEmpty());
        }
        assertFalse(weather.getListeners().isEmpty());
        weather.stopRefresh();
    }
}
