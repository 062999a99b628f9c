package com.meltario.smb.receiver;

import android.content.Intent;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static org.junit.Assert.assertEquals;

public class ReferralBroadcastReceiverTest extends BackgroundTestSupport {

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
        // The receiver's notes are developer messages: no toast shows them.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
