package com.meltario.smb.receiver;

import android.content.Intent;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.Test;

import java.util.Locale;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static org.junit.Assert.assertEquals;

public class DeviceLocaleChangedReceiverTest extends BackgroundTestSupport {

    @Test
    public void newDeviceLocaleIsStoredAndApplied() throws Exception {
        BackgroundTestSupport.signIn("63", "9171234567");
        Locale.setDefault(new Locale("es", "ES"));
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));

        assertEquals("es", prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true));
        assertEquals("es", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
