/*
 * Wraps a Google Play services API client for location and turns its callbacks into LocationEvent
 * messages for LocationListener2 objects. Connection callbacks set the connected and
 * requestingConnection flags, then postEvent queues a Message on a main-looper Handler whose
 * callback, LocationEventHandler, calls the listeners. onConnected requests periodic fixes, and
 * onLocationChanged stores each fix in lastLocation before posting LOCATION_UPDATE. A settings
 * check started by requestLocationSettings reports through LocationSettingsCallback, which reads
 * connected, activity and settingsPromptShown from here. isRunning calls the client and marks a
 * pending request, and refresh stops updates and marks the tracker disconnected.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.d.core.util.Injector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.ArrayList;
import java.util.List;

public class LocationTracker implements Injector.Component, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient googleApiClient;
    /**
     * True from onConnected until the next suspension, failure or refresh; it decides whether
     * refresh and getLastLocation touch the client.
     */
    boolean connected;
    /**
     * Set by LocationSettingsCallback when it shows the settings dialog so it is offered once;
     * cleared by clearSettingsPrompt or by a failed dialog launch.
     */
    boolean settingsPromptShown;
    /**
     * Set by isRunning and cleared by every connection callback and by refresh, so repeated
     * isRunning calls do not stack requests.
     */
    private boolean requestingConnection;
    Location lastLocation;
    final List<LocationListener2> listeners;
    private LocationRequest locationRequest;
    /**
     * Both values are in milliseconds, 60 s and 30 s, and go into the single LocationRequest built
     * by createLocationRequest.
     */
    private final long intervalMs = 60000;
    private final long fastestIntervalMs = 30000;
    Activity activity;
    private final Context context;
    private ResultCallback<LocationSettingsResult> settingsResultCallback = new LocationSettingsCallback(this);

    /**
     * Lookup table that LocationEventHandler uses to turn Message.what back into an event; it
     * matches the ordinals postEvent writes.
     */
    LocationEvent[] eventTypes = LocationEvent.values();
    /**
     * Listener callbacks run on the main thread, whatever thread posted the event.
     */
    Handler handler = new Handler(Looper.getMainLooper(), new LocationEventHandler(this));


    public LocationTracker(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.a).b();

        }
    }

    @Override
    public void start3() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = false;
        requestingConnection = false;
        // The ConnectionResult travels in Message.obj.
        postEvent(handler, LocationEvent.LOCATION_CONNECTION_FAILED, connectionResult);
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
        requestingConnection = false;
        // Ensure that our location request happens _after_ connection has been established.
        startLocationUpdates();
        postEvent(handler, LocationEvent.LOCATION_CONNECTED, null);
    }

    @Override
    public void onConnectionSuspended(int i) {
        connected = false;
        requestingConnection = false;
        postEvent(handler, LocationEvent.LOCATION_SUSPENDED, null);
    }


    /**
     * Acts only when the client exists, is not connected and no request is pending. The pending
     * flag is cleared again by onConnected, onConnectionSuspended, onConnectionFailed or refresh.
     */
    public void isRunning() {
        if (googleApiClient != null && !connected && !requestingConnection) {
            googleApiClient.b();
            requestingConnection = true;
            postEvent(handler, LocationEvent.LOCATION_CONNECTING, null);
        }
    }

    /**
     * Only a connected tracker stops its updates, calls the client and posts
     * LOCATION_DISCONNECTED. requestingConnection is cleared either way, so a later isRunning can
     * act again.
     */
    public void refresh() {
        if (googleApiClient != null && connected) {
            stopLocationUpdates();
            googleApiClient.c();
            connected = false;
            postEvent(handler, LocationEvent.LOCATION_DISCONNECTED, null);
        }
        requestingConnection = false;
    }

    public Location getLastLocation() {
        // Queries the client only when fine-location permission is granted, no fix is cached and
        // the client is connected. Once a fix is stored it is returned as is until
        // onLocationChanged replaces it.
        if (PermissionManager.Permission.ACCESS_FINE_LOCATION.isStateGranted() && lastLocation == null) {
            if (googleApiClient != null && connected) {
                lastLocation = LocationServices.b.a(googleApiClient);
            }
        }

        return lastLocation;
    }


    private LocationRequest createLocationRequest() {
        // Built once and reused, so the same request object backs both the settings check and the
        // update request.
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.a(intervalMs);
            locationRequest.b(fastestIntervalMs);
            locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return locationRequest;
    }

    public void requestLocationSettings() {
        LocationSettingsRequest.Builder settingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(createLocationRequest()).a(true);
        PendingResult<LocationSettingsResult> pendingResult = LocationServices.d.a(googleApiClient, settingsRequest.a());
        // The result goes to LocationSettingsCallback, which posts SETTING_* events and may show
        // the resolution dialog.
        pendingResult.setResultCallback(settingsResultCallback);
    }


    private void startLocationUpdates() {
        // Without fine-location permission nothing is requested. Within this class onConnected is
        // the only caller, so updates start only on a later connection.
        if (PermissionManager.Permission.ACCESS_FINE_LOCATION.isStateGranted()) {
            LocationServices.b.a(googleApiClient, createLocationRequest(), this);
        }
    }

    private void stopLocationUpdates() {
        LocationServices.b.a(googleApiClient, this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void clearActivity(Activity activity) {
        this.activity = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The cached fix is overwritten before posting, since listeners read lastLocation from the
        // tracker rather than from the message.
        lastLocation = location;
        postEvent(handler, LocationEvent.LOCATION_UPDATE, null);
    }

    public void addListener(LocationListener2 listener) {
        // A listener that is already present is ignored, so each one is notified once per event.
        if (this.listeners != null) {
            if (!this.listeners.contains(listener))
                this.listeners.add(listener);
        }
    }

    public void removeListener(LocationListener2 listener) {
        if (this.listeners != null) {
            if (this.listeners.contains(listener))
                this.listeners.remove(listener);
        }
    }

    final void postEvent(Handler handler, LocationEvent locationEvent, Object obj) {
        if (this.handler != null) {
            // The event's ordinal becomes Message.what and obj rides along in Message.obj; the
            // message is queued on this.handler.
            Message message = this.handler.obtainMessage(locationEvent.ordinal());
            message.obj = obj;
            message.sendToTarget();
        }
    }


    public void clearSettingsPrompt() {
        settingsPromptShown = false;
    }


    /**
     * Order matters: ordinals are the message codes that are read back through eventTypes.
     */
    public enum LocationEvent {
        SETTING_ENABLED, SETTING_DISABLED, SETTING_NOT_AVAILABLE, LOCATION_NOT_AVAILABLE, LOCATION_DISCONNECTED, LOCATION_SUSPENDED, LOCATION_CONNECTING, LOCATION_CONNECTION_FAILED, LOCATION_CONNECTED, LOCATION_UPDATE
    }


    /**
     * Every method is called on the main thread by LocationEventHandler.
     */
    public static interface LocationListener2 {
        public void onSettingEnabled();

        public void onSettingDisabled();

        public void onSettingNotAvailable();

        public void onLocationConnecting();

        public void onLocationConnected();

        public void onLocationDisconnected();

        public void onLocationSuspended();

        public void onLocationUpdate(Location location);
    }
}
