package com.meltario.freeway.android.ui.fragments;

import android.text.TextUtils;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.ScreenTest;
import com.meltario.freeway.android.ui.ScreensSupport;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings row "reset": the account is reset on the server and the local state cleared. */
public class SettingsResetTest extends ScreenTest {

    @Test
    public void resetDataResetsTheAccountOnTheServerAndClearsLocalState() throws Exception {
        String userId = prefs().getString(PreferenceKey.APP_USER_ID, true);
        ScreensSupport.call("contentRequest", ScreensSupport.withToken(new JSONObject().put("contentName", "Maps")));
        prefs().putInt(PreferenceKey.PENDING_TOPUP_ID, 7, true);
        prefs().putString(PreferenceKey.TOPUP_PIN_CODE, "4321", true);
        prefs().putString(PreferenceKey.APP_USER_ID, "stale", true);
        FreewayCategoryActivity home = open(FreewayCategoryActivity.class);

        click(home, R.id.btn_reset);
        waitFor(() -> prefs().getBoolean(PreferenceKey.IS_RESET_DONE, true));

        assertEquals(0, prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.TOPUP_PIN_CODE, true)));
        assertEquals(userId, prefs().getString(PreferenceKey.APP_USER_ID, true));
        // The server forgot the earlier request.
        JSONObject after = ScreensSupport.call("contentRequest", ScreensSupport.withToken(new JSONObject().put("contentName", "Chat")));
        assertEquals("[\"Chat\"]", after.getJSONArray("requestedContents").toString());
    }
}
