package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meltario.freeway.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permission explainer: shows why, and hands the permission and request code back. */
public class PermissionExplainerTest extends ScreenTest {

    private static final String ACTION = "com.meltario.freeway.android.ui.permission.roamfree";

    @Test
    public void explainerReturnsItsResult() {
        PermissionActivity screen = open(PermissionActivity.class, new Intent(ACTION)
                .putExtra("permission", "RECEIVE_SMS").putExtra("permissionRequestCode", 1002));
        assertFalse(screen.isFinishing());
        assertEquals(android.text.Html.fromHtml(screen.getString(R.string.dialog_required_sms_permission_message)).toString(),
                ((TextView) screen.findViewById(R.id.tv_permission_msg)).getText().toString());

        click(screen, R.id.btn_permission_ok);

        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("isFromPermission", false));
        assertEquals("RECEIVE_SMS", result.getStringExtra("permission"));
        assertEquals(1002, result.getIntExtra("permissionRequestCode", -1));

        // Without a known permission there is nothing to explain.
        PermissionActivity unknown = open(PermissionActivity.class, new Intent(ACTION)
                .putExtra("permission", "CAMERA").putExtra("permissionRequestCode", 1));
        assertTrue(unknown.isFinishing());
    }
}
