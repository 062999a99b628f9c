package com.meltario.freeway.android;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Turns the result of requestLocationSettings into SETTING_* events for the tracker's listeners.
 */
class LocationSettingsCallback implements ResultCallback<LocationSettingsResult> {

    final LocationTracker tracker;

    LocationSettingsCallback(LocationTracker locationTracker) {
        tracker = locationTracker;
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        final Status status = result.a();
        result.b();
        switch (status.e()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.
                tracker.postEvent(tracker.handler, LocationTracker.LocationEvent.SETTING_ENABLED, null);

                // Posting LOCATION_CONNECTED again lets listeners such as WeatherManager read the
                // last fix now that the settings allow updates.
                if (tracker.connected) {
                    tracker.postEvent(tracker.handler, LocationTracker.LocationEvent.LOCATION_CONNECTED, null);
                }

                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                tracker.postEvent(tracker.handler, LocationTracker.LocationEvent.SETTING_DISABLED, null);

                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                if (tracker.activity != null) {
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        if (!tracker.settingsPromptShown) {
                            tracker.settingsPromptShown = true;
                            status.startResolutionForResult(BaseFreewayApplicationLib.currentActivity, 10002);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        // Allow the dialog to be offered again.
                        tracker.settingsPromptShown = false;
                    }
                }
                break;
            // No dialog is offered here, and settingsPromptShown is left untouched.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                tracker.postEvent(tracker.handler, LocationTracker.LocationEvent.SETTING_NOT_AVAILABLE, null);

                break;
        }
    }

}
