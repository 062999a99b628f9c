/*
 * Delivers LocationTracker events to its listeners on the thread that owns the Handler it is
 * attached to, which for LocationTracker is the main looper. Each Message carries an event ordinal
 * in what. handleMessage maps that ordinal back through the tracker's eventTypes array and calls
 * the matching LocationListener2 method on every registered listener. For updates it passes the
 * tracker's lastLocation. The listener list and the location are read from the tracker when the
 * message is handled, not when the event was posted.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;

class LocationEventHandler implements Handler.Callback {

    /**
     * Shared tracker whose listeners, lastLocation and eventTypes are read again for every
     * message.
     */
    final LocationTracker tracker;

    LocationEventHandler(LocationTracker locationTracker) {
        tracker = locationTracker;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what is the ordinal written by postEvent, and eventTypes is LocationEvent.values(),
        // so a what of 8 maps back to LOCATION_CONNECTED; any what outside 0..9 throws
        // ArrayIndexOutOfBoundsException.
        LocationTracker.LocationEvent locationEvent = tracker.eventTypes[msg.what];

        switch (locationEvent) {
            case LOCATION_UPDATE:
                for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                    // lastLocation is read at delivery time, so if two updates are queued before
                    // this runs, both deliveries pass the newer fix.
                    listener.onLocationUpdate(tracker.lastLocation);
                }
                break;
            case SETTING_ENABLED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty())
                    for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                        listener.onSettingEnabled();
                    }
                break;
            case SETTING_DISABLED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty())
                    for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                        listener.onSettingDisabled();
                    }
                break;
            case SETTING_NOT_AVAILABLE:
                if (tracker.listeners != null && !tracker.listeners.isEmpty())
                    for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                        listener.onSettingNotAvailable();
                    }
                break;
            case LOCATION_CONNECTING:
                if (tracker.listeners != null && !tracker.listeners.isEmpty())
                    for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                        listener.onLocationConnecting();
                    }
                break;

            case LOCATION_CONNECTED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty())
                    for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                        listener.onLocationConnected();
                    }
                break;
            case LOCATION_DISCONNECTED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty())
                    for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                        listener.onLocationDisconnected();
                    }
                break;
            case LOCATION_SUSPENDED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty())
                    for (LocationTracker.LocationListener2 listener : tracker.listeners) {
                        listener.onLocationSuspended();
                    }
                break;

        }
        // Returning false lets the Handler run its own handleMessage too. Events with no case
        // here, such as LOCATION_CONNECTION_FAILED and LOCATION_NOT_AVAILABLE, reach no listener.
        return false;
    }
}
