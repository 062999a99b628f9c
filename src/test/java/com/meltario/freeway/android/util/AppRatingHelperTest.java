package com.meltario.freeway.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.TestModules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRatingHelperTest {

    private static final String RATING_ACTION = "com.meltario.freeway.android.ui.rating.ui.roamfree";
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        TestModules.bind();
        prefs = Injector.get(PreferenceStore.class);
        prefs.putBoolean(PreferenceKey.IS_ELIGIBILE, false, true);
        prefs.putBoolean(PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, false, true);
        prefs.putBoolean(PreferenceKey.RATE_REVIEW_ALREADY_SHOWN, false, true);
        prefs.putLong(PreferenceKey.APPLICATION_LAUNCH_COUNT, 0, true);
    }

    private String launchAndCheck() {
        AppRatingHelper.recordAppLaunch();
        // The prompt waits 20 ms after the recorded launch.
        prefs.putLong(PreferenceKey.APP_LAUNCH_TIME, System.currentTimeMillis() - 1000, true);
        AppRatingHelper.showRatingIfNeeded();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void promptAfterThreeLaunchesThenAfterTenLaunchesAndFiveDays() {
        assertNull(launchAndCheck());
        assertNull(launchAndCheck());
        assertEquals(RATING_ACTION, launchAndCheck());
        assertEquals(3, prefs.getLong(PreferenceKey.APPLICATION_LAUNCH_COUNT, true));

        for (int i = 4; i <= 9; i++) {
            assertNull(launchAndCheck());
        }
        // Ten launches, but the last prompt was moments ago.
        assertNull(launchAndCheck());
        prefs.putLong(PreferenceKey.RATE_REVIEW_LAST_SHOWN_TIME, System.currentTimeMillis() - 6L * 24 * 3600 * 1000, true);
        assertEquals(RATING_ACTION, launchAndCheck());
    }

    @Test
    public void dismissedPromptStopsCountingAndNeverShows() {
        AppRatingHelper.dismissRatingPrompt();
        for (int i = 0; i < 4; i++) {
            assertNull(launchAndCheck());
        }
        assertEquals(0, prefs.getLong(PreferenceKey.APPLICATION_LAUNCH_COUNT, true));
    }
}
