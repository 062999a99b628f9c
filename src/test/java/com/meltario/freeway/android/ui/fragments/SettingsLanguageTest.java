package com.meltario.freeway.android.ui.fragments;

import android.widget.RadioGroup;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.ScreenTest;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The settings row "language": the choice is stored and the app's strings follow it. */
public class SettingsLanguageTest extends ScreenTest {

    @Test
    public void languageChangeSwitchesTheAppsStrings() {
        FreewayCategoryActivity home = open(FreewayCategoryActivity.class);
        assertEquals("Log out", home.getString(R.string.log_out));

        ((RadioGroup) home.findViewById(R.id.locale_language_rg)).check(R.id.espanol_rb);
        click(home, R.id.btn_locale_change);

        assertEquals("es", prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true));
        assertEquals("es-ES", prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, true));
        assertFalse(prefs().getBoolean(PreferenceKey.IS_DEVICE_LOCALE_ACTIVE, true));
        assertEquals("Cerrar sesión", home.getString(R.string.log_out));
    }
}
