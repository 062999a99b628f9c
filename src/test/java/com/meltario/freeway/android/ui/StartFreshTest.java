package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.ManualAuthenticateFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A fresh start from the launcher intent reaches the phone-number screen.
 */
public class StartFreshTest extends StartTestBase {

    @Test
    public void freshStartReachesThePhoneNumberScreen() {
        assertTrue(driver.launch() instanceof FreewayLauncherActivity);

        assertTrue(driver.follow(5000) instanceof AuthenticateActivity);
        ManualAuthenticateFragment manual = driver.fragment(ManualAuthenticateFragment.class);
        assertNotNull(manual);
        // The roaming brand's number is Philippine: the country is set, only the number is asked.
        assertEquals("+63", text(R.id.country_code_edit_text));
        assertTrue(driver.current.findViewById(R.id.phone_number_edit_text).isFocusable());
    }
}
