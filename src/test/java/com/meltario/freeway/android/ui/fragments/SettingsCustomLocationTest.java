package com.meltario.freeway.android.ui.fragments;

import android.widget.EditText;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;
import com.meltario.freeway.android.ui.ScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The settings' custom location: the user is told of a missing field, then of the saved location. */
public class SettingsCustomLocationTest extends ScreenTest {

    @Test
    public void savingTheCustomLocationTellsTheUser() {
        FreewayCategoryActivity home = open(FreewayCategoryActivity.class);
        click(home, R.id.use_custom_location);
        click(home, R.id.save_custom_location);
        assertEquals("Please fill all field", ShadowToast.getTextOfLatestToast());

        type(home, R.id.enter_country_location, "Spain");
        type(home, R.id.enter_city_location, "Madrid");
        type(home, R.id.enter_latitude_location, "40.41");
        type(home, R.id.enter_logitude_location, "-3.70");
        type(home, R.id.enter_country_code_location, "ES");
        click(home, R.id.save_custom_location);
        assertEquals("Location updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("custom", prefs().getString(PreferenceKey.LOCATION_PREFERENCE, true));
    }

    private static void type(FreewayCategoryActivity home, int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }
}
