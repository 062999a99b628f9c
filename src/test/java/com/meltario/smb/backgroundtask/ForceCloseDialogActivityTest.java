package com.meltario.smb.backgroundtask;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A crash: the app's crash handler schedules the crash notice and the timer service for the
 * process that starts after it; the notice tells the user the app stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class ForceCloseDialogActivityTest {

    /** Keeps the crash handler's System.exit from ending the test run. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void crashShowsTheCrashNoticeOnTheNextStart() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } finally {
            System.setSecurityManager(previous);
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        Intent notice = null;
        Intent restart = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (shadowOf(operation).isActivityIntent()) {
                notice = shadowOf(operation).getSavedIntent();
            } else {
                restart = shadowOf(operation).getSavedIntent();
            }
        }
        ResolveInfo service = app().getPackageManager().resolveService(restart, 0);
        assertEquals(FreewayManageTimerService.class.getName(), service.serviceInfo.name);
        ResolveInfo screen = app().getPackageManager().resolveActivity(notice, 0);
        assertEquals(ForceCloseDialogActivity.class.getName(), screen.activityInfo.name);

        Activity activity = Robolectric.buildActivity(ForceCloseDialogActivity.class, notice).setup().get();
        assertTrue(prefs().getBoolean(PreferenceKey.IS_APP_IS_KILLED, true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sorry, Freeway has stopped. Please open it again.",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // Only its OK button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
