package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The transparent notice shows the message its intent carries, in the container its action picks. */
public class NotificationNoticeTest extends ScreenTest {

    @Test
    public void eachActionShowsTheMessageItCarries() {
        TransparentNotificationActivity exhausted = open(TransparentNotificationActivity.class,
                new Intent("usage.data.limit.exhausted.roamfree").putExtra("usage.data.limit.exhausted.app.name.roamfree", "Maps"));
        assertEquals(View.VISIBLE, exhausted.findViewById(R.id.sponsored_data_exhaust_container).getVisibility());
        assertEquals(View.GONE, exhausted.findViewById(R.id.sponsored_data_container).getVisibility());
        assertEquals(String.format(exhausted.getString(R.string.data_exhaust_message_with_app_name), "Maps"), message(exhausted));

        TransparentNotificationActivity reward = open(TransparentNotificationActivity.class,
                new Intent("com.meltario.open.reward.completed.message.activity.roamfree").putExtra("reward_completion_message", "You earned 50 MB"));
        assertEquals("You earned 50 MB", message(reward));

        TransparentNotificationActivity invalid = open(TransparentNotificationActivity.class,
                new Intent("com.meltario.subscription.invalid.message.activity.roamfree").putExtra("subscription_invalid_message", "Your pass ended"));
        assertEquals("Your pass ended", message(invalid));

        TransparentNotificationActivity sponsored = open(TransparentNotificationActivity.class,
                new Intent("com.meltario.open.transparent.data.activity.roamfree"));
        assertEquals(View.VISIBLE, sponsored.findViewById(R.id.sponsored_data_container).getVisibility());
        assertEquals(View.GONE, sponsored.findViewById(R.id.sponsored_data_exhaust_container).getVisibility());
    }

    private static String message(TransparentNotificationActivity screen) {
        return ((TextView) screen.findViewById(R.id.free_sponsored_data_exhausted_text)).getText().toString();
    }
}
