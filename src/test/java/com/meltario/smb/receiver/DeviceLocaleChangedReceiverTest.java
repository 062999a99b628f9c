package com.meltario.smb.receiver;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class DeviceLocaleChangedReceiverTest {

    @Before
    public void setUp() throws Exception {
        BackgroundTestSupport.startServer();
        BackgroundTestSupport.device(ConnectivityManager.TYPE_MOBILE, "51503");
    }

    @After
    public void tearDown() {
        BackgroundTestSupport.stop();
    }

    @Test
    public void newDeviceLocaleIsStoredAndApplied() throws Exception {
        BackgroundTestSupport.signIn("63", "9171234567");
        Locale.setDefault(new Locale("es", "ES"));
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));

        assertEquals("es", prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true));
        assertEquals("es", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
