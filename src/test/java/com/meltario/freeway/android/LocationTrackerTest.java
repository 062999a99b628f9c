package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.d.core.util.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class LocationTrackerTest {

    @Test
    public void listenersHearTheConnectionTheSettingsAndNewFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionManager.getInstance().isGranted(app, PermissionManager.Permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = shadowOf(lm);
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        final List<String> events = new ArrayList<>();
        final List<Location> fixes = new ArrayList<>();
        LocationTracker tracker = Injector.get(LocationTracker.class);
        tracker.addListener(new LocationTracker.LocationListener2() {
            public void onSettingEnabled() { events.add("enabled"); }
            public void onSettingDisabled() { events.add("disabled"); }
            public void onSettingNotAvailable() { events.add("unavailable"); }
            public void onLocationConnecting() { events.add("connecting"); }
            public void onLocationConnected() { events.add("connected"); }
            public void onLocationDisconnected() { events.add("disconnected"); }
            public void onLocationSuspended() { events.add("suspended"); }
            public void onLocationUpdate(Location location) { fixes.add(location); }
        });

        tracker.isRunning();
        AppTestSupport.await(() -> events.contains("connected"));
        assertEquals("connecting", events.get(0));

        tracker.requestLocationSettings();
        AppTestSupport.await(() -> events.contains("enabled"));

        Location madrid = new Location(LocationManager.GPS_PROVIDER);
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        madrid.setTime(System.currentTimeMillis());
        shadowLm.simulateLocation(madrid);
        AppTestSupport.await(() -> !fixes.isEmpty());
        assertEquals(40.4168, fixes.get(0).getLatitude(), 1e-6);
        assertEquals(40.4168, tracker.getLastLocation().getLatitude(), 1e-6);

        tracker.refresh();
        AppTestSupport.await(() -> events.contains("disconnected"));
        assertTrue(events.indexOf("disconnected") > events.indexOf("connected"));
    }
}
