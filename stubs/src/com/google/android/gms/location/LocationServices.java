/*
 * Stand-in for the Google Play services LocationServices (the store SDK is not on Maven Central):
 * the fused provider and the settings check hand on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    /** API */
    public static final Api a = new Api("LocationServices.API");
    /** FusedLocationApi */
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();
    /** SettingsApi */
    public static final SettingsApi d = new SettingsApi();

    private LocationServices() {
    }

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean anyProviderEnabled(LocationManager lm) {
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        /** getLastLocation: the newest fix of the GPS and network providers. */
        @SuppressWarnings("MissingPermission")
        public Location a(GoogleApiClient client) {
            LocationManager lm = manager(client);
            if (lm == null) {
                return null;
            }
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider not allowed or absent
                }
            }
            return best;
        }

        /** requestLocationUpdates */
        @SuppressWarnings("MissingPermission")
        public void a(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager lm = manager(client);
            if (lm == null) {
                return;
            }
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            try {
                lm.requestLocationUpdates(provider, request.interval, 0f, relay, Looper.getMainLooper());
                registered.put(listener, relay);
            } catch (SecurityException | IllegalArgumentException e) {
                // provider not allowed or absent
            }
        }

        /** removeLocationUpdates */
        public void a(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = registered.remove(listener);
            LocationManager lm = manager(client);
            if (relay != null && lm != null) {
                lm.removeUpdates(relay);
            }
        }
    }

    public static final class SettingsApi {
        /** checkLocationSettings: satisfied when a location provider is on. */
        public PendingResult<LocationSettingsResult> a(GoogleApiClient client, LocationSettingsRequest request) {
            int code = anyProviderEnabled(manager(client)) ? LocationSettingsStatusCodes.SUCCESS
                    : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            return new PendingResult<>(new LocationSettingsResult(new Status(code)));
        }
    }
}
