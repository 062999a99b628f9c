package com.meltario.freeway.android.ui;

import android.app.Dialog;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's version: the settings show it, the metadata reports it, and once the server requires
 * a newer one (308) the launcher shows the upgrade notice.
 */
public class StartForceUpgradeTest extends StartTestBase {

    @Test
    public void anOutdatedAppIsSentToTheUpgradeNotice() {
        driver.signInToHome(PHONE);
        assertEquals("v1.0-SNAPSHOT", text(R.id.version_number));
        StartDriver.waitFor(() -> "1.0-SNAPSHOT".equals(prefs().getString(PreferenceKey.APP_VERSION, true)), 30000);

        // Version 1.1 is out: the next catalogue fetch is answered 308 and the launcher opens (past
        // the home's location prompt).
        StubServer.requireAppVersion("1.1");
        Injector.get(CatalogManager.class).refreshNow();
        while (!(driver.follow(30000) instanceof FreewayLauncherActivity)) {
            assertTrue(driver.describe(), driver.current instanceof PermissionActivity);
        }
        Dialog notice = StartDriver.latestDialog();
        assertTrue(notice.isShowing());
        assertEquals(driver.current.getString(R.string.dialog_force_update_message),
                ((TextView) notice.findViewById(R.id.force_upgrade_message)).getText().toString());
    }
}
