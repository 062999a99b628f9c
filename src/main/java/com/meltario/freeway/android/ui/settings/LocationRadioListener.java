/*
 * Reacts to the location-mode radio group by writing "current", "constant" or "custom" under
 * LOCATION_PREFERENCE, and shows the custom-location form only for the custom choice. The first
 * two modes take effect at once through the owner's refreshConfig, while custom depends on a
 * cached location.
 */
package com.meltario.freeway.android.ui.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;

import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.R;

/**
 * Stores the selected location preference: current, constant or custom.
 */

class LocationRadioListener implements RadioGroup.OnCheckedChangeListener {

    final BaseSettingsFragment owner;

    LocationRadioListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (checkedId == R.id.current_location) {
            owner.customLocationLayout.setVisibility(View.GONE);
            owner.settings.putString(PreferenceStore.PreferenceKey.LOCATION_PREFERENCE, "current", true);
            owner.refreshConfig();
        } else if (checkedId == R.id.constant_location) {
            owner.customLocationLayout.setVisibility(View.GONE);
            owner.settings.putString(PreferenceStore.PreferenceKey.LOCATION_PREFERENCE, "constant", true);
            owner.refreshConfig();
        } else if (checkedId == R.id.use_custom_location) {
            owner.customLocationLayout.setVisibility(View.VISIBLE);
            owner.fillCustomLocation();
            // Custom mode is stored and the weather refreshed only when a custom location detail
            // is already cached. Otherwise only the form is shown and filled, and the stored
            // preference keeps its previous value.
            final String cachedLocation = owner.settings.getString(PreferenceStore.PreferenceKey.CUSTOM_LOCATION_DETAIL, true);
            if (!TextUtils.isEmpty(cachedLocation)) {
                owner.settings.putString(PreferenceStore.PreferenceKey.LOCATION_PREFERENCE, "custom", true);
                WeatherManager.getInstance().refreshWeather();
            }
        }
    }
}
