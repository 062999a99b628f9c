package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void valuesAreStoredWithChecksumReadBackAndATamperedValueIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(app);
        store.start3();
        store.putString(PreferenceKey.PHONE_NUMBER, "5551234", true);
        store.putInt(PreferenceKey.MAX_REWARD_COUNT, 7, true);

        SharedPreferences raw = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String stored = raw.getString(PreferenceKey.PHONE_NUMBER.name(), null);
        assertTrue(stored.startsWith("5551234") && stored.length() > "5551234".length());

        PreferenceStore reopened = new PreferenceStore(app);
        reopened.start3();
        assertEquals("5551234", reopened.getString(PreferenceKey.PHONE_NUMBER, true));
        assertEquals(7, reopened.getInt(PreferenceKey.MAX_REWARD_COUNT, true));

        // Someone edits the number but keeps the old checksum: the store falls back to the default.
        raw.edit().putString(PreferenceKey.PHONE_NUMBER.name(), stored.replace("5551234", "5559999")).commit();
        PreferenceStore afterTampering = new PreferenceStore(app);
        afterTampering.start3();
        assertNull(afterTampering.getString(PreferenceKey.PHONE_NUMBER, true));
        assertEquals(7, afterTampering.getInt(PreferenceKey.MAX_REWARD_COUNT, true));
    }
}
