package com.meltario.smb.backgroundtask;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.ScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The crash notice the crash handler schedules: records the kill and says the app stopped. */
public class CrashNoticeTest extends ScreenTest {

    @Test
    public void crashNoticeRecordsTheKillAndClosesOnOk() {
        ForceCloseDialogActivity screen = open(ForceCloseDialogActivity.class,
                new Intent("com.meltario.smb.backgroundtask.crash.dialog.roamfree"));

        assertTrue(prefs().getBoolean(PreferenceKey.IS_APP_IS_KILLED, true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String appName = screen.getString(R.string.app_name);
        assertEquals(String.format(screen.getString(R.string.crash_text), appName),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
    }
}
