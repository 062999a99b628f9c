/*
 * Turns each incoming fix into state on LocationService. It closes the fix-waiting dialog, cancels
 * the pending timeout, and keeps the fix only if isBetterLocation prefers it over lastLocation.
 */
package com.meltario.freeway.android;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.meltario.freeway.android.ui.BaseActivity;

class LocationUpdateListener implements LocationListener {

    final LocationService service;

    LocationUpdateListener(LocationService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onLocationChanged(Location newFix) {
        BaseActivity currentActivity = BaseFreewayApplicationLib.currentActivity;
        if(currentActivity != null) {
            currentActivity.dialogManager.dismissDialog(520);
        }
        // cancel pending location fix timeout requests
        if (service.fixTimeoutTask != null) {
            // Cancelling and clearing the task stops FixTimeoutCallback from showing the no-fix
            // prompt after a fix has arrived.
            service.fixTimeoutTask.cancel(true);
            service.fixTimeoutTask = null;
        }
        if(service.isBetterLocation(newFix, service.lastLocation)) {
            service.lastLocation = newFix;
            // Observable.notifyObservers does nothing unless the changed flag is set first.
            service.setChanged();
            service.notifyObservers();
        }
    }

}
