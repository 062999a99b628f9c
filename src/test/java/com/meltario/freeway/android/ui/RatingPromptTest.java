package com.meltario.freeway.android.ui;

import android.content.Intent;

import com.d.core.util.Injector;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating prompt's four answers. */
public class RatingPromptTest extends ScreenTest {

    private static final String ACTION = "com.meltario.freeway.android.ui.rating.ui.roamfree";

    @Test
    public void fourAnswers() throws Exception {
        // Rate: the store page opens; the prompt may come again.
        ApplicationRaterActivity rate = open(ApplicationRaterActivity.class, new Intent(ACTION));
        click(rate, R.id.rateApp);
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals("market://details?id=" + rate.getPackageName(), store.getDataString());
        assertFalse(prefs().getBoolean(PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, true));

        // Remind me later: closes, nothing else.
        ApplicationRaterActivity later = open(ApplicationRaterActivity.class, new Intent(ACTION));
        click(later, R.id.remindMeLater);
        assertTrue(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
        assertFalse(prefs().getBoolean(PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, true));

        // Don't rate: a feedback mail to the support address from the client settings is offered,
        // and the prompt stops.
        Injector.get(ConfigParams.class).updateParams(new JSONObject().put("supportEmailAddress", "support@example.com"));
        ApplicationRaterActivity feedback = open(ApplicationRaterActivity.class, new Intent(ACTION));
        click(feedback, R.id.doNotRateApp);
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(prefs().getBoolean(PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, true));
        assertTrue(feedback.isFinishing());

        // Don't ask again: the prompt stops; from settings these two choices are not offered.
        prefs().putBoolean(PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, false, true);
        ApplicationRaterActivity never = open(ApplicationRaterActivity.class, new Intent(ACTION));
        click(never, R.id.doNotAskMeAgian);
        assertTrue(never.isFinishing());
        assertTrue(prefs().getBoolean(PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, true));
        ApplicationRaterActivity fromSettings = open(ApplicationRaterActivity.class,
                new Intent(ACTION).putExtra("rate_option_from_setting", true));
        assertFalse(fromSettings.findViewById(R.id.doNotAskMeAgian).isShown());
        assertFalse(fromSettings.findViewById(R.id.remindMeLater).isShown());
    }
}
