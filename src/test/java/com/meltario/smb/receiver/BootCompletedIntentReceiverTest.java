package com.meltario.smb.receiver;

import android.content.Intent;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.Test;

import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BootCompletedIntentReceiverTest extends BackgroundTestSupport {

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
