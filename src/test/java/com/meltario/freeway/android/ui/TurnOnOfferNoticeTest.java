package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.widget.TextView;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The "turn on the active offer" notice names the app its intent carries. */
public class TurnOnOfferNoticeTest extends ScreenTest {

    @Test
    public void noticeNamesTheAppAndRemembersDontShowAgain() {
        prefs().putBoolean(PreferenceKey.AUTO_CONNECT_VPN, false, true);
        TransparentNotifyActivity screen = open(TransparentNotifyActivity.class,
                new Intent().putExtra("appName", "Maps").putExtra("isOverpassOffer", false));

        String expected = String.format(screen.getString(R.string.turn_on_active_offer_text), "Maps", "Maps");
        assertEquals(expected, ((TextView) screen.findViewById(R.id.turn_on_active_offer_text)).getText().toString());
        assertFalse(screen.isFinishing());

        click(screen, R.id.dont_show_checkbox);
        assertFalse(prefs().getBoolean(PreferenceKey.SHOW_TURN_ACTIVE_OFFER_MSG, true));

        // With auto-connect on, the notice closes by itself.
        prefs().putBoolean(PreferenceKey.AUTO_CONNECT_VPN, true, true);
        TransparentNotifyActivity again = open(TransparentNotifyActivity.class,
                new Intent().putExtra("appName", "Chat").putExtra("isOverpassOffer", true));
        assertTrue(again.isFinishing());
    }
}
