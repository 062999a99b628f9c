package com.meltario.freeway.android.ui;

import android.content.Intent;

import com.meltario.stubs.server.StubServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A restart with a stored token goes through the catalog gate straight to home.
 */
public class StartRestartTest extends StartTestBase {

    @Test
    public void restartWithATokenGoesThroughTheCatalogGateToHome() {
        driver.launch();
        driver.follow(5000);
        typeNumberAndConfirm(PHONE);
        driver.follow(30000);
        typeCode(StubServer.lastCode("63" + PHONE));
        driver.follow(30000);
        ((IntroActivity) driver.current).openDashboard();
        driver.nextStarted();

        driver.launch();
        Intent[] next = new Intent[1];
        StartDriver.waitFor(() -> (next[0] = driver.nextStarted()) != null, 30000);
        assertEquals(HOME, StartDriver.target(next[0]));
        assertTrue(next[0].getBooleanExtra("from_launcher", false));
    }
}
