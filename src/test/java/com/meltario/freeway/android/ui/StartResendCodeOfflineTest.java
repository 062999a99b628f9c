package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.R;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Asking for the code again while the server can't be reached: the progress dialog closes and the
 * error shows.
 */
public class StartResendCodeOfflineTest extends StartTestBase {

    @Test
    public void resendWithTheServerGoneClosesTheProgressDialog() {
        driver.launch();
        driver.follow(5000);
        typeNumberAndConfirm(PHONE);
        assertTrue(driver.follow(30000) instanceof VerificationActivity);
        VerificationActivity verification = (VerificationActivity) driver.current;

        BackgroundTestSupport.stop();
        verification.findViewById(R.id.resend_otp_text_view).performClick();
        StartDriver.waitFor(() -> verification.dialogManager.isDialogShowing(509), 30000);

        assertFalse(verification.dialogManager.isDialogShowing(523));
    }
}
