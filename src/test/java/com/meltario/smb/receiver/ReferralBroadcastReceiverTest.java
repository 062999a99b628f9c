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

import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class ReferralBroadcastReceiverTest {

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
    public void installReferrerIsStoredOnce() throws Exception {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dfriend%26utm_campaign%3Dspring");
        broadcast(referrer);
        assertEquals("utm_source=friend&utm_campaign=spring",
                prefs().getString(PreferenceKey.FREEWAY_INSTALLED_REFFEREL, true));

        broadcast(referrer.putExtra("referrer", "utm_source%3Dother"));
        assertEquals("utm_source=friend&utm_campaign=spring",
                prefs().getString(PreferenceKey.FREEWAY_INSTALLED_REFFEREL, true));
    }
}
