package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freewaysdk.android.OperatorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class AppStartTest {

    @Test
    public void startWiresTheComponentsAndForcedLogoutClearsTheSession() {
        FreewayApplication app = (FreewayApplication) RuntimeEnvironment.getApplication();
        assertNotNull(Injector.get(CatalogManager.class));
        assertNotNull(Injector.get(FreewaySdkManager.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(AppSettings.notificationPrefix));
        assertNotNull(nm.getNotificationChannel(AppSettings.headsUpNotificationPrefix));

        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        prefs.putString(PreferenceKey.APP_AUTH_TOKEN, "token-1", true);
        prefs.putString(PreferenceKey.PHONE_NUMBER, "5551234", true);
        prefs.putString(PreferenceKey.OPERATOR_TYPE, OperatorType.SPONSORED.name(), true);

        // No screen is up, so the logout is silent and keeps its error code for the next start.
        app.forceLogout(false, 1);

        assertNull(prefs.getString(PreferenceKey.APP_AUTH_TOKEN, true));
        assertNull(prefs.getString(PreferenceKey.PHONE_NUMBER, true));
        assertEquals(OperatorType.NOT_SUPPORTED.name(), prefs.getString(PreferenceKey.OPERATOR_TYPE, true));
        assertEquals(1, prefs.getInt(PreferenceKey.SILENT_LOGOUT_ERROR_CODE, true));
        assertTrue(Injector.get(CatalogManager.class).getAllCampaigns().isEmpty());
    }
}
