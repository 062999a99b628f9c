package com.meltario.freeway.android.ui;

import android.widget.EditText;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Another brand on Wi-Fi with a SIM of an operator the server does not know (262/01): the SDK's
 * eligibility round ends ineligible and the number gets its one-time code.
 */
public class StartUnknownSimTest extends StartTestBase {

    @Test
    public void signInWithASimTheServerDoesNotKnow() {
        Brand.brand = Brand.BrandType.TECAPRO;
        StartDriver.sim("26201");
        driver.launch();
        driver.follow(5000);
        ((EditText) driver.current.findViewById(R.id.country_code_edit_text)).setText("+34");
        typeNumberAndConfirm("611223344");

        assertTrue(driver.follow(30000) instanceof VerificationActivity);
        assertEquals(4, StubServer.lastCode("34611223344").length());
    }
}
