package com.meltario.smb.backgroundtask;

import android.content.Intent;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static com.meltario.smb.BackgroundTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timer service as the app starts it after sign-in.
 */
public class FreewayManageTimerServiceTest extends BackgroundTestSupport {

    private ServiceController<FreewayManageTimerService> startService() {
        AppUtils.startServiceCompat(app(), FreewayManageTimerService.class);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(FreewayManageTimerService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FreewayManageTimerService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startedAfterSignInRunsItsTimersAndStopsWithoutAToken() throws Exception {
        BackgroundTestSupport.signIn("63", "9171234567");
        ServiceController<FreewayManageTimerService> service = startService();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Once the SDK has told the eligibility, the foreground ticker runs.
        RunningProcessTimer timer = Injector.get(RunningProcessTimer.class);
        waitFor(() -> timer.timerStarted, 30000);

        // Signed out: the next tick stops the ticker, and a new start stops the service.
        prefs().putString(PreferenceKey.APP_AUTH_TOKEN, null, true);
        waitFor(() -> !timer.timerStarted, 5000);
        service.startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(timer.timerStarted);
    }
}
