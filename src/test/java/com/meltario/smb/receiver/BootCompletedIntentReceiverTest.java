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

import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class BootCompletedIntentReceiverTest {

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
    public void bootCompletedRestartsTheTimerServiceOfASignedInUser() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app()).getNextStartedService());

        BackgroundTestSupport.signIn("63", "9171234567");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(FreewayManageTimerService.class.getName(), started.getComponent().getClassName());
    }
}
