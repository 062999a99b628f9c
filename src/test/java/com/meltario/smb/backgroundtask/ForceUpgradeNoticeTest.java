package com.meltario.smb.backgroundtask;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.ScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forced-upgrade notice: its upgrade button opens the link the intent carries. */
public class ForceUpgradeNoticeTest extends ScreenTest {

    @Test
    public void upgradeOpensTheLinkAndLaterCloses() {
        String url = "https://store.example/app";
        ForceUpgradeActivity screen = open(ForceUpgradeActivity.class,
                new Intent().putExtra("key_is_force_upgrade_app", url));
        assertTrue(screen.dialogManager.isDialogShowing(507));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dialog_force_update_message),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        dialog.findViewById(R.id.btn_ok).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertTrue(screen.isFinishing());

        ForceUpgradeActivity later = open(ForceUpgradeActivity.class,
                new Intent().putExtra("key_is_force_upgrade_app", url));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertTrue(later.isFinishing());
    }
}
